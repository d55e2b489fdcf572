/*
 * Binds the row that holds the watch-video, daily-gem and code buttons, and runs two per-second
 * countdowns on a static Handler: one for the daily gem and one for the video reset time. bind
 * records the holder and reads the cached notice to decide which buttons show. bind and
 * updateProfile each start a timer only while its running flag is false, so a rebind or profile
 * refresh does not stack a second one. The gem countdown counts gemResetDuration down in memory.
 * The video countdown recomputes from a reset time saved in preferences on every tick.
 */
package torvito.adapter.model;

import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import torvito.backend.NoticeBackend;
import torvito.backend.model.NoticeResponse;
import torvito.backend.model.ProfileResponse;
import torvito.core.App;
import torvito.core.Logger;
import moo.locker.util.AppResources;
import torvito.util.SharedPreferencesUtil;
import torvito.util.Utils;

import com.andexert.library.RippleView;
import com.moolocker.R;

import java.util.Calendar;
import java.util.Locale;

public class OfferMisc {

    /**
     * The gem Runnable posted last; stopTimers removes it from handler.
     */
    private UpdateTimerThread updateTimer;
    private ResetVideoTimerThread resetVideoTimer;

    /**
     * Remaining gem seconds: set from the profile when a gem timer starts and on each
     * updateProfile, and lowered by one per tick.
     */
    private int gemResetDuration = 0;
    /**
     * Guards against a second gem timer: set when one is posted, cleared when it reaches zero or
     * stopTimers runs.
     */
    private boolean gemTimerRunning = false;
    private boolean videoTimerRunning = false;

    private ProfileResponse profile;

    private NoticeResponse notice;

    /**
     * Static and created once, when the class loads, so it uses that thread's Looper and is shared
     * by every instance.
     */
    private static Handler handler = new Handler();

    private static int secondsPerDay = 86400;

    /**
     * Static, so each constructor call replaces it for all instances with a new wrapper over the
     * App instance.
     */
    private static SharedPreferencesUtil prefs;

    public OfferMisc(ProfileResponse profile) {
        prefs = new SharedPreferencesUtil(App.getInstance());

        this.profile = profile;
    }

    public void stopTimers() {
        // stop timers
        if (handler != null) {
            handler.removeCallbacks(updateTimer);
            handler.removeCallbacks(resetVideoTimer);

            // Clearing both flags lets the next bind or updateProfile post fresh timers.
            videoTimerRunning = false;
            gemTimerRunning = false;
        }

        // reset value in prefs to enable the button
        if (prefs != null) {
            // Both flags are written as true whether or not a timer was running.
            prefs.putBoolean("is_spin_valid", true);
            prefs.putBoolean("is_video_valid", true);
        }
    }

    public void updateProfile(ProfileResponse profile) {
        this.profile = profile;
        // Rereads the notice, because ticks of the video timer read this field.
        notice = NoticeBackend.getCachedNotice();
        // Set on every update, even while a gem timer runs, so the running countdown jumps to the
        // new value instead of restarting.
        gemResetDuration = profile.profile.gem_reset_duration;

        // Restart video timer if `videoTimerRunning` is set to false
        if (holder != null && !videoTimerRunning) {
            videoTimerRunning = true;
            resetVideoTimer = new ResetVideoTimerThread(holder);
            handler.postDelayed(resetVideoTimer, 0);
        }

        if (holder != null && holder.gemText != null && this.profile != null) {
            // Only a set last_free_gem together with a positive duration starts the countdown;
            // otherwise the spin text shows the claim string at once.
            if (this.profile.profile.last_free_gem != null && this.profile.profile.gem_reset_duration > 0) {
                if (!gemTimerRunning) { // before update profile, there's no any timer, lets start one
                    gemResetDuration = this.profile.profile.gem_reset_duration;
                    gemTimerRunning = true;
                    updateTimer = new UpdateTimerThread(holder);
                    handler.postDelayed(updateTimer, 0);
                }
            } else {
                holder.spinText.setText(R.string.claim_daily_gem);
            }

            holder.gemText.setText(this.profile.profile.gems);
        }
    }

