/*
 * Plays rewarded videos one after another in landscape. onCreate fills availableAds with the
 * providers that the cached notice enables. loadVideoAd then asks Ad to load MoPub, or else Fyber,
 * with this activity as the listener. onAdReady shows the video and spends one unit of the stored
 * watch allowance. onAdClosed arms a reminder alarm, and after the notice's interval delayRunnable
 * loads the next video; a failing provider is dropped and the next one tried, and with none left
 * or the allowance used up a retry dialog closes the screen.
 */
package torvito.activity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import torvito.backend.NoticeBackend;
import torvito.backend.ProfileBackend;
import torvito.backend.model.NoticeResponse;
import torvito.backend.model.ProfileResponse;
import torvito.common.Ad;
import torvito.core.Analytics;
import torvito.core.Config;
import torvito.core.Logger;
import torvito.receiver.ResetVideoReceiver;
import torvito.util.SharedPreferencesUtil;

import com.fyber.Fyber;
import com.moolocker.R;
import com.mopub.common.MoPub;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

import moo.locker.util.AppResources;

public class PassiveVideoActivity extends Activity implements View.OnClickListener, Ad.RewardedVideoAdListener {
	/**
	 * Seconds until the reset and reminder alarms fire; 86400 s is 24 hours. The field is static,
	 * so all instances share one value.
	 */
	public static int resetIntervalSeconds = 86400;
    /**
     * Pause between a closed video and the next load. loadVideoAd replaces the 10000 ms start
     * value with notice.passive_video_interval * 1000; for example, an interval of 30 gives 30000
     * ms.
     */
    private int rewardDelayMs = 10000;

	private AlarmManager alarmManager;
	private PendingIntent resetIntent, notifyIntent;
	
	/**
	 * Set in onDestroy so that a delayRunnable which still runs returns without loading.
	 */
	private boolean destroyed;
	private TextView titleText;
	private View container;
	private Button stopButton;
	private String[] tips;
    private NoticeResponse notice;
    private ProfileResponse profile;

    private Handler handler;
	private SharedPreferencesUtil prefs;
	private AlertDialog retryDialog;
	/**
	 * Provider keys still worth trying. onCreate fills the list and onAdFailed shrinks it, so a
	 * provider that failed is not requested again.
	 */
	private ArrayList<String> availableAds = new ArrayList<>();

