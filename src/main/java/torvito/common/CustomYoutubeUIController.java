/*
 * Drives a YouTube player through a series of gigs. setGig stores a gig as pending and starts it
 * at once when the auto-skip preference is on or the last video has ended; otherwise the gig waits
 * for the skip button or the player's ENDED state. startGig copies the gig's minimum watch time,
 * id and timestamp into fields, shows a loading panel and posts a DelayRunnable on the main looper
 * that loads the video. As playback reports seconds, the skip button shows a countdown, and when
 * the rounded second equals the minimum watch time the listener receives the gig id and timestamp.
 * release cancels any queued load and detaches the switch and stop listeners.
 */
package torvito.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;

import torvito.backend.model.YoutubeGigsResponse;
import moo.locker.util.AppResources;
import torvito.util.SharedPreferencesUtil;
import torvito.util.Utils;

import com.moolocker.R;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.PlayerConstants;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.AbstractYouTubePlayerListener;

public class CustomYoutubeUIController extends AbstractYouTubePlayerListener implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private YouTubePlayer youTubePlayer;
    private Button skipButton;
    private View progressBar;
    /**
     * True while the player is PLAYING, BUFFERING or VIDEO_CUED; startGig does nothing while it is
     * true, so callers clear it before starting a gig.
     */
    private boolean playing;
    private Listener listener;
    private SwitchCompat autoSkipSwitch;
    /**
     * Set by DelayRunnable when a video is loaded and cleared when the countdown finishes, so
     * onCountdownFinished is reported once per loaded video.
     */
    private boolean countingDown;
    private int minWatchTime;
    private String gigId;
    private int timestamp;
    /**
     * Set when the player reports ENDED and cleared by the next DelayRunnable; while set, setGig
     * starts a new gig immediately.
     */
    private boolean ended;
    private Handler handler;
    /**
     * Milliseconds to wait before loading a video: 0 for the first gig, then skipDelay for each
     * later one.
     */
    private int nextDelay = 0;
    /**
     * Default of 100000 ms, replaced only by a positive constructor argument.
     */
    private int skipDelay = 100000;
    private Context context;
    private Button stopButton;
    private View panel;
    private SharedPreferencesUtil prefs;
    private boolean controlsLocked;
    private View autoSkipContainer;
    /**
     * Gig stored by setGig and started by the skip button or the ENDED state; cleared once
     * startGig accepts it or its video loads.
     */
    private YoutubeGigsResponse pendingGig;


    public interface Listener {
        void onCountdownFinished(String gigId, int timeStamp);

        void onFailure();

        void onStopClicked();
    }


    public CustomYoutubeUIController(Context context, View view, YouTubePlayer youTubePlayer, int skipDelay, boolean controlsLocked) {
        this.context = context;
        // The listener is taken from the context only when that context implements Listener.
        if (context instanceof Listener)
            this.listener = (Listener) context;
        this.youTubePlayer = youTubePlayer;
        if (skipDelay > 0)
            this.skipDelay = skipDelay;
        this.controlsLocked = controlsLocked;
        bindViews(view);
        prefs = new SharedPreferencesUtil(context);
    }

    private void bindViews(View view) {
        panel = view.findViewById(R.id.panel);
        // With locked controls the panel neither takes clicks nor focus.
        panel.setClickable(!controlsLocked);
        panel.setFocusable(!controlsLocked);
        progressBar = view.findViewById(common.R.id.progress_bar);
        autoSkipContainer = view.findViewById(R.id.yt_auto_skip_container);
        autoSkipSwitch = view.findViewById(R.id.yt_auto_skip);
        stopButton = view.findViewById(R.id.stop_button);
        autoSkipSwitch.setOnCheckedChangeListener(this);
        skipButton = view.findViewById(R.id.skip_button);
        // The skip button is optional in the layout, hence the null checks; locked controls hide
        // it.
        if (controlsLocked && skipButton != null) {
            skipButton.setVisibility(View.GONE);
        }
        if (skipButton != null)
            skipButton.setOnClickListener(this);
        stopButton.setOnClickListener(this);
    }

    @Override
    public void onStateChange(PlayerConstants.PlayerState state) {
        // Any of these states counts as playing, and the panel turns transparent so the video
        // shows through.
        if (state == PlayerConstants.PlayerState.PLAYING || state == PlayerConstants.PlayerState.BUFFERING || state == PlayerConstants.PlayerState.VIDEO_CUED) {
            playing = true;
            panel.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent));
        } else if (state == PlayerConstants.PlayerState.ENDED) {
            playing = false;
            // A waiting gig is started as soon as the current video ends; ended stays true until
            // the posted load runs.
            if (pendingGig != null) {
                startGig(pendingGig);
            }
            ended = true;
        }
    }

    @Override
    public void onCurrentSecond(float second) {
        // Progress is rounded to whole seconds. With minWatchTime 30, second 12.4 gives 12 and
        // shows 18 remaining; 29.6 rounds to 30 and finishes the countdown.
        int sec = Math.round(second);
        if (sec == minWatchTime && countingDown) {
            countingDown = false;
            listener.onCountdownFinished(gigId, timestamp);
            if (!controlsLocked && skipButton != null) {
                skipButton.setVisibility(View.GONE);
            }
        } else if (countingDown && sec < minWatchTime) {
            if (!controlsLocked && skipButton != null) {
                skipButton.setVisibility(View.VISIBLE);
            }
            showCountdown(String.format(AppResources.getString(R.string.yt_skip_video_count_down), minWatchTime - sec));
        }
    }


    @Override
    public void onReady() {

    }

    @Override
    public void onError(PlayerConstants.PlayerError error) {
        super.onError(error);
        // An error blacks out the panel and reports failure to the listener.
        panel.setBackgroundColor(AppResources.getColor(common.R.color.black));
        listener.onFailure();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.skip_button:
                // Clearing playing lets startGig proceed even though the current video is still
                // running; with no pending gig nothing else happens.
                playing = false;
                if (pendingGig != null) {
                    startGig(pendingGig);
                }
                break;
            case R.id.stop_button:
                listener.onStopClicked();
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView.getId() == R.id.yt_auto_skip) {
            autoSkipSwitch.setChecked(isChecked);
            // The stored choice is read again by setGig and startGig.
            prefs.putBoolean("yt_is_auto_skip", isChecked);
        }
    }

    public void startGig(YoutubeGigsResponse gigsResponse) {
        if (!playing) {
            // The current video is paused and the panel blacked out while the next one waits to
            // load.
            youTubePlayer.pause();
            panel.setBackgroundColor(AppResources.getColor(common.R.color.black));
            // An unsuccessful response leaves the previous gig's fields unchanged and reports
            // failure.
            if (gigsResponse.success) {
                minWatchTime = gigsResponse.video_info.min_watch_time;
                gigId = gigsResponse.gid;
                timestamp = gigsResponse.ts;
                progressBar.setVisibility(View.VISIBLE);
                autoSkipContainer.setVisibility(View.VISIBLE);
                stopButton.setVisibility(View.VISIBLE);
                autoSkipSwitch.setChecked(prefs.getBoolean("yt_is_auto_skip", false));
                if (!controlsLocked && skipButton != null) {
                    skipButton.setVisibility(View.GONE);
                }
                // A load still waiting from an earlier gig is dropped, so only this gig's video loads.
                if (handler != null)
                    handler.removeCallbacksAndMessages(null);
                handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new DelayRunnable(gigsResponse.video_info.id), nextDelay);
                // The first gig loads at once; every later gig waits skipDelay. With skipDelay
                // 5000, a second gig's video loads 5 s after startGig.
                nextDelay = skipDelay;
                // Clearing the pending gig stops ENDED or a skip click from starting it a second
                // time.
                pendingGig = null;
            } else {
                listener.onFailure();
            }
        }
    }

    public void release() {
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
        autoSkipSwitch.setOnCheckedChangeListener(null);
        stopButton.setOnClickListener(null);
    }

    /**
     * The skip button is reset to its enabled label before deciding whether to start now; setting
     * playing to false lets startGig run over a playing video.
     */
    public void setGig(YoutubeGigsResponse gig) {
        pendingGig = gig;
        resetSkipButton();
        if (prefs.getBoolean("yt_is_auto_skip", false) || ended) {
            playing = false;
            startGig(gig);
        }
    }

    /**
     * The button is disabled while it shows the countdown, so it cannot be clicked before the
     * minimum time.
     */
    private void showCountdown(String message) {
        if (skipButton != null) {
            skipButton.setText(message);
            skipButton.setTextSize(12);
            int p8 = Utils.dpToPx(8);
            skipButton.setPadding(p8, p8, p8, p8);
            skipButton.setEnabled(false);
        }
    }

    private void resetSkipButton() {
        if (skipButton != null) {
            skipButton.setText(R.string.yt_skip_video);
            int p8 = Utils.dpToPx(8);
            skipButton.setPadding(p8, p8, p8, p8);
            skipButton.setEnabled(true);
            if (!controlsLocked) {
                skipButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Runs on the main looper after the delay chosen in startGig and loads the video from second
     * 0.
     */
    class DelayRunnable implements Runnable {
        private String videoId;

        DelayRunnable(String videoId) {
            this.videoId = videoId;
        }

        @Override
        public void run() {
            // The countdown is armed before the load so the first reported second is already
            // counted.
            countingDown = true;
            youTubePlayer.loadVideo(videoId, 0);
            ended = false;
            pendingGig = null;
            // The loading widgets shown by startGig are hidden once the video is requested.
            progressBar.setVisibility(View.GONE);
            autoSkipContainer.setVisibility(View.GONE);
            stopButton.setVisibility(View.GONE);
        }
    }
}
