/*
 * Shows one of several dialog layouts, chosen by the "dialog_type" argument, and reports the
 * user's choice back through a Listener. onCreate copies the bundle arguments into fields.
 * onCreateView inflates the layout for the type, fills it from those fields and from cached
 * backend data, and marks most types as shown in preferences. onResume attaches this fragment as
 * the click listener of whichever buttons the layout has, and onPause removes them again; onClick
 * then routes each click by view id. For the lucky-draw ticket type, typing, the +/- buttons and
 * the preset buttons all pass through setTicketCount, which clamps the count by coins and tickets
 * left and updates the cost total and the win percentage.
 */
package torvito.dialog;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialogFragment;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import torvito.backend.InstallStepBackend;
import torvito.backend.NoticeBackend;
import torvito.backend.ProfileBackend;
import torvito.backend.model.NoticeResponse;
import torvito.backend.model.ProfileResponse;
import torvito.core.App;
import moo.locker.util.ScreenSize;
import torvito.util.SharedPreferencesUtil;
import torvito.util.Utils;

import com.moolocker.R;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import moo.locker.util.AppResources;
import ru.noties.markwon.Markwon;

/**
 * One instance is both the text watcher of the ticket field and the click listener of every
 * button, so both callbacks have to tell views apart by field or by id.
 */