    public void bind(ViewHolder holder, int position) {
        notice = NoticeBackend.getCachedNotice();
        // Stored so that updateProfile can later start timers on the same row.
        this.holder = holder;

        // The video button and timer need an enabled video section in the cached notice and a
        // watch button in the row.
        if (notice != null && notice.video.enable && holder.watchButton != null) {
            holder.watchButton.setTag(position);
            holder.watchButton.setVisibility(View.VISIBLE);

            // Restart video timer if `videoTimerRunning` is set to false
            if (this.profile != null && !videoTimerRunning) {
                videoTimerRunning = true;
                resetVideoTimer = new ResetVideoTimerThread(holder);
                handler.postDelayed(resetVideoTimer, 0);
            }
        } else {
            if (holder.watchButton != null) {
                holder.watchButton.setVisibility(View.GONE);
            }
        }

        if (holder.moocodeButton != null) {
            if (notice != null && notice.code.enable) {
                holder.moocodeButton.setVisibility(View.VISIBLE);
                holder.moocodeButton.setTag(position);
            } else {
                holder.moocodeButton.setVisibility(View.GONE);
            }
        }
        // Without a cached notice, or with allow_daily_gem off, the spin button is hidden.
        if (holder.spinButton != null && notice != null && notice.allow_daily_gem) {
            holder.spinButton.setVisibility(View.VISIBLE);
            holder.spinButton.setTag(position);
            if (profile != null && profile.profile.last_free_gem != null && profile.profile.gem_reset_duration > 0) {
                if (!gemTimerRunning) { // before update profile, there's no any timer, lets start one
                    gemResetDuration = profile.profile.gem_reset_duration;
                    gemTimerRunning = true;
                    updateTimer = new UpdateTimerThread(holder);
                    handler.postDelayed(updateTimer, 0);
                }
            } else {
                holder.spinText.setText(R.string.claim_daily_gem);
            }
            if (holder.gemText != null && profile != null) {
                holder.gemText.setText(profile.profile.gems);
            }
        } else {
            if (holder.spinButton != null)
                holder.spinButton.setVisibility(View.GONE);
        }
    }

    /**
     * Returns -1 without a profile; otherwise the in-memory gem count in milliseconds, so 90
     * seconds gives 90000.
     */
    public long getRemainingGemMillis() {
        if (profile == null) return -1;

        int lastGem = profile.profile.last_free_gem != null ? Integer.parseInt(profile.profile.last_free_gem) : 0;
        return gemResetDuration * 1000L;
    }

    private ViewHolder holder;

    private class UpdateTimerThread implements Runnable {

        private ViewHolder holder;

        private UpdateTimerThread(ViewHolder holder) {
            this.holder = holder;
        }

        @Override
        public void run() {
            // gemResetDuration is decremented after each tick, so this reading falls by 1000 per
            // run.
            long ms = getRemainingGemMillis();

            // At zero or below nothing is reposted; clearing the flag lets the next bind or
            // profile update start a new timer.
            if (ms <= 0) {
                holder.spinText.setText(R.string.claim_daily_gem);

                // reset the value in prefs to enable the button
                prefs.putBoolean("is_spin_valid", true);

                gemTimerRunning = false;
                return;
            }

            if (holder.spinText != null) {
                // Example: 3,723,000 ms gives 01:02:03; hours wrap at 24.
                int seconds = (int) (ms / 1000) % 60;
                int minutes = (int) ((ms / (1000 * 60)) % 60);
                int hours = (int) ((ms / (1000 * 60 * 60)) % 24);

                String text = String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
                holder.spinText.setText(String.format(AppResources.getString(R.string.claim_daily_gem_time), text));
            }
            gemResetDuration = gemResetDuration - 1;
            handler.postDelayed(this, 1000);
        }
    }

