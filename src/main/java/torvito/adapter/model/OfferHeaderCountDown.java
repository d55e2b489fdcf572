/*
 * Fills an offer list header row and, for type 1 when ProfileBackend says the double bonus dialog
 * should show, turns its title into a countdown that ticks once per second. bind first cancels any
 * earlier tick, then posts a Runnable on a Handler created on the calling thread. Each run redraws
 * the title, decrements its own second count and reposts itself one second later. The handler
 * field is shared by bind, stop and the Runnable, so stop can cancel only the tick posted through
 * the Handler that bind created last.
 */
package torvito.adapter.model;

import android.content.Intent;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.AppCompatTextView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import torvito.backend.ProfileBackend;
import torvito.backend.model.ProfileResponse;
import torvito.core.App;
import moo.locker.util.AppResources;

import com.moolocker.R;

import java.util.Locale;

public class OfferHeaderCountDown {
    /**
     * The Runnable posted by the latest bind; stop removes it through handler.
     */
    private UpdateTimerThread timerThread;
    /**
     * Only 1 enables the title logic; any other value makes bind do nothing but hide the more
     * text.
     */
    private int type = 0;

    public OfferHeaderCountDown(int type) {
        this.type = type;
    }

    public void bind(ViewHolder holder, int position) {
        // INVISIBLE rather than GONE, so the more text keeps its layout space.
        if (holder.moreText != null)
            holder.moreText.setVisibility(View.INVISIBLE);
        if (type == 1) {
            // Cancels a previous bind's tick before a new Handler and Runnable replace it, so a
            // rebound row does not get two timers writing to one TextView.
            stop();
            if (holder.nameText != null) {
                if (ProfileBackend.shouldShowDoubleBonusDialog() ) {
                    ProfileResponse profile = ProfileBackend.getProfile();
                    handler = new Handler();
                    // countdown is taken as seconds: 3725 shows 01:02:05 on the first tick.
                    timerThread = new UpdateTimerThread(holder,
                            profile.profile.double_bonus_dialog.countdown,
                            AppResources.getString(R.string.earn_title_install));
                    // A zero delay runs the first tick on the next pass of the Handler's message
                    // loop instead of after a second.
                    handler.postDelayed(timerThread, 0);
                } else {
                    holder.nameText.setText(AppResources.getString(R.string.earn_title_install));
                }
            }
        }
    }

    public void stop() {
        // Null until bind has started a countdown.
        if (handler != null) {
            handler.removeCallbacks(timerThread);
        }
    }

    private class UpdateTimerThread implements Runnable {
        private int remainingSeconds;
        private final String label;
        private ViewHolder holder;

        private UpdateTimerThread(ViewHolder holder, int seconds, String label) {
            this.holder = holder;
            this.remainingSeconds = seconds;
            this.label = label;
        }

        @Override
        public void run() {
            // At zero the plain label is restored and a "force_refresh" Intent is broadcast. No
            // tick is posted after this, so the loop ends here.
            if (remainingSeconds <= 0) {
                holder.nameText.setText(label);
                if (App.getInstance() != null) {
                    LocalBroadcastManager.getInstance(App.getInstance())
                            .sendBroadcast(new Intent("force_refresh"));
                }
                return;
            }

            if (holder.nameText != null) {
                // Hours wrap at 24, so 90000 seconds (25 hours) shows 01:00:00.
                int seconds = remainingSeconds % 60;
                int minutes = (remainingSeconds / 60) % 60;
                int hours = (remainingSeconds / 3600) % 24;

                String text = String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
                // The HH:MM:SS text is the format argument of the double_coin_countdown resource,
                // appended to the label after a space.
                holder.nameText.setText(label + " " + String.format(AppResources.getString(R.string.double_coin_countdown), text));
            }
            // Decremented after drawing, so a start of N shows N down to 1, and the run after 1
            // takes the zero branch.
            remainingSeconds -= 1;
            handler.postDelayed(this, 1000);
        }
    }

    public static class ViewHolder {
        public TextView nameText;
        public AppCompatTextView moreText;
        public LinearLayout container;

        public ViewHolder(View view) {
            View tap = view.findViewById(R.id.tap);
            if (tap != null && tap instanceof LinearLayout)
                container = (LinearLayout) tap;

            nameText = (TextView) view.findViewById(R.id.name);
            moreText = (AppCompatTextView) view.findViewById(R.id.more);
        }
    }

    /**
     * Created in bind on the binding thread, so every tick runs on that thread's Looper.
     */
    private Handler handler;
}
