/*
 * Binds one unfinished ad to a pending history card in one of five states: country error,
 * in-progress task, retention with day-based goals, unqualified, or still verifying. The
 * constructor settles a numeric status from an optional sync record and the ad's flags. bind first
 * resets every task row and both buttons, then shows what the chosen state needs. bind may rewrite
 * status and claimed, so isUnqualified can answer differently after a bind. The open and help
 * containers are tagged with the adapter position so a tap can be traced back to this item.
 */
package torvito.adapter.model;

import android.graphics.Paint;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import torvito.backend.InstallStepBackend;
import torvito.backend.ProfileBackend;
import torvito.backend.model.Ad;
import torvito.backend.model.ProfileResponse;
import torvito.common.AppUsageStateManager;
import torvito.core.App;
import torvito.database.SyncTable;
import moo.locker.util.AppResources;
import torvito.util.Utils;

import com.andexert.library.RippleView;
import com.moolocker.R;

import java.text.NumberFormat;
import java.util.Locale;

public class HistoryPendingApp {

    private final int viewType = 2;
    private Ad ad;
    /**
     * Status code from the sync record, left at 0 when no record is passed. Codes 1, 2 and 4 show
     * the in-progress task. Code 5 shows the retention, unqualified or verifying state. Any other
     * code leaves all task rows hidden.
     */
    private int status;
    private boolean fullWidth;
    /**
     * Starts from the constructor argument; bind sets it to true once the ad is opened or has a
     * postback, and isUnqualified reads it.
     */
    private boolean claimed = false;

    /**
     * pending may be null, in which case status starts at 0 before the flag check below.
     */
    public HistoryPendingApp(Ad ad, SyncTable pending, boolean fullWidth, boolean claimed) {
        this.ad = ad;
        if (pending != null)
            status = pending.getStatus();

        // Fix conflict status
        if ((this.ad.retention || this.ad.opened) && status != 5) {
            // An ad in retention or already opened is forced to 5 whatever the record says. For
            // example, a stored 2 for an opened ad becomes 5.
            status = 5;
        }

        this.fullWidth = fullWidth;
        this.claimed = claimed;
    }

    public Ad getAd() {
        return ad;
    }