public class MooDialog extends AppCompatDialogFragment implements TextWatcher, View
        .OnClickListener {

    private SharedPreferencesUtil preferences;
    private Listener listener;
    private String dialogType;             // Use in switch() to determine dialog type.
    /**
     * Holds the full type string when it contained "dialog_third_party" but was not exactly that;
     * otherwise null. It is the preference key used when the user chooses "don't show".
     */
    private String thirdPartyType;
    private String content;                // Show dialog main content.
    private String title;
    /**
     * When true, setTicketCount skips the coin limit and only tickets left can clamp the count.
     */
    private boolean paymentEnabled;


    private Button positiveButton;         // Button that given positive feeling to user.
    private Button secondaryButton;
    private Button dontShowButton;         // Button that don't show the dialog again.
    private Button cancelButton;           // Button that just close dialog, or cancel purchase.
    private WebView webView;               // WebView inside the dialog XML, in case we need it.
    private ImageView closeButton;         // Button that close dialog.

    /**
     * Found only for "dialog_ticket"; for other types these stay null and onResume/onPause skip
     * them.
     */
    private View subtractView;
    private View addView;

    /**
     * Filled with getInt, which gives 0 for a missing key, so these are null only when no
     * arguments were passed; setTicketCount unboxes them in its arithmetic.
     */
    private Integer userCoin;
    private Integer ticketsLeft;
    private Integer costPerTicket;
    /**
     * Divisor of the win percentage; above 100 the percentage row is hidden.
     */
    private int totalTickets;

    private ImageView coverImageView;      // Cover image loaded by url
    private String cashoutImageUrl;        // Image url for the cover image
    /**
     * Picks between the two cashout layouts, and decides whether the title gets the
     * lifetime-earned figure.
     */
    private boolean cashoutImageFillParent = false;

    private TextView totalTicketCoinView;
    private EditText ticketEditText;
    private TextView ticket5View;
    private TextView ticket10View;
    private TextView ticket20View;
    private TextView ticket50View;
    private TextView ticketWinningPercentageView;
    private String tutorialVideoLink;      // tutorial video link
    private String provablyFairLink;


    /**
     * Each string becomes one table row of the affiliate layout; null when the key is absent.
     */
    private ArrayList<String> affiliateContent;
    private String affiliateDisclaimer;
    private TableLayout affiliateContentLayout;

    /**
     * Daily gem only consider the ready state of the dialog.
     * If the user don't reach the task of the dialog, just tell them not ready yet.
     */
    private boolean gemReady = true;

    /**
     * The listener is held only in a field, not in the bundle. The no-title light dialog theme is
     * the Material one from API 21 on, and the device default before that.
     */
    public static MooDialog newInstance(Listener listener, Bundle args) {
        MooDialog dialog = new MooDialog();
        dialog.setListener(listener);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dialog.setStyle(STYLE_NO_TITLE, android.R.style.Theme_Material_Light_Dialog_NoActionBar);
        } else {
            dialog.setStyle(STYLE_NO_TITLE, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
        }
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * The framework needs a public no-argument constructor to re-create the fragment; state comes
     * back through the arguments bundle, not through constructor parameters.
     */
    public MooDialog() {
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            dialogType = args.getString("dialog_type");
            // For example "dialog_third_party_a" is stored whole in thirdPartyType and dialogType
            // becomes "dialog_third_party", so one switch case serves every such variant.
            if (dialogType != null && !dialogType.equals("dialog_third_party") && dialogType.contains
                    ("dialog_third_party")) {
                thirdPartyType = dialogType;
                dialogType = "dialog_third_party";
            }
            // Defaults to true, so a missing key shows the ready gem dialog.
            gemReady = args.getBoolean("dialog_gem_ready", true);
            // Dialog image for the cover
            cashoutImageUrl = args.getString("cashout_image_url");
            cashoutImageFillParent = args.getBoolean("cashout_image_fill_parent", false);
            userCoin = args.getInt("lucky_draw_user_coin");
            ticketsLeft = args.getInt("lucky_draw_ticket_left");
            costPerTicket = args.getInt("lucky_draw_cost_per_ticket");
            provablyFairLink = args.getString("provably_fair_link");
            tutorialVideoLink = args.getString("tutorial_video_link");
            totalTickets = args.getInt("lucky_draw_total_ticket");
            content = args.getString("dialog_content");
            title = args.getString("dialog_title");
            paymentEnabled = args.getBoolean("enable_payment");

            affiliateContent = args.getStringArrayList("dialog_affiliate_content");
            // This reads a separate key from "dialog_title" into the same field; without it the
            // title read above stays.
            title = args.getString("dialog_affiliate_title", title);
            affiliateDisclaimer = args.getString("dialog_affiliate_disclaimer");
        }
        // Preferences exist only when a context was attached here; onCreateView and the dont_show
        // click write through them.
        if (getContext() != null) {
            preferences = new SharedPreferencesUtil(getContext());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = null;

        // An unknown type falls to the default branch, which returns the superclass view and skips
        // all shared setup below, including the preference write.
        switch (dialogType) {
            case "dialog_install":
                view = inflater.inflate(R.layout.dialog_app_install, container);
                if (content != null) {
                    TextView textView = view.findViewById(R.id.install_step);
                    InstallStepBackend.showTutorialText(content, textView, true);
                }
                break;
            case "dialog_give_tip":
                view = inflater.inflate(R.layout.dialog_give_tips, container);
                break;
            case "dialog_gigs":
                view = inflater.inflate(R.layout.dialog_gigs, container);
                break;
            case "dialog_gem":
                view = inflater.inflate(R.layout.dialog_daily_gem, container);
                break;
            case "dialog_cashback":
                view = inflater.inflate(R.layout.dialog_cashback, container);
                break;
            case "dialog_cashout": {
                // The fill-parent variant lets the cover keep its aspect ratio through
                // adjustViewBounds; the gem variant later gets a title showing lifetime earned.
                if (cashoutImageFillParent) {
                    view = inflater.inflate(R.layout.dialog_cashout_proof, container);
                    coverImageView = view.findViewById(R.id.cover);
                    if (cashoutImageUrl != null) {
                        coverImageView.setAdjustViewBounds(true);
                        App.getCookieImageClient().load(cashoutImageUrl).into(coverImageView);
                    }
                } else {
                    view = inflater.inflate(R.layout.dialog_cashout_proof_gem, container);
                    coverImageView = view.findViewById(R.id.cover);
                    if (cashoutImageUrl != null) {
                        App.getCookieImageClient().load(cashoutImageUrl).into(coverImageView);
                    }
                }
            } break;
            case "dialog_ticket_win":
                view = inflater.inflate(R.layout.dialog_lucky_draw_win, container);
                break;
            case "dialog_ticket_on_boarding":
                view = inflater.inflate(R.layout.dialog_lucky_onboarding, container);
                break;
            // Ticket purchase form. It needs userCoin, ticketsLeft and costPerTicket, because
            // setTicketCount runs on the first setText below.
            case "dialog_ticket": {
                view = inflater.inflate(R.layout.dialog_lucky_ticket, container);
                subtractView = view.findViewById(R.id.subtract);
                addView = view.findViewById(R.id.add);
                ticketWinningPercentageView = view.findViewById(R.id.ticket_winning_percentage);
                ticketWinningPercentageView.setTextColor(AppResources.getColor(R.color.light_grey4));

                // The percentage is still computed in setTicketCount; it just lands in a hidden
                // row.
                if (totalTickets > 100)
                    view.findViewById(R.id.ticket_winning_percentage_container).setVisibility(View.GONE);

                this.ticketEditText = view.findViewById(R.id.ticketAdded);

                // The watcher is attached before the initial text is set, so setting "1" with a
                // null tag runs afterTextChanged and setTicketCount(1, true) at once.
                ticketEditText.addTextChangedListener(this);
                ticketEditText.setTag(null);// a non-null tag makes the text watcher ignore changes
                ticketEditText.setText(String.valueOf(1));
                // move cursor of edit text to the end
                ticketEditText.setSelection(ticketEditText.getText().length());
                totalTicketCoinView = view.findViewById(R.id.totalTicketCoin);

                NoticeResponse notice = NoticeBackend.getCachedNotice();
                ProfileBackend.getProfile();
                // This local shadows the content field. The plain description is replaced by the
                // bonus text when the cached notice carries bonus values, which are formatted with
                // US digit grouping.
                String content = AppResources.getString(R.string.lucky_draw_ticket_description);
                if (notice != null && notice.lucky_draw_bonus_gem != null) {
                    content = String.format(AppResources.getString(R.string.lucky_draw_ticket_sub_content),
                            NumberFormat.getNumberInstance(Locale.US).format(notice.lucky_draw_bonus_gem.gem_per_1k_coin),
                            NumberFormat.getNumberInstance(Locale.US).format(notice.lucky_draw_bonus_gem.min));
                }
                TextView messageTextView = view.findViewById(R.id.message);
                // The fair-play label is appended after a space, and only that trailing label
                // becomes clickable. Example: content "Buy" (3 chars) plus " " plus "Fair" (4
                // chars) gives 8 chars, with the span covering 4 to 8.
                if (provablyFairLink != null) {
                    final String fairButtonText = AppResources.getString(R.string.lucky_draw_fair_button);
                    final String message = content + " " + fairButtonText;
                    SpannableString spanString = new SpannableString(message);

                    // Sends "dialog_ticket" as the id; the positive button of this type sends the
                    // ticket count instead, so the listener can tell the two apart.
                    ClickableSpan clickableSpan = new ClickableSpan() {
                        @Override
                        public void onClick(View view) {
                            listener.onConfirm("dialog_ticket");
                        }

                        @Override
                        public void updateDrawState(TextPaint ds) {
                            super.updateDrawState(ds);
                            ds.setUnderlineText(false);
                        }
                    };

                    spanString.setSpan(clickableSpan, message.length() - fairButtonText.length(), message.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    messageTextView.setText(spanString);
                    messageTextView.setMovementMethod(LinkMovementMethod.getInstance());
                    // Without a transparent highlight, tapping the link flashes a highlight behind
                    // the text.
                    messageTextView.setHighlightColor(Color.TRANSPARENT);
                    messageTextView.setLinkTextColor(AppResources.getColor(R.color.primary));

                } else {
                    messageTextView.setText(content);
                }
                // Starts the total at the price of a single ticket, matching the initial "1" in
                // the field.
                if (costPerTicket != null && totalTicketCoinView != null) {
                    totalTicketCoinView.setText(formatCoin(costPerTicket));
                }
                // The preset labels are parsed in onClick to get the count they stand for.
                ticket5View = view.findViewById(R.id.ticket_5);
                ticket10View = view.findViewById(R.id.ticket_10);
                ticket20View = view.findViewById(R.id.ticket_20);
                ticket50View = view.findViewById(R.id.ticket_50);
            }
            break;
            case "dialog_no_app_offer":
                view = inflater.inflate(R.layout.dialog_no_app_offer, container);
                break;
            case "dialog_install_step":
                view = inflater.inflate(R.layout.dialog_install_step, container);
                if (content != null) {
                    TextView textView = view.findViewById(R.id.install_step);
                    textView.setMovementMethod(new ScrollingMovementMethod());
                    InstallStepBackend.showTutorialText(content, textView, false);
                }
                break;
            // Title and content replace the layout defaults only when non-empty; the content is
            // rendered as Markdown.
            case "dialog_third_party":
                view = inflater.inflate(R.layout.dialog_third_party, container);
                if (title != null && !title.isEmpty()) {
                    ((TextView) view.findViewById(R.id.title)).setText(title);
                }
                if (content != null && !content.isEmpty() && getContext() != null) {
                    Markwon.setMarkdown((TextView) view.findViewById(R.id.content), content);
                }
                break;
            // Cover, title, one row per content string, and an optional disclaimer.
            case "dialog_affiliate": {
                view = inflater.inflate(R.layout.dialog_affiliate, container);
                affiliateContentLayout = view.findViewById(R.id.content_layout);
                coverImageView = view.findViewById(R.id.cover);
                if (cashoutImageUrl != null) {
                    App.getCookieImageClient().load(cashoutImageUrl).into(coverImageView);
                }
                TextView titleView = view.findViewById(R.id.title);
                if (title != null) {
                    titleView.setText(title);
                }
                if (!affiliateContent.isEmpty()) {
                    for (String row : affiliateContent) {
                        // Rows are inflated without a parent, so their layout params are built
                        // here by hand: wrap content with a bottom margin.
                        TableRow tableRow = (TableRow) LayoutInflater.from(getContext()).inflate(R.layout.dialog_affiliate_row, null);
                        TableLayout.LayoutParams params = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT);
                        if (getContext() != null) {
                            // 8 dp is converted to pixels through the display metrics; at density
                            // 2.0 that is 16 px.
                            params.setMargins(0, 0, 0, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8.0F, getContext().getResources().getDisplayMetrics()));
                        }
                        tableRow.setLayoutParams(params);
                        ((TextView) tableRow.findViewById(R.id.content)).setText(row);
                        affiliateContentLayout.addView(tableRow);
                    }
                }
                if (affiliateDisclaimer != null) {
                    ((TextView) view.findViewById(R.id.disclaimer)).setText(affiliateDisclaimer);
                }
            } break;
            // A cancel button is looked up only for this type and the low-performance type.
            case "dialog_skip_ad":
                view = inflater.inflate(R.layout.dialog_skip_ad, container);
                cancelButton = view.findViewById(R.id.cancel);
                break;
            case "dialog_low_performance":
                view = inflater.inflate(R.layout.dialog_low_performace, container);
                cancelButton = view.findViewById(R.id.cancel);
                break;
            case "dialog_double_coin":
                view = inflater.inflate(R.layout.dialog_double_coin, container);
                break;
            default:
                return super.onCreateView(inflater, container, savedInstanceState);
        }

        // @formatter:off
        closeButton          = view.findViewById(R.id.close);
        // These ids are looked up in whatever layout was inflated; findViewById returns null for
        // an id the layout lacks, which is why onResume null-checks each view.
        dontShowButton       = view.findViewById(R.id.dont_show);
        positiveButton       = view.findViewById(R.id.positive_button);
        TextView contentView = view.findViewById(R.id.content);

        //If the daily gem is not ready, hide the positive button
        if (!gemReady && dialogType.equalsIgnoreCase("dialog_gem")) {
            // Gem dialog that is not ready: the "not ready" text replaces the content and the
            // positive button is hidden, so the user can only close it.
            contentView.setText(AppResources.getString(R.string.daily_gem_dialog_not_ready_content));
            positiveButton.setVisibility(View.GONE);
        } else if (dialogType.equalsIgnoreCase("dialog_gem")) {
            contentView.setText(AppResources.getString(R.string.daily_gem_dialog_content));
            positiveButton.setVisibility(View.VISIBLE);
        } else if (dialogType.equalsIgnoreCase("dialog_cashout")) {
            // The cached profile can be null here; both uses below check for that.
            ProfileResponse response    = ProfileBackend.getProfile();

            // If not a simple image, account for lifetime_earned
            if (!cashoutImageFillParent) {
                // With no profile, or an empty lifetime_earned, the placeholder "...%" goes into
                // the title instead.
                String lifetimeEarned = response == null || response.profile.lifetime_earned.isEmpty() ?
                        "...%" : response.profile.lifetime_earned;
                ((TextView) view.findViewById(R.id.title)).setText(String.format(AppResources.getString(R.string.earn_title_invite_lifetime), lifetimeEarned));
            }

            // The content argument wins; otherwise the text is built from the profile, and if
            // neither applies the layout's own text stays.
            if (content != null) {
                contentView.setText(content);
            } else if (response != null && !response.profile.lifetime_earned.isEmpty()) {
                // The gem count is referral_gem times referral_gem_steps; for example 5 and 10
                // give 50.
                contentView.setText(String.format(AppResources.getString(R.string.cashout_success_desc_dialog),
                        response.profile.referral_gem * response.profile.referral_gem_steps,
                        response.profile.lifetime_earned));
            }
        } else if (dialogType.equalsIgnoreCase("dialog_ticket_win")) {
            if (content != null) {
                contentView.setText(String.format(AppResources.getString(R.string.luck_draw_win_content), content));
            }
        } else if (dialogType.equals("dialog_double_coin")) {
            ProfileResponse response = ProfileBackend.getProfile();
            if (response != null && response.profile != null && response.profile
                    .double_bonus_dialog != null) {
                // max_coin uses US grouping, so 10000 shows as "10,000".
                contentView.setText(String.format(AppResources.getString(R.string
                                .dialog_double_coin_content), NumberFormat
                        .getNumberInstance(Locale.US).format(response.profile
                                .double_bonus_dialog.max_coin)));
            }
        } else if (dialogType.equals("dialog_no_app_offer")) {
            contentView.setText(String.format(AppResources.getString(R.string.no_app_dialog_content), Utils.getAppLabel()));
        }

        Window window = getDialog().getWindow();
        if (window != null) {
            // Fully transparent, so only the layout's own background is drawn.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Android 5.0
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // This runs in onCreateView, before the view is placed in the dialog;
                // requestFeature has to be called before the window's content is set.
                window.requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
            }
        }

        // Don't save **third party** dialog here.
        // @formatter:on
        if (!dialogType.equalsIgnoreCase("dialog_third_party")) {
            // Every other handled type is marked shown under its type key as soon as its view is
            // built, with no user action. Third-party variants are stored only through the
            // dont_show click, under thirdPartyType.
            preferences.putBoolean(dialogType, true);
        }

        return view;
    }

    /**
     * Resizes and locks the window on each resume, then wires the buttons that exist in the
     * current layout.
     */
    @Override
    public void onResume() {
        super.onResume();

        Window window = getDialog().getWindow();
        if (window != null && getActivity() != null) {
            getActivity().setRequestedOrientation(ActivityInfo
                    .SCREEN_ORIENTATION_PORTRAIT);
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            // Width is the screen width minus 20%, cast down; a 1080 px screen gives 1080 - 216 =
            // 864 px.
            layoutParams.width = ScreenSize.getWidth() -
                    (int) (ScreenSize.getWidth() * 0.2);
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(layoutParams);
        }

        // @formatter:off
        if (closeButton != null) {
            // Listeners are attached only while resumed and removed in onPause, so clicks that
            // arrive while the fragment is paused do nothing.
            closeButton.setOnClickListener(this);
        }
        if (dontShowButton != null) {
            dontShowButton.setOnClickListener(this);
        }
        if (positiveButton != null) {
            positiveButton.setOnClickListener(this);
        }
        if (subtractView != null) {
            subtractView.setOnClickListener(this);
        }
        if (addView != null) {
            addView.setOnClickListener(this);
        }

        if (ticket5View != null) {
            ticket5View.setOnClickListener(this);
        }
        if (ticket10View != null) {
            ticket10View.setOnClickListener(this);
        }
        if (ticket20View != null) {
            ticket20View.setOnClickListener(this);
        }
        if (ticket50View != null) {
            ticket50View.setOnClickListener(this);
        }

        if (secondaryButton != null) {
            secondaryButton.setOnClickListener(this);
        }
        if (webView != null) {
            webView.onResume();
        }
        if (cancelButton != null) {
            cancelButton.setOnClickListener(this);
        }
        // @formatter:on
    }

    /**
     * Mirrors onResume: it unhooks the same views and pauses the web view.
     */
    @Override
    public void onPause() {
        super.onPause();


        if (closeButton != null) {
            closeButton.setOnClickListener(null);
        }
        if (dontShowButton != null) {
            dontShowButton.setOnClickListener(null);
        }
        if (positiveButton != null) {
            positiveButton.setOnClickListener(null);
        }
        if (subtractView != null) {
            subtractView.setOnClickListener(null);
        }
        if (addView != null) {
            addView.setOnClickListener(null);
        }

        if (ticket5View != null) {
            ticket5View.setOnClickListener(null);
        }
        if (ticket10View != null) {
            ticket10View.setOnClickListener(null);
        }
        if (ticket20View != null) {
            ticket20View.setOnClickListener(null);
        }
        if (ticket50View != null) {
            ticket50View.setOnClickListener(null);
        }

        if (secondaryButton != null) {
            secondaryButton.setOnClickListener(null);
        }
        if (webView != null) {
            webView.onPause();
        }
        if (cancelButton != null) {
            cancelButton.setOnClickListener(null);
        }
    }

    /**
     * The listener hears onDismiss when the fragment is destroyed, not when dismiss() is called.
     * It is cleared afterwards so that later callbacks cannot reach it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (webView != null) {
            webView.destroy();
        }

        if (listener != null) {
            listener.onDismiss();
        }
        listener = null;
    }

    /**
     * A single listener serves every button, so the view id chooses the action; ids absent from
     * the switch are ignored.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close:
                dismiss();
                break;
            case R.id.dont_show:
                // Third party dialogs are saved under their full type.
                if (thirdPartyType != null) {
                    // The listener below still receives the collapsed dialogType, not this full
                    // key.
                    preferences.putBoolean(thirdPartyType, true);
                } else {
                    preferences.putBoolean(dialogType, true);
                }
                // A fragment re-created by the system has no listener until setListener is called.
                if (listener != null) {
                    listener.onConfirm(dialogType);
                }
                dismiss();
                break;
            // Without a listener this returns early and the dialog stays open. For the ticket
            // type, the field text itself is sent as the id; the watcher clears any non-digit
            // input, so it holds digits.
            case R.id.positive_button:
                if (listener == null) {
                    return;
                }
                if (dialogType.equals("dialog_ticket")) {
                    if (ticketEditText.getText().toString().trim().isEmpty()) {
                        Toast.makeText(getContext(), AppResources.getString(R.string
                                .luck_draw_empty), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    listener.onConfirm(ticketEditText.getText().toString());
                } else {
                    listener.onConfirm(dialogType);
                }
                dismiss();
                break;
            case R.id.add:
                // Passing false makes setTicketCount write the new value into the field. A cleared
                // field counts as 0.
                setTicketCount(((TextUtils.isEmpty(ticketEditText.getText()) ? 0 : Integer.parseInt(ticketEditText.getText().toString())) + 1), false);
                break;
            case R.id.subtract:
                // From "1" this asks for 0. setTicketCount then takes its count <= 0 path with
                // isWatcher false, which leaves the field at "1" and resets the total to one
                // ticket's cost.
                setTicketCount(((TextUtils.isEmpty(ticketEditText.getText()) ? 0 : Integer.parseInt(ticketEditText.getText().toString())) - 1), false);
                break;
            // The preset is highlighted first, but a clamp inside setTicketCount clears all
            // highlights again. A label with any non-digit character selects every ticket left.
            case R.id.ticket_5:
            case R.id.ticket_10:
            case R.id.ticket_20:
            case R.id.ticket_50:
                if (v instanceof TextView) {
                    highlightTicketButton(v);
                    String text = ((TextView) v).getText().toString();
                    setTicketCount(!TextUtils.isDigitsOnly(text) ? ticketsLeft : Integer.parseInt(text), false);
                }
                break;
            case R.id.cancel:
                dismiss();
                break;
        }
    }

    /**
     * Only afterTextChanged is used; these two are required by TextWatcher.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence text, int start, int before, int count) {

    }

    /**
     * Runs on every edit of the ticket field, including programmatic ones. A set tag or empty text
     * skips it. Digits go to setTicketCount with isWatcher true, so a valid value is not written
     * back. Anything else, for example "12a", is cleared with a toast, and that clearing re-enters
     * here with empty text, which is skipped.
     */
    @Override
    public void afterTextChanged(Editable editText) {
        //ignore if the tag is set
        if (ticketEditText.getTag() == null && !TextUtils.isEmpty(ticketEditText.getText().toString())) {
            if (isNumeric(ticketEditText.getText().toString())) {
                setTicketCount(Integer.parseInt(editText.toString()), true);
            } else {
                ticketEditText.setText("");
                Toast.makeText(getContext(), AppResources.getString(R.string.ticket_validation_digit), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * True only for one or more ASCII digits, so "" and "-3" are both false.
     */
    private boolean isNumeric(String str) {
        return str.matches("[0-9]+");
    }

    /**
     * Resets all four presets to the plain border and grey text, then marks the given view with
     * the focus border and red text; null only resets them.
     */
    private void highlightTicketButton(View view) {
        if(ticket5View != null) {
            ticket5View.setBackground(AppResources.getDrawable(R.drawable.background_border));
            ticket5View.setTextColor(AppResources.getColor(R.color.light_grey2));

        }
        if(ticket10View != null) {
            ticket10View.setBackground(AppResources.getDrawable(R.drawable.background_border));
            ticket10View.setTextColor(AppResources.getColor(R.color.light_grey2));


        }
        if(ticket20View != null) {
            ticket20View.setBackground(AppResources.getDrawable(R.drawable.background_border));
            ticket20View.setTextColor(AppResources.getColor(R.color.light_grey2));

        }
        if(ticket50View != null) {
            ticket50View.setBackground(AppResources.getDrawable(R.drawable.background_border));
            ticket50View.setTextColor(AppResources.getColor(R.color.light_grey2));

        }

        if (view != null) {
            view.setBackground(AppResources.getDrawable(R.drawable.background_border_focus));
            if (view instanceof TextView) {
                ((TextView) view).setTextColor(AppResources.getColor(R.color.red));
            }
        }
    }

    /**
     * Clamps a requested ticket count and updates the total and win chance. The coin limit runs
     * first and the ticket limit second, so the ticket-limit message wins when both apply.
     * Example: userCoin 1000, costPerTicket 30, count 50, ticketsLeft 20 gives 33 by coins, then
     * 20 by tickets, a total of 600 and the ticket message. Returns false when the value was
     * clamped and written back. That write re-enters afterTextChanged with the clamped value,
     * unless that value is 0.
     * costPerTicket is a divisor here, so it has to be non-zero.
     */
    private boolean setTicketCount(int count, boolean isWatcher) {

        // These defaults are overwritten by whichever limit sets the message, so the message
        // branch uses the clamped values.
        int ticketCount = ticketsLeft;
        int totalCoin = ticketsLeft * costPerTicket;
        String message = null;

        // limit by user coin
        if (count * costPerTicket > userCoin && !paymentEnabled) {
            // Integer division floors. Example: userCoin 100, costPerTicket 30 and a request for 4
            // tickets (120 coins) gives 3 tickets for 90.
            count = userCoin / costPerTicket;
            totalCoin = count * costPerTicket;
            message = AppResources.getString(R.string.ticket_validation_coin);
            ticketCount = count;
        }

        // limit by maximum tickets
        if (count > ticketsLeft) {
            // This compares the count after any coin clamp, so a coin-limited count below
            // ticketsLeft passes.
            ticketCount = ticketsLeft;
            totalCoin = ticketsLeft * costPerTicket;
            message = String.format(AppResources.getString(R.string.ticket_validation), ticketsLeft);
        }

        if (message != null) {
            if (ticketEditText != null) {
                // A clamp to 0 is written with the tag set: the watcher would reset it to 1, which
                // is clamped to 0 again, without end.
                ticketEditText.setTag(ticketCount > 0 ? null : Boolean.TRUE);
                ticketEditText.setText(String.valueOf(ticketCount));
                ticketEditText.setTag(null);
            }

            if (totalTicketCoinView != null) {
                totalTicketCoinView.setText(formatCoin(totalCoin));
            }
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
            highlightTicketButton(null);
            return false;
        }

        // When the call comes from the watcher the field already holds this value, and writing it
        // again would re-enter afterTextChanged.
        if (count >= 1) {
            if (!isWatcher) {
                ticketEditText.setText(String.valueOf(count));
            }
            if (totalTicketCoinView != null) {
                totalTicketCoinView.setText(formatCoin(count * costPerTicket));
            }
            // Share of all tickets, for example 3 of 20 gives 15.00%, shown green because it is at
            // least 10.
            double percentage = (double) count / (double) totalTickets * 100;
            if (ticketWinningPercentageView != null) {
                ticketWinningPercentageView.setText(String.format(
                        "%.2f%%", percentage));

                if (percentage >= 10.0) {
                    ticketWinningPercentageView.setTextColor(AppResources.getColor(R.color.light_green));
                } else {
                    ticketWinningPercentageView.setTextColor(AppResources.getColor(R.color.light_grey4));
                }
            }
        } else if (count <= 0) {
            // Typing "0" is replaced by "1", which re-enters the watcher with 1. This needs
            // totalTicketCoinView, so it does not happen during the first setText in onCreateView.
            if (isWatcher && totalTicketCoinView != null) {
                ticketEditText.setText(String.valueOf(1));
            }
            if (totalTicketCoinView != null) {
                totalTicketCoinView.setText(formatCoin(costPerTicket));
            }
        }
        // move cursor of edit text to the end
        ticketEditText.setSelection(ticketEditText.getText().length());
        // Both non-clamped paths end here, with the cursor moved to the end of the field.
        return true;
    }

    /**
     * Uses the default locale's integer grouping, unlike the US grouping used for the bonus and
     * double-coin texts; in an English locale 1234567 gives "1,234,567".
     */
    private String formatCoin(final int coin) {
        return NumberFormat.getIntegerInstance().format(coin);
    }

    /**
     * onConfirm receives the dialog type, or the entered ticket count for the ticket type's
     * positive button; onDismiss comes from onDestroy.
     */
    public interface Listener {
        void onDismiss();

        void onConfirm(String id);
    }
}