    private class ResetVideoTimerThread implements Runnable {
        private ViewHolder holder;

        private ResetVideoTimerThread(ViewHolder holder) {
            this.holder = holder;
        }

        @Override
        public void run() {
            // A logout clears the cached notice that the texts below read: the timer stops.
            if (notice == null) {
                videoTimerRunning = false;
                return;
            }

            // Unix seconds read from preferences; 0 when unset, which makes ms negative so the
            // finished banner shows at once.
            int resetTime = prefs.getInt("video_set_reset_time", 0);

            // Multiplying by 1000L gives the millisecond count as a long.
            long ms = (resetTime - Utils.currentUnixTime()) * 1000L;

            // Reset time reached: the banner is drawn without a timer and the run returns without
            // reposting.
            if (ms <= 0) {
                // text when times up
                holder.watchText.setText(
                        String.format(
                                AppResources.getString(R.string.video_watched_banner),
                                notice.video.per_gem,
                                profile.profile.videos_gem,
                                profile.profile.videos_watched,
                                notice.video.per_gem
                        )
                );

                // reset the value in prefs to enable the button
                prefs.putBoolean("is_video_valid", true);

                // Cleared so a later bind or updateProfile can start the video timer again.
                videoTimerRunning = false;

                // Setup new set, if current time has past the reset time
                if (resetTime > 0) {
                    Calendar savedCalendar = Utils.calendarFromUnixTime(resetTime);
                    Calendar currentCalendar = Calendar.getInstance();

                    if (currentCalendar.after(savedCalendar)) {
                        NoticeResponse noticeResponse = NoticeBackend.getCachedNotice();
                        // Falls back to 40 when there is no cached notice or its limit is not
                        // positive.
                        int limit = 40;
                        if (noticeResponse != null && noticeResponse.video.limit > 0) {
                            limit = noticeResponse.video.limit;
                        }
                        // Stored under the key exactly as written here; code reading this count
                        // must use the same key.
                        prefs.putInt("viedo_watched_left", limit);
                        // Removing the key means the next timer start reads 0 and shows the
                        // finished banner right away.
                        prefs.remove("video_set_reset_time");

                        Logger.debug("ResetVideo:VIDEO_SET_RESET_TIME:");
                    }
                }
                return;
            }

            if (holder.spinText != null) {
                int seconds = (int) (ms / 1000) % 60;
                int minutes = (int) ((ms / (1000 * 60)) % 60);
                int hours = (int) ((ms / (1000 * 60 * 60)) % 24);

                String text = String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
                holder.watchText.setText(
                        String.format(
                                AppResources.getString(R.string.video_watched_banner_timer),
                                notice.video.per_gem,
                                profile.profile.videos_gem,
                                profile.profile.videos_watched,
                                notice.video.per_gem,
                                text
                        )
                );
            }
            // Unlike the gem timer, nothing is decremented here: each tick recomputes ms from the
            // saved time and the clock.
            handler.postDelayed(this, 1000);
        }
    }

    public static class ViewHolder {
        public LinearLayout container;
        public RippleView watchButton;
        public TextView watchText;
        public RippleView spinButton;
        public TextView spinText;
        public RippleView moocodeButton;
        /**
         * Private, yet the enclosing class can still reach it and writes the gem count through it.
         */
        private TextView gemText;

        public ViewHolder(View view) {
            // Each field is null when the inflated view lacks that id, which is why bind checks
            // most of them before use.
            watchButton = (RippleView) view.findViewById(R.id.watch);
            watchText = (TextView) view.findViewById(R.id.watch_text);
            spinButton = (RippleView) view.findViewById(R.id.spin);
            spinText = (TextView) view.findViewById(R.id.spin_text);
            gemText = (TextView) view.findViewById(R.id.gem);

            moocodeButton = (RippleView) view.findViewById(R.id.moocode);
        }
    }
}
