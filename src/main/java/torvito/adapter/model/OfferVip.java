/*
 * Binds a VIP row whose progress bar shows clicks left out of a maximum; both counts are read from
 * the profile through Utils.decryptString and parsed as ints. While clicks remain, the title shows
 * the remaining percentage. Once they are used up, a per-second countdown to the next reset is
 * written instead. The timer Runnable and its Handler are static, so stopTimer cancels only the
 * latest pair, and bind calls it before starting another.
 */
package torvito.adapter.model;

import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import torvito.backend.model.ProfileResponse;
import moo.locker.util.AppResources;
import torvito.util.Utils;

import com.moolocker.R;

import java.util.Locale;

public class OfferVip {

    /**
     * Shared across instances; a new bind replaces both after stopping the old pair.
     */
    private static UpdateTimerThread updateTimer;
    private static Handler handler;

    private int percent;
    /**
     * Set by bind and read by each tick: the countdown text is written only while this is true.
     */
    private boolean roaming = false;

    private ProfileResponse profile;

    public OfferVip(ProfileResponse profile) {
        this.profile = profile;
    }

    public static void stopTimer() {
        if (handler != null) {
            handler.removeCallbacks(updateTimer);
        }
    }

    public void bind(ViewHolder holder, int position) {
        // A profile without the two counts leaves the row as it was laid out.
        if (profile != null && profile.profile.max_vpn_click != null && profile.profile.current_vpn_click != null) {
            stopTimer();

            // Integer.parseInt throws NumberFormatException if the decoded text is not a plain
            // integer.
            int maxVpnClick = Integer.parseInt(Utils.decryptString(profile.profile.max_vpn_click));
            int currentVpnClick = Integer.parseInt(Utils.decryptString(profile.profile.current_vpn_click));

            int remaining = maxVpnClick - currentVpnClick;

            // Integer division rounds down: 7 left of 10 gives 70, and 2 of 3 gives 66.
            percent = remaining * 100 / maxVpnClick;

            // At or over the limit, remaining is zero or negative, and the title is left to the
            // reset countdown.
            if (maxVpnClick <= currentVpnClick) {
                roaming = true;
                handler = new Handler();
                updateTimer = new UpdateTimerThread(holder);
                handler.postDelayed(updateTimer, 0);
            } else {
                roaming = false;
                holder.title.setText(String.format(AppResources.getString(R.string.vip_roaming_click), percent));
            }

            if (holder.progress != null) {
                holder.progress.setMax(maxVpnClick);
                // The bar shows clicks left, so it empties as clicks are used.
                holder.progress.setProgress(remaining);
            }

            if (holder.subContent != null) {
                // The sub content shows only for non-VIP profiles.
                holder.subContent.setVisibility(profile.profile.is_vip ? View.GONE : View.VISIBLE);
            }

            // Only non-VIP rows get the position tag; a VIP row keeps whatever tag it had.
            if (holder.container != null && !profile.profile.is_vip)
                holder.container.setTag(position);
        }
    }

    public long getResetRemainingMillis() {
        if (profile == null) return -1;
        // Unix seconds to the next reset, widened to long and turned into milliseconds: 3600
        // seconds ahead gives 3,600,000.
        return ((long) profile.profile.next_vpn_click_reset - Utils.currentUnixTime()) * 1000L;
    }

    private class UpdateTimerThread implements Runnable {
        private ViewHolder holder;

        private UpdateTimerThread(ViewHolder holder) {
            this.holder = holder;
        }

        @Override
        public void run() {
            long ms = getResetRemainingMillis();
            // Once the reset time passes, the tick stops reposting and the title keeps the last
            // text drawn.
            if (ms <= 0) return;

            if (holder.title != null) {
                int seconds = (int) (ms / 1000) % 60;
                int minutes = (int) ((ms / (1000 * 60)) % 60);
                // Hours wrap at 24 and no day count is shown.
                int hours = (int) ((ms / (1000 * 60 * 60)) % 24);

                String text = String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
                if (roaming)
                    holder.title.setText(String.format(AppResources.getString(R.string.vip_roaming_limit), text));
            }
            handler.postDelayed(this, 1000);
        }
    }

    public static class ViewHolder {
        public View container;
        public TextView title;
        public ProgressBar progress;
        private TextView subContent;

        public ViewHolder(View view) {
            container = view.findViewById(R.id.vip_container);
            title = (TextView) view.findViewById(R.id.vip_title);
            progress = (ProgressBar) view.findViewById(R.id.vip_progress);
            subContent = (TextView) view.findViewById(R.id.vip_sub_content);
        }
    }
}
