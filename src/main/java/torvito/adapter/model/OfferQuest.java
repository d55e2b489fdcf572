/*
 * Shows a quest row with a progress bar and a countdown to the quest end time, and hides the row
 * when no time is left. bind and updateProfile stop the current tick before posting a new
 * Runnable. That Runnable recomputes the remaining time from the clock every second, so the
 * display does not drift. When time runs out, the Runnable hides the container and stops
 * reposting.
 */
package torvito.adapter.model;

import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import torvito.backend.model.ProfileResponse;
import torvito.util.Utils;

import com.moolocker.R;

import java.util.Locale;

public class OfferQuest {

    /**
     * Static, so the newest bind or update replaces these for every instance. Each stops the pair
     * it replaces first, so stopTimer reaches the one that runs.
     */
    private static UpdateTimerThread updateTimer;
    private static Handler handler;

    /**
     * True once a tick has drawn the countdown, false after expiry; updateProfile restarts the
     * timer only while it is false.
     */
    private boolean timerRunning = false;

    private ProfileResponse profile;

    /**
     * Set only by a bind that shows the row; updateProfile needs it to start a timer.
     */
    private ViewHolder holder;

    public OfferQuest(ProfileResponse profile) {
        this.profile = profile;
    }

    public void bind(ViewHolder holder, int position) {
        // A missing profile or expired quest hides the row without storing the holder or starting
        // a timer.
        if (profile == null || getRemainingMillis() <= 0) {
            holder.container.setVisibility(View.GONE);
        } else {
            holder.container.setVisibility(View.VISIBLE);

            this.holder = holder;
            stopTimer();
            // A new Handler on the binding thread; stopTimer above has already removed the
            // previous Runnable from the old one.
            handler = new Handler();
            updateTimer = new UpdateTimerThread(holder);
            handler.postDelayed(updateTimer, 0);

            if (holder.progress != null) {
                holder.progress.setMax(100);
                // achievePercentage is measured against a maximum of 100, so 45 fills 45% of the
                // bar.
                holder.progress.setProgress(profile.profile.quest.achievePercentage);
            }
        }
    }

    private long getRemainingMillis() {
        if (profile == null) return -1;
        // The end time is widened to long before subtracting; an end 90061 seconds ahead gives
        // 90,061,000 ms, shown as 1:01:01:01.
        return ((long) profile.profile.quest.quest_end_time - Utils.currentUnixTime()) * 1000L;
    }

    public void stopTimer() {
        if (handler != null) {
            handler.removeCallbacks(updateTimer);
        }
    }

    public void updateProfile(ProfileResponse profile) {
        this.profile = profile;
        // timerRunning becomes true only after a tick has drawn, so a call before then replaces
        // the runnable already posted.
        if (!timerRunning && holder != null) {
            stopTimer();
            handler = new Handler();
            updateTimer = new UpdateTimerThread(holder);
            handler.postDelayed(updateTimer, 0);
        }
    }

    private class UpdateTimerThread implements Runnable {
        private ViewHolder holder;

        private UpdateTimerThread(ViewHolder holder) {
            this.holder = holder;
        }

        @Override
        public void run() {
            long ms = getRemainingMillis();
            if (ms <= 0) {
                timerRunning = false;
                if (holder != null && holder.container != null) {
                    holder.container.setVisibility(View.GONE);
                }
                return;
            }

            if (holder.subContent != null) {
                int seconds = (int) (ms / 1000) % 60;
                int minutes = (int) ((ms / (1000 * 60)) % 60);
                int hours = (int) ((ms / (1000 * 60 * 60)) % 24);
                // Days are not wrapped, and they get their own field only when positive, so
                // anything under a day shows HH:MM:SS.
                int days = (int) (ms / (1000 * 60 * 60 * 24));

                String text;
                if (days > 0) {
                    text = String.format(Locale.US, "%d:%02d:%02d:%02d", days, hours, minutes, seconds);
                } else {
                    text = String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
                }
                // Re-shown on each tick, so the row stays visible while time remains.
                holder.container.setVisibility(View.VISIBLE);
                timerRunning = true;
                // quest.content is the format string, with the time text as its argument.
                holder.subContent.setText(String.format(profile.profile.quest.content, text));
            }
            // Reposts through the static handler, which the newest bind or update may have
            // replaced with a newer Handler.
            handler.postDelayed(this, 1000);
        }
    }

    public static class ViewHolder {
        public View container;
        public ProgressBar progress;
        private TextView subContent;

        public ViewHolder(View view) {
            container = view.findViewById(R.id.quest_container);
            progress = (ProgressBar) view.findViewById(R.id.quest_progress);
            subContent = (TextView) view.findViewById(R.id.quest_sub_content);
        }
    }
}
