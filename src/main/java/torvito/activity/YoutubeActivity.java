/*
 * Plays a run of YouTube videos under a custom player overlay and reports each one watched back to
 * a backend. Once the player view is created, onInitSuccess builds the UI controller from the
 * cached notice. When the player is ready, one of two background tasks starts: a single gig for
 * regular users, or a batch of videos when the notice sets police mode. BackgroundWorker is given
 * a task key, asks executeTask for a Result, and passes that Result to onTaskFinished under the
 * same key. A finished countdown either starts a verify task or moves to the next queued video,
 * and failures end in one non-cancelable dialog that closes the activity.
 */
package torvito.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextThemeWrapper;
import android.view.View;

import torvito.backend.GigsBackend;
import torvito.backend.NoticeBackend;
import torvito.backend.model.NoticeResponse;
import torvito.backend.model.YoutubeGigsResponse;
import torvito.common.CustomYoutubeUIController;
import torvito.core.BackgroundWorker;
import torvito.core.Logger;
import torvito.core.Result;

import com.moolocker.R;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.YouTubePlayerView;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.YouTubePlayerInitListener;

import java.util.ArrayList;
import java.util.Arrays;

public class YoutubeActivity extends AppCompatActivity implements CustomYoutubeUIController.Listener, BackgroundWorker.Callbacks, YouTubePlayerInitListener {

    /**
     * Overlay inflated into the player view; it is kept because the UI controller is built from it
     * later, in onInitSuccess.
     */
    private View customPlayerUi;

    private GigsBackend gigsBackend;

    private CustomYoutubeUIController uiController;
    private BackgroundWorker backgroundWorker;

    /**
     * Stays null until the player reports onReady, so onResume and onPause do not touch playback
     * before then.
     */
    private YouTubePlayer youTubePlayer;

    private AlertDialog dialog;

    /**
     * Police-mode videos not yet played, taken from the end of the list; only assigned in police
     * mode.
     */
    private ArrayList<YoutubeGigsResponse> pendingGigs;