	private Runnable delayRunnable = new Runnable() {
		@Override
		public void run() {
			if (destroyed) {
				return;
			}
			Logger.debug("Passive video delay");
			loadVideoAd();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Analytics.trackScreen("PassiveVideoActivity");
		setContentView(R.layout.activity_passive_video);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		getWindow().setBackgroundDrawable(null);
		AppResources.init(getApplicationContext());
		tips = new String[] { AppResources.getString(R.string.video_tips_1), AppResources.getString(R.string.video_tips_2),
				AppResources.getString(R.string.video_tips_3) };

		container = findViewById(R.id.container);
		stopButton = (Button) findViewById(R.id.stop_button);
		titleText = (TextView) findViewById(R.id.title_text);

        notice = NoticeBackend.getCachedNotice();
        profile = ProfileBackend.getProfile();
		prefs = new SharedPreferencesUtil(this);
		Logger.debug("Passive video oncreate:" + (savedInstanceState == null));

        // A provider enters availableAds only when its notice section exists and is enabled. MoPub
        // and Fyber also need a profile, and Fyber is started with the profile uid and
        // Config.apiSecret.
        if (notice != null && notice.adcolony_video != null && notice.adcolony_video.enable) {
            availableAds.add("adcolonyAd");
        }

        if (profile != null && notice != null && notice.mopub_video != null && notice.mopub_video.enable) {
            MoPub.onCreate(this);
            availableAds.add("mopubAd");
        }

        if (profile != null && notice != null && notice.fyber_video != null && notice.fyber_video.enable) {
            Fyber.with(Config.appIdNumber, this).withUserId(String.valueOf(profile.profile.uid)).withSecurityToken(Config.apiSecret).start();
            availableAds.add("fyberAd");
        }
		// A fresh start loads at once. A recreated activity waits 2000 ms through handler before
		// it loads.
		if (savedInstanceState == null) {
			loadVideoAd();
		} else {
			handler = new Handler();
			handler.postDelayed(delayRunnable, 2000);
		}
	}

	/**
	 * Acts only on request code 1234 with RESULT_OK. A finished video takes the onAdClosed path.
	 * An aborted or failed one goes to onAdFailed for fyberAd, which removes Fyber from
	 * availableAds. Any other status is ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK && requestCode == 1234) {
			switch (data.getStringExtra("ENGAGEMENT_STATUS")) {
				case "CLOSE_FINISHED":
					//The video ad was dismissed because the user completed it.
					Logger.info("Fyber " + "The video ad was dismissed because the user completed it");
					onAdClosed();
					break;
				case "CLOSE_ABORTED":
					onAdFailed("Fyber " + "The video ad was dismissed because the user explicitly closed it", "fyberAd");
					Logger.info("Fyber " + "The video ad was dismissed because the user explicitly closed it");
					Analytics.trackSecondaryEvent("Rewarded Video", "fyber_error", "REQUEST_STATUS_PARAMETER_ABORTED_VALUE");
					break;

				case "ERROR":
					onAdFailed("Fyber " + "The video ad was dismissed error during playing", "fyberAd");
					Logger.info("Fyber " + "The video ad was dismissed error during playing");
					Analytics.trackSecondaryEvent("Rewarded Video", "fyber_error", "REQUEST_STATUS_PARAMETER_ABORTED_VALUE");
					break;
			}
		}
	}

    @Override
    protected void onStart() {
        super.onStart();
        MoPub.onStart(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        MoPub.onRestart(this);
    }

	@Override
	protected void onResume() {
		super.onResume();

        MoPub.onResume(this);
		// The listener is set only while resumed and is removed again in onPause.
		stopButton.setOnClickListener(this);
		if (titleText != null && tips.length > 0) {
			// Picks a random tip on each resume; for example, nextInt(3) returning 2 shows
			// video_tips_3.
			titleText.setText(tips[new Random().nextInt(tips.length)]);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
        MoPub.onPause(this);

		stopButton.setOnClickListener(null);
		if (handler != null) {
			handler.removeCallbacks(delayRunnable);
		}
	}


	@Override
	public void onBackPressed() {
		super.onBackPressed();

		MoPub.onBackPressed(this);
	}

	@Override
	protected void onStop() {
		super.onStop();

		MoPub.onStop(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		Logger.debug("Passive video ondestroy:" + isFinishing());

        MoPub.onDestroy(this);

		Ad.stopRewardedVideo();
		destroyed = true;
		if (handler != null && delayRunnable != null) {
			handler.removeCallbacks(delayRunnable);
		}
		if (retryDialog != null) {
			retryDialog.dismiss();
		}
		// Portrait is restored only when the activity is really finishing; on a recreation the
		// landscape request from onCreate stays.
		if (isFinishing()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	/**
	 * Does nothing without a cached notice. When the notice sets a watch limit, the count left in
	 * preferences gates loading, and that count defaults to the limit. At zero or below, the reset
	 * alarm is armed and the retry dialog shown. The result of a load arrives later through
	 * onAdReady or onAdFailed.
	 */
	private void loadVideoAd() {
		if (notice != null) {
			rewardDelayMs = notice.passive_video_interval * 1000;

            // Check available video
			if (notice.video.enable && notice.video.limit > 0) {
				// For example, a limit of 5 with nothing stored gives 5. After five videos,
				// showRewardedAd has written 0 and this check stops further loads.
				int watchedLeft = prefs.getInt("viedo_watched_left", notice.video.limit);
				Logger.debug("video_watched_left:" + watchedLeft);

				// Schedule reset once the watch limit is used up
				if (watchedLeft <= 0) {
					scheduleReset();
					showNoVideoDialog();
					return;
				}
			}

			boolean loadAd = false;

            if (notice.mopub_video != null && notice.mopub_video.enable && availableAds.contains("mopubAd")) {
                loadAd = true;
                Logger.debug("init mopub video");
                Ad.loadMopubVideo(this, notice.mopub_video, this);
            } else if (notice.fyber_video != null && notice.fyber_video.enable && availableAds.contains("fyberAd")) {
                loadAd = true;
                Logger.debug("init fyber video");
                Ad.loadFyberVideo(this, notice.fyber_video, this);
            }

			// Show no video dialog if no video provider is appliable
			if (!loadAd) {
				showNoVideoDialog();
			}
		}
	}

	/**
	 * Arms a one-shot RTC_WAKEUP broadcast to ResetVideoReceiver, resetIntervalSeconds from now,
	 * only while video_set_reset_time is 0. The target time is stored in Unix seconds, so later
	 * calls do not push the reset back.
	 */
	private void scheduleReset() {
		Intent intent = new Intent(PassiveVideoActivity.this, ResetVideoReceiver.class);
		intent.putExtra("video_notified", false);
		resetIntent = PendingIntent.getBroadcast(this, 333333, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		// Set a new reset time if not set before
		int resetTime = prefs.getInt("video_set_reset_time", 0);

		if (resetTime == 0) {
			if (alarmManager == null) {
				alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
			}
			alarmManager.cancel(resetIntent);

			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(System.currentTimeMillis());
			cal.add(Calendar.SECOND, resetIntervalSeconds);
			prefs.putInt("video_set_reset_time", (int) (cal.getTimeInMillis() / 1000L));

			resetIntent = PendingIntent.getBroadcast(this, 333333, intent, 0);
			alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), resetIntent);
			Logger.debug("ResetVideo:active:" + cal.getTimeInMillis());
		}
	}

