package torvito.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.onesignal.NotificationOpenedActivity;
import com.onesignal.OneSignal;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import testing.LocalServer;
import testing.ProfileSession;
import torvito.activity.ProfileActivity;
import torvito.backend.ProfileBackend;
import torvito.backend.model.ProfileResponse;
import torvito.util.SharedPreferencesUtil;

@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private ProfileResponse profile;

	@Before
	public void setUp() {
		profile = ProfileSession.login();
	}

	/** Delivers a push as the OneSignal SDK does and returns the notification it posted. */
	private Notification push(String additionalData) {
		String payload = "{\"title\":\"Cashout\",\"body\":\"Ann cashed out\",\"additionalData\":" + additionalData
				+ ",\"actionButtons\":[{\"id\":\"faq_id\",\"text\":\"FAQ\"}]}";
		Robolectric.buildIntentService(PushNotificationReceiver.class, new Intent().putExtra("json_payload", payload)).create().handleIntent();
		List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		return all.get(all.size() - 1);
	}

	private Intent tap(PendingIntent pending) {
		Robolectric.buildActivity(NotificationOpenedActivity.class, shadowOf(pending).getSavedIntent()).setup();
		return shadowOf(app).getNextStartedActivity();
	}

	/** K1: the push's cashout, promotion, tag, gem link and page callback land where the app reads them. */
	@Test
	public void pushDataLandsWhereTheAppReadsIt() throws Exception {
		List<String> got = new ArrayList<>();
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				got.add(intent.getAction() + ":" + intent.getStringExtra("extendWebViewFragment_js_callback"));
			}
		};
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter("extendWebViewFragment_callback_receiver"));
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter("webview.receiver"));
		String base = LocalServer.start();

		Notification n = push("{\"cashout_image\":\"http://img/{INVITE_CODE}.png\",\"cashout_share\":\"http://share/?ivc={INVITE_CODE}\","
				+ "\"cashout_coins\":\"5,000\",\"cashout_gem\":\"3\",\"cashout_name\":\"Ann\",\"promote_type\":\"invite\","
				+ "\"tag\":\"{\\\"vip\\\":\\\"1\\\"}\",\"bg_link\":\"" + base + "/gem/?op=claim\",\"js_callback\":\"refresh()\"}");
		shadowOf(Looper.getMainLooper()).idle();

		SharedPreferencesUtil prefs = new SharedPreferencesUtil(app);
		String code = profile.profile.invite_code;
		assertEquals("http://img/" + code + ".png", prefs.getString("cashback_image", null));
		assertEquals("http://share/?ivc=" + code, prefs.getString("cashback_url", null));
		assertEquals("5,000", prefs.getString("cashout_coins", null));
		assertEquals("3", prefs.getString("cashout_gem", null));
		assertEquals("Ann", prefs.getString("cashout_name", null));
		assertEquals("invite", prefs.getString("promotion", null));
		JSONObject[] tags = new JSONObject[1];
		OneSignal.getTags(t -> tags[0] = t);
		assertEquals("1", tags[0].optString("vip"));
		new ProfileBackend(app).fetchProfile(null);
		assertEquals("1", ProfileBackend.getProfile().profile.gems);
		assertEquals("[extendWebViewFragment_callback_receiver:refresh(), webview.receiver:null]", got.toString());
		assertEquals("Cashout", n.extras.getString(Notification.EXTRA_TITLE));
		OneSignal.sendTag("vip", "");
	}

	/** K2: tapping the push opens its page and link; a push's FAQ button opens the FAQ page. */
	@Test
	public void openedPushRoutesToItsScreen() {
		Notification n = push("{\"page\":\"gigs\",\"link\":\"http://127.0.0.1/tasks/?ty=0\"}");

		Intent opened = tap(n.contentIntent);
		assertEquals(ProfileActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("gigs", opened.getStringExtra("page"));
		assertEquals("http://127.0.0.1/tasks/?ty=0", opened.getStringExtra("other_url"));
		assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

		Intent faq = tap(push("{\"share\":\"\"}").actions[0].actionIntent);
		assertEquals("faq", faq.getStringExtra("page"));
	}
}
