package torvito.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.moolocker.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.TimeUnit;

import testing.ProfileSession;
import torvito.backend.NoticeBackend;
import torvito.common.Ad;
import torvito.dialog.PlayDialog;
import torvito.receiver.DailyGemReceiver;
import torvito.receiver.ResetVideoReceiver;
import torvito.receiver.TimeChangedReceiver;
import torvito.util.SharedPreferencesUtil;

@RunWith(RobolectricTestRunner.class)
public class VideoJobsTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private JsonObject notice;

	@Before
	public void setUp() {
		testing.LocalServer.start();
		notice = ProfileSession.serverData().getAsJsonObject("notice");
		notice.add("mopub_video", new JsonParser().parse("{\"enable\":true,\"limit\":5,\"per_gem\":1,\"coin_estimate\":10}"));
		ProfileSession.login();
		new NoticeBackend().fetchNotice();
	}

	@After
	public void tearDown() {
		notice.remove("mopub_video");
	}

	private SharedPreferencesUtil prefs() {
		return new SharedPreferencesUtil(app);
	}

	/** The saved intent of the scheduled alarm whose video_notified extra is notified (null if none). */
	private Intent alarm(boolean notified) {
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			if (intent.getBooleanExtra("video_notified", false) == notified)
				return intent;
		}
		return null;
	}

	private Intent resetAlarm() {
		Intent reset = alarm(false);
		assertNotNull(reset);
		return reset;
	}

	private Notification lastNotification() {
		java.util.List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		return all.get(all.size() - 1);
	}

	/** J1: each shown video counts down the day's limit; at the limit the 24 h reset alarm is armed. */
	@Test
	public void shownVideosCountDownTheLimitAndArmTheReset() {
		prefs().putInt("viedo_watched_left", 2);

		Robolectric.buildActivity(PassiveVideoActivity.class).setup();
		ProfileSession.await(() -> ShadowDialog.getLatestDialog() != null);

		assertEquals(0, prefs().getInt("viedo_watched_left", -1));
		long resetAt = prefs().getInt("video_set_reset_time", 0);
		assertTrue(Math.abs(resetAt - System.currentTimeMillis() / 1000 - 86400) < 60);
		Intent reset = resetAlarm();
		assertEquals(ResetVideoReceiver.class.getName(), reset.getComponent().getClassName());
		assertFalse(reset.getBooleanExtra("video_notified", true));
	}

	/** J1 branch: a video that closes once the reset alarm is armed adds its reminder and keeps the reset alarm. */
	@Test
	public void videoClosedAtTheLimitKeepsTheResetAlarm() {
		prefs().putInt("viedo_watched_left", 0);

		Robolectric.buildActivity(PassiveVideoActivity.class).setup().get().onAdClosed();

		assertEquals(ResetVideoReceiver.class.getName(), resetAlarm().getComponent().getClassName());
		assertNotNull(alarm(true));
	}

	/** J2: the due reset alarm restores the limit, clears the reset time and notifies; the tap opens the video page. */
	@Test
	public void resetAlarmRestoresTheLimitAndNotifies() {
		prefs().putInt("viedo_watched_left", 0);
		prefs().putInt("video_set_reset_time", (int) (System.currentTimeMillis() / 1000) - 1);

		new ResetVideoReceiver().onReceive(app, new Intent(app, ResetVideoReceiver.class).putExtra("video_notified", false));
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);

		assertEquals(40, prefs().getInt("viedo_watched_left", -1));
		assertEquals(0, prefs().getInt("video_set_reset_time", 0));
		Intent open = shadowOf(lastNotification().contentIntent).getSavedIntent();
		assertEquals(ProfileActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("video", open.getStringExtra("page"));
	}

	/** J2 related: a clock change re-arms a scheduled reset 24 h from the new time. */
	@Test
	public void timeChangeRearmsTheReset() {
		prefs().putInt("video_set_reset_time", 1);

		new TimeChangedReceiver().onReceive(app, new Intent(Intent.ACTION_TIME_CHANGED));

		assertTrue(prefs().getInt("video_set_reset_time", 0) > System.currentTimeMillis() / 1000 + 86000);
		assertEquals(ResetVideoReceiver.class.getName(), resetAlarm().getComponent().getClassName());
	}

	/** J3: the daily gem alarm notifies; the tap opens the offer page. */
	@Test
	public void dailyGemAlarmNotifies() {
		new DailyGemReceiver().onReceive(app, new Intent(app, DailyGemReceiver.class));

		Intent open = shadowOf(lastNotification().contentIntent).getSavedIntent();
		assertEquals("offer", open.getStringExtra("page"));
	}

	/** J2, J3: each notification keeps its own page; a later one does not take over the earlier one's tap. */
	@Test
	public void eachNotificationKeepsItsOwnPage() throws InterruptedException {
		new DailyGemReceiver().onReceive(app, new Intent(app, DailyGemReceiver.class));
		Thread.sleep(1000); // the next notification gets the next second as its id
		new ResetVideoReceiver().onReceive(app, new Intent(app, ResetVideoReceiver.class).putExtra("video_notified", true));
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);

		java.util.Set<String> pages = new java.util.HashSet<>();
		for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
			pages.add(shadowOf(n.contentIntent).getSavedIntent().getStringExtra("page"));
		assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("offer", "video")), pages);
	}

	/** J4: with a video ready, the play dialog's watch button opens the rewarded videos. */
	@Test
	public void playDialogWatchOpensRewardedVideos() {
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		Ad.loadMopubVideo(host, NoticeBackend.getCachedNotice().mopub_video, null);
		ProfileSession.await(Ad::isRewardedVideoReady);

		PlayDialog.newInstance(null).show(host.getSupportFragmentManager(), "play_dialog");
		shadowOf(Looper.getMainLooper()).idle();
		host.getSupportFragmentManager().findFragmentByTag("play_dialog").getView().findViewById(R.id.get_button).performClick();

		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(PassiveVideoActivity.class.getName(), started.getComponent().getClassName());
	}

	/** J4: after the host pauses and resumes (a window partly over it), the play dialog's close button still closes it. */
	@Test
	public void playDialogClosesAfterHostPauseAndResume() {
		ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
		PlayDialog.newInstance(null).show(host.get().getSupportFragmentManager(), "play_dialog");
		shadowOf(Looper.getMainLooper()).idle();
		host.pause().resume();
		host.get().getSupportFragmentManager().findFragmentByTag("play_dialog").getView().findViewById(R.id.close).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(host.get().getSupportFragmentManager().findFragmentByTag("play_dialog"));
	}
}