	/**
	 * Arms a separate alarm with video_notified true, resetIntervalSeconds after the latest closed
	 * video. Every call uses the same request code and so one pending intent, and each call moves
	 * that alarm to the newer time.
	 */
	private void scheduleVideoNotify() {
		Intent intent = new Intent(PassiveVideoActivity.this, ResetVideoReceiver.class);
		intent.putExtra("video_notified", true);
		// Its own request code, so this alarm neither replaces the reset alarm nor takes its extras.
		notifyIntent = PendingIntent.getBroadcast(this, 333334, intent, 0);
		if (alarmManager == null) {
			alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		}

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		cal.add(Calendar.SECOND, resetIntervalSeconds);
		alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), notifyIntent);
	}

	/**
	 * The allowance is decremented before the video is shown, so a video closed early still
	 * counts. If Ad is not ready, the retry dialog appears instead.
	 */
	private void showRewardedAd() {
		Logger.debug("Ad.isRewardedVideoAdReady:" + Ad.isRewardedVideoReady());
		// show video when Ad is ready
		if (Ad.isRewardedVideoReady()) {
			if (prefs == null) {
				prefs = new SharedPreferencesUtil(this);
			}
			int watchedLeft = prefs.getInt("viedo_watched_left", notice.video.limit);
			prefs.putInt("viedo_watched_left", watchedLeft - 1);

			Ad.showRewardedVideo(this);
		} else {
			showNoVideoDialog();
		}
	}

	/**
	 * Hides the video container and shows a message that cannot be cancelled; its OK button
	 * finishes the activity. No second dialog is stacked on one that is already showing.
	 */
	private void showNoVideoDialog() {
		if (isFinishing()) {
			return;
		}

		if (container != null) {
			container.setVisibility(View.GONE);
		}
		if (retryDialog != null && (retryDialog.isShowing() || isFinishing())) {
			return;
		}
		retryDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialog)).setCancelable(false).setMessage(R.string.no_video_retry)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.stop_button:
			finish();
			break;
		}
	}

    @Override
    public void onAdReady() {
        Logger.debug("PassiveVideo:onRewardedVideoAdSuccess:" + Ad.isRewardedVideoReady());
        showRewardedAd();
    }

    /**
     * Drops the failed provider. If no video is ready and no provider remains, the retry dialog is
     * shown; otherwise loadVideoAd tries the next provider. Removing a provider that is not in the
     * list has no effect.
     */
    @Override
    public void onAdFailed(String message, String provider) {
        Logger.debug(availableAds.isEmpty() + ":isEmpty:PassiveVideo:onRewardedVideoAdError:" + message);
        Logger.debug("isEmpty:" + availableAds.isEmpty() + ", ad error::" + provider);
        availableAds.remove(provider);

        if (!Ad.isRewardedVideoReady() && availableAds.isEmpty()) {
            showNoVideoDialog();
        } else {
            loadVideoAd();
        }
    }

    /**
     * The Handler is created inside runOnUiThread, so it binds to the main looper whichever thread
     * calls this method.
     */
    @Override
    public void onAdClosed() {
        Logger.debug("PassiveVideo:onRewardedVideoAdReceiveCoin:");
        scheduleVideoNotify();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                handler = new Handler();
                handler.postDelayed(delayRunnable, rewardDelayMs);
            }
        });
    }
}