    /**
     * Read from the cached notice in onInitSuccess; it picks which task runs at ready time and
     * what happens when a countdown finishes.
     */
    private boolean isPolice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_youtube);

        final YouTubePlayerView youTubePlayerView = findViewById(R.id.player);
        getLifecycle().addObserver(youTubePlayerView);

        customPlayerUi = youTubePlayerView.inflateCustomPlayerUI(R.layout.custom_youtube_ui);

        // Setup does not finish here; the player is handed to onInitSuccess on this activity once
        // it has been created.
        youTubePlayerView.initialize(this, true);

        backgroundWorker = new BackgroundWorker(this);
        // The backend is stored in the worker under a fixed key, so an instance already held there
        // is reused instead of being built again.
        gigsBackend = (GigsBackend) backgroundWorker.getValue("gigs_backend.youtube");
        if (gigsBackend == null) {
            gigsBackend = new GigsBackend(this);
            backgroundWorker.putValue("gigs_backend.youtube", gigsBackend);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (youTubePlayer != null) {
            youTubePlayer.play();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (youTubePlayer != null) {
            youTubePlayer.pause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (uiController != null) {
            uiController.release();
        }
    }

    @Override
    public void onInitSuccess(final YouTubePlayer player) {
        // With no cached notice, police mode is off and the interval passed below is zero.
        NoticeResponse notice = NoticeBackend.getCachedNotice();
        isPolice = notice != null && notice.is_police;
        Logger.log("onInitSuccess:mIsPolice:" + isPolice);

        // The notice interval is multiplied by 1000, so a value of 30 is passed as 30000.
        uiController = new CustomYoutubeUIController(this, customPlayerUi, player, notice != null ? notice.passive_video_interval * 1000 : 0, isPolice);
        player.addListener(uiController);
        player.addListener(new AbstractYouTubePlayerListener() {
            @Override
            public void onReady() {
                // Stored only once the player is ready, which switches on the pause and resume
                // handling.
                youTubePlayer = player;

                if (!isPolice) {
                    backgroundWorker.execute("youtube_task_init", null, YoutubeActivity.this);
                } else {
                    backgroundWorker.execute("youtube_task_get_police", null, YoutubeActivity.this);
                }
            }
        });
    }

    @Override
    public Result executeTask(String key, Bundle args) {
        // Every task gets the is_featured extra from the launching intent, false by default, so a
        // null bundle is replaced before it is written to.
        if (args == null) args = new Bundle();
        Intent intent = getIntent();
        args.putBoolean("is_featured", intent.getBooleanExtra("is_featured", false));

        switch (key) {
            case "youtube_task_verify":
                return gigsBackend.verifyYoutube(args);
            case "youtube_task_init":
                return gigsBackend.getYoutube(args);
            case "youtube_task_get_police":
                return gigsBackend.getPoliceVideo();
        }

        // Unknown keys produce no result.
        return null;
    }

    @Override
    public void onTaskFinished(String key, Result result) {
        switch (key) {
            case "youtube_task_verify":
                if (result.isSuccess()) {
                    YoutubeGigsResponse gigs = (YoutubeGigsResponse) result.getData();
                    // The controller gets the updated gig, and a local broadcast tells anything
                    // listening on gigs_force_refresh_receiver to reload.
                    uiController.setGig(gigs);

                    Intent intent = new Intent("gigs_force_refresh_receiver");
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

                }
                // A failed verification shows no dialog and leaves the activity as it is.
                break;
            case "youtube_task_init":
                if (result.isSuccess()) {
                    YoutubeGigsResponse gigs = (YoutubeGigsResponse) result.getData();
                    // startGig opens the first video; later videos in police mode go through
                    // setGig instead.
                    uiController.startGig(gigs);
                } else {
                    onFailure();
                }
                break;
            case "youtube_task_get_police":
                if (result.isSuccess()) {
                    YoutubeGigsResponse[] policeGigs = (YoutubeGigsResponse[]) result.getData();
                    if (policeGigs.length > 0) {
                        // Videos are played from the end of the list; the rest are queued.
                        pendingGigs = new ArrayList<>(Arrays.asList(policeGigs));
                        // Example: for videos A, B and C, C plays now and the queue becomes A, B;
                        // later countdowns play B, then A, and then call onFailure.
                        uiController.startGig(pendingGigs.get(pendingGigs.size() - 1));
                        pendingGigs.remove(pendingGigs.size() - 1);
                    } else {
                        onFailure();
                    }
                } else {
                    onFailure();
                }
                break;
        }
    }

    @Override
    public void onCountdownFinished(String taskId, int taskStatus) {
        // Regular mode sends the finished task's id and status to the verify task under the keys
        // tid and ts.
        if (!isPolice) {
            Bundle bundle = new Bundle();
            bundle.putString("tid", taskId);
            bundle.putInt("ts", taskStatus);
            backgroundWorker.execute("youtube_task_verify", bundle, YoutubeActivity.this);
        } else {
            // Police mode plays the next video from the end of the queue; an empty queue shows the
            // closing dialog.
            if (pendingGigs.size() > 0) {
                uiController.setGig(pendingGigs.get(pendingGigs.size() - 1));
                pendingGigs.remove(pendingGigs.size() - 1);
            } else {
                onFailure();
            }
        }
    }

    @Override
    public void onFailure() {
        if (isFinishing()) {
            return;
        }
        // Only one dialog is shown at a time; failures while it is showing are dropped.
        if (dialog != null && (dialog.isShowing() || isFinishing())) {
            return;
        }
        // The dialog cannot be cancelled, so the OK button, which finishes the activity, is the
        // only way out.
        dialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialog))
                .setCancelable(false)
                .setMessage(R.string.no_video_retry)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .show();
    }

    @Override
    public void onStopClicked() {
        // Avoids calling finish a second time when the activity is already finishing.
        if (isFinishing()) {
            return;
        }
        finish();
    }
}