    /**
     * Every task row is hidden and both buttons are restored to their defaults before any state is
     * applied, so a holder reused from another ad starts with no rows showing.
     */
    public void bind(ViewHolder holder, int position) {

        // Full width fills the parent. Otherwise the card is a fixed 300 dp wide and its table
        // gets a 140 dp minimum height below.
        if (holder.container != null)
            holder.container.getLayoutParams().width = (fullWidth ? ViewGroup.LayoutParams.MATCH_PARENT : Utils.dpToPx(300));

        //App Logo
        if (holder.icon != null)
            App.getHttpClient().load(ad.icon).into(holder.icon);

        // App Title
        if (holder.name != null)
            holder.name.setText(ad.title);

        // App Coin
        if (holder.subtitle != null)
            holder.subtitle.setText(String.format("%s %s", ad.coin, AppResources.getString(R.string.coin)));

        // App Card Height
        if (holder.table != null)
            holder.table.setMinimumHeight((fullWidth ? 0 : Utils.dpToPx(140)));

        // Task 0 row
        if (holder.task0Row != null)
            holder.task0Row.setVisibility(View.GONE);

        // Task 1 row
        if (holder.task1Row != null)
            holder.task1Row.setVisibility(View.GONE);

        // Task 2 row
        if (holder.task2Row != null)
            holder.task2Row.setVisibility(View.GONE);

        // Task 3 row
        if (holder.task3Row != null)
            holder.task3Row.setVisibility(View.GONE);

        // Button Open
        if (holder.openButton != null) {
            // Reset to visible, enabled and reading launch, because the retention state may
            // disable the button and the error and unqualified states may hide it. openContainer
            // is assumed present whenever openButton is.
            holder.openButton.setVisibility(View.VISIBLE);
            holder.openButton.setEnabled(true);
            holder.openContainer.setEnabled(true);
            holder.openButton.setText(R.string.profile_launch);
            // The position tag is how a tap on the open container is matched back to this item.
            holder.openContainer.setTag(position);
        }

        // Button Tips
        if (holder.helpButton != null)
            holder.helpButton.setVisibility(View.VISIBLE);

        // Task 1 Coin
        if (holder.task1Coin != null)
            holder.task1Coin.setText(NumberFormat.getNumberInstance(Locale.US).format(ad.coins));

        // Task 1 Coin Wrap
        if (holder.task1CoinWrap != null)
            holder.task1CoinWrap.setVisibility(View.GONE);

        // A non-empty country name selects the error state. Only task 0 is shown, with the country
        // filled into the message, and both buttons are hidden. The early return also skips the
        // help button setup at the end.
        if (ad.country_name != null && !ad.country_name.isEmpty()) {
            if (holder.task0Row != null)
                holder.task0Row.setVisibility(View.VISIBLE);

            if (holder.task0Label != null)
                holder.task0Label.setText(String.format(AppResources.getString(R.string.pending_app_description_error), ad.country_name));

            if (holder.subtitle != null)
                holder.subtitle.setText(R.string.pending_app_error);

            if (holder.openButton != null)
                holder.openButton.setVisibility(View.GONE);

            if (holder.helpButton != null)
                holder.helpButton.setVisibility(View.GONE);

            return;
        } else {
            // A stored 5 drops back to 4 while the ad is neither claimed nor opened, so it shows
            // the in-progress task. An opened or postback ad is then forced back to 5 and marked
            // claimed. For example, status 5 with opened, postback and claimed all false gives 4;
            // the same ad with postback true gives 5 again. Both fields keep these values for
            // later binds.
            if (!claimed && !ad.opened && status == 5) status = 4;
            if (ad.opened || ad.postback) {
                status = 5;
                claimed = true;
            }

            // A code outside 1, 2, 4 and 5 matches no case, leaving every task row hidden and only
            // the default buttons.
            switch (status) {
                case 1:
                case 2:
                case 4:
                    if (holder.task1Row != null)
                        holder.task1Row.setVisibility(View.VISIBLE);

                    if (holder.task1Label != null) {
                        // With usage access granted, the label shows the tutorial text. Without
                        // it, the label asks for access, and the button below reads enable instead
                        // of launch.
                        if (AppUsageStateManager.isUsageAccessGranted(App.getInstance())) {
                            InstallStepBackend.showTutorialText(ad.uniqid, holder.task1Label, true);
                            holder.task1Label.setTextColor(AppResources.getColor(R.color.text_black));

                            // Remove strike text
                            if ((holder.task1Label.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) > 0) {
                                // Removes the strike a retention bind may have left on this reused
                                // label while leaving the other paint flags as they are.
                                holder.task1Label.setPaintFlags(holder.task1Label.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                            }
                        } else {
                            holder.task1Label.setText(AppResources.getString(R.string.usage_access_history_content));
                        }
                    }

                    if (holder.openButton != null) {
                        if (AppUsageStateManager.isUsageAccessGranted(App.getInstance())) {
                            holder.openButton.setText(R.string.profile_launch);
                        } else {
                            holder.openButton.setText(common.R.string.enable);
                        }
                    }
                    break;
                case 5:
                    // Retention state: task 1 is shown as done, struck through and coloured, with
                    // its coin wrap visible. Task 2 lists the day goal, and task 3 is added when
                    // retention_day_total is nonzero.
                    if (ad.retention) {

                        // Subtitle
                        if (holder.subtitle != null)
                            holder.subtitle.setText(R.string.verified);

                        // Task 1 row
                        if (holder.task1Row != null)
                            holder.task1Row.setVisibility(View.VISIBLE);

                        // Task 2 row
                        if (holder.task2Row != null)
                            holder.task2Row.setVisibility(View.VISIBLE);

                        // Open App Bonus Label
                        if (holder.task1Label != null) {
                            InstallStepBackend.showTutorialText(ad.uniqid, holder.task1Label, true);
                            holder.task1Label.setTextColor(AppResources.getColor(R.color.primary));

                            // Show strike text
                            holder.task1Label.setPaintFlags(holder.task1Label.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                        }

                        // Task 1 Coin Wrap
                        if (holder.task1CoinWrap != null)
                            holder.task1CoinWrap.setVisibility(View.VISIBLE);

                        if (holder.task2Label != null) {
                            // A retention_day_total of 0 gives one day goal built from day_total.
                            // Any other value adds task 3 for the later-day reward and builds task
                            // 2 from retention_day_total.
                            if (ad.retention_day_total == 0) {
                                holder.task2Label.setText(String.format(AppResources.getString(R.string.open_app_for_days), ad.day_total));
                            }
                            else {
                                // Task 3 row
                                if (holder.task3Row != null)
                                    holder.task3Row.setVisibility(View.VISIBLE);

                                if (holder.task3Label != null)
                                    holder.task3Label.setText(String.format(AppResources.getString(R.string.open_app_after_days), ad.retention_day_total));

                                if (holder.task3Coin != null) {
                                    // The later-day reward is shown in coins when
                                    // retention_d7_coin is positive, otherwise as the gem amount;
                                    // the icon below follows the same test.
                                    if (ad.retention_d7_coin > 0) {
                                        holder.task3Coin.setText(String.valueOf(ad.retention_d7_coin));
                                    } else {
                                        holder.task3Coin.setText(String.valueOf(ad.retention_gem));
                                    }
                                }

                                if (holder.task3CoinImage != null) {
                                    if (ad.retention_d7_coin > 0) {
                                        App.getHttpClient().load(R.drawable.img_coin_add).into(holder.task3CoinImage);
                                    } else {
                                        App.getHttpClient().load(R.drawable.img_gem_add).into(holder.task3CoinImage);
                                    }
                                }

                                holder.task2Label.setText(String.format(AppResources.getString(R.string.open_app_for_days_2), ad.retention_day_total));

                                // Show strike text
                                if (ad.day_total - ad.day_left >= 3) {
                                    holder.task2Label.setTextColor(AppResources.getColor(R.color.primary));
                                    holder.task2Label.setPaintFlags(holder.task2Label.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                                } else {
                                    holder.task2Label.setTextColor(AppResources.getColor(R.color.text_black));

                                    // Remove strike text
                                    if ((holder.task2Label.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) > 0) {
                                        holder.task2Label.setPaintFlags(holder.task2Label.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                                    }
                                }
                            }
                        }

                        if (holder.task2Coin != null)
                            holder.task2Coin.setText(String.valueOf(ad.retention_coin));

                        if (holder.openButton != null) {
                            // Shows days done over the total; day_total 7 with day_left 2 fills in
                            // 5 and 7. The button and its container are enabled only while
                            // retention_active is true.
                            holder.openButton.setText(String.format(AppResources.getString(R.string.open_days), ad.day_total - ad.day_left, ad.day_total));
                            holder.openButton.setEnabled(ad.retention_active);
                            holder.openContainer.setEnabled(ad.retention_active);
                        }

                        // This break inside the if keeps retention cards out of the unqualified
                        // and verifying branches below.
                        break;
                    }

                    // Unqualified task
                    if (isUnqualified()) {

                        // Subtitle
                        if (holder.subtitle != null)
                            holder.subtitle.setText(R.string.unqualified);

                        // Task 3 row
                        if (holder.task3Row != null)
                            holder.task3Row.setVisibility(View.VISIBLE);

                        if (holder.task3Label != null)
                            holder.task3Label.setText(AppResources.getString(R.string.claim_gem_bonus));

                        if (holder.task3Coin != null) {
                            // The gem bonus comes from the stored profile. With no profile or a
                            // zero bonus the text is not set, so a reused holder keeps whatever it
                            // showed before.
                            ProfileResponse profile = ProfileBackend.getProfile();
                            if (profile != null && profile.profile.postback_gem > 0)
                                holder.task3Coin.setText(String.valueOf(profile.profile.postback_gem));
                        }

                        if (holder.task3CoinImage != null)
                            App.getHttpClient().load(R.drawable.img_gem_add).into(holder.task3CoinImage);

                        if (holder.openButton != null) {
                            if (claimed) {
                                holder.openButton.setText(R.string.claim);
                                holder.openButton.setVisibility(View.VISIBLE);
                            } else {
                                holder.openButton.setVisibility(View.GONE);
                            }
                        }

                        break;
                    }

                    // Install still being verified
                    if (holder.task0Row != null) {
                        holder.task0Row.setVisibility(View.VISIBLE);
                        holder.task0Label.setText(AppResources.getString(R.string.verifying_install));
                    }
                    break;
            }
        }

        // Applies the same test as isTipsPending: a postback with no tutorial text stored turns
        // help into a tips prompt. helpContainer is assumed present whenever helpButton is.
        if (holder.helpButton != null) {
            if (ad.postback && !InstallStepBackend.hasTutorialText(ad.uniqid)) {
                holder.helpButton.setText(R.string.give_tips_button);
            } else {
                holder.helpButton.setText(R.string.help);
            }
            holder.helpContainer.setTag(position);
        }
    }

    public boolean isTipsPending() {
        return ad.postback && !InstallStepBackend.hasTutorialText(ad.uniqid);
    }

    /**
     * Reads the claimed field, which bind may flip to true, so the result can change after the
     * first bind.
     */
    public boolean isUnqualified() {
        return ad.unqualified && claimed;
    }

    /**
     * Holds the card's views, looked up once. Any id the layout lacks leaves its field null, and
     * bind checks most fields for null before using them.
     */
    public static class ViewHolder {
        // Root
        public RelativeLayout container;
        public CardView card;
        // Task
        public ImageView icon;
        public TextView name, subtitle;
        // Period 1
        public TableLayout table;
        public TableRow task0Row;
        public TextView task0Label;
        public TableRow task1Row;
        public TextView task1Label;
        public TextView task1Coin;
        public LinearLayout task1CoinWrap;
        // Period 2
        public TableRow task2Row;
        public TextView task2Label;
        public TextView task2Coin;
        // Period 3
        public TableRow task3Row;
        public TextView task3Label;
        public TextView task3Coin;
        public ImageView task3CoinImage;
        // Button
        public Button openButton, helpButton;
        public RippleView openContainer, helpContainer;

        public ViewHolder(View v) {
            container = (RelativeLayout) v.findViewById(R.id.container);
            card = (CardView) v.findViewById(R.id.card);

            icon = (ImageView) v.findViewById(common.R.id.icon);
            name = (TextView) v.findViewById(R.id.name);
            subtitle = (TextView) v.findViewById(R.id.subtitle);

            table = (TableLayout) v.findViewById(R.id.table);
            task0Row = (TableRow) v.findViewById(R.id.task_0);
            task0Label = (TextView) v.findViewById(R.id.task_0_label);
            task1Row = (TableRow) v.findViewById(R.id.task_1);
            task1Label = (TextView) v.findViewById(R.id.task_1_label);
            task1Coin = (TextView) v.findViewById(R.id.task_1_coin);
            task1CoinWrap = (LinearLayout) v.findViewById(R.id.task_1_coin_wrap);
            task2Row = (TableRow) v.findViewById(R.id.task_2);
            task2Label = (TextView) v.findViewById(R.id.task_2_label);
            task2Coin = (TextView) v.findViewById(R.id.task_2_coin);
            task3Row = (TableRow) v.findViewById(R.id.task_3);
            task3Label = (TextView) v.findViewById(R.id.task_3_label);
            task3Coin = (TextView) v.findViewById(R.id.task_3_coin);
            task3CoinImage = (ImageView) v.findViewById(R.id.task_3_coin_image);

            openButton = (Button) v.findViewById(R.id.open);
            openContainer = (RippleView) v.findViewById(R.id.open_container);
            helpButton = (Button) v.findViewById(R.id.help);
            helpContainer = (RippleView) v.findViewById(R.id.help_container);
        }
    }
}
