package torvito.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.moolocker.R;
import com.torvito.TorvitoAdTrackingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

import testing.LocalServer;
import testing.ProfileSession;
import testing.WebSession;
import torvito.activity.LoginActivity;
import torvito.activity.ProfileActivity;
import torvito.activity.SettingsActivity;
import torvito.backend.LoginBackend;
import torvito.backend.ProfileBackend;
import torvito.common.Ad;
import torvito.database.ProfileTable;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebSession.RestoreShadow.class)
public class ProfileFragmentJobsTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final JsonObject notice = ProfileSession.serverData().getAsJsonObject("notice");
	private final JsonObject settings = ProfileSession.serverData().getAsJsonObject("settings");
	private JsonObject savedNotice, savedSettings;

	@Before
	public void setUp() {
		savedNotice = notice.deepCopy();
		savedSettings = settings.deepCopy();
		ProfileSession.login();
	}

	@After
	public void tearDown() {
		for (String k : savedNotice.keySet())
			notice.add(k, savedNotice.get(k));
		for (String k : notice.deepCopy().keySet())
			if (!savedNotice.has(k))
				notice.remove(k);
		for (String k : savedSettings.keySet())
			settings.add(k, savedSettings.get(k));
		ProfileBackend.setProfileExists(false);
	}

	private ProfileActivity home() {
		return ProfileSession.openHome(new Intent(app, ProfileActivity.class));
	}

	private static ProfileActivity start() {
		return Robolectric.buildActivity(ProfileActivity.class, new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class)).setup().get();
	}

	private android.content.SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	/** C2: a force_refresh broadcast fetches the profile again and stores it. */
	@Test
	public void forceRefreshFetchesProfileAgain() {
		home();
		ProfileTable.deleteAll(ProfileTable.class);
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("force_refresh"));
		ProfileSession.await(() -> ProfileTable.findById(ProfileTable.class, 1L) != null);
	}

	private static android.view.View find(android.view.View v, String text) {
		if (v instanceof TextView && text.equalsIgnoreCase(((TextView) v).getText().toString()))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				android.view.View f = find(((ViewGroup) v).getChildAt(i), text);
				if (f != null)
					return f;
			}
		return null;
	}

	/** C2: when the notice can't be had, the snackbar's retry fetches it again and the balance then loads. */
	@Test
	public void retryAfterFailedNoticeLoadsProfile() {
		JsonObject data = ProfileSession.serverData();
		String retry = app.getString(common.R.string.retry);
		ProfileActivity a;
		data.remove("notice");
		try {
			a = start();
			ProfileSession.await(() -> find(a.getWindow().getDecorView(), retry) != null);
		} finally {
			data.add("notice", notice);
		}
		find(a.getWindow().getDecorView(), retry).performClick();
		ProfileSession.await(() -> "100".equals(((TextView) a.findViewById(R.id.profile_point)).getText().toString()));
	}

	/** C3: an invite page asked for (a notification's profile.invite) before the notice has loaded the tabs opens the home. */
	@Test
	public void invitePageAskedBeforeTheTabsOpensTheHome() {
		try {
			ProfileSession.openHome(new Intent(app, ProfileActivity.class).putExtra("profile.invite", true));
		} finally {
			ProfileActivity.inviteRequested = false;
		}
	}

	/** C6: when the server logout fails, the home keeps working: the next resume fetches the notice again. */
	@Test
	public void failedLogoutLeavesTheHomeWorking() {
		org.robolectric.android.controller.ActivityController<ProfileActivity> c = Robolectric.buildActivity(ProfileActivity.class).setup();
		ProfileSession.await(() -> "100".equals(((TextView) c.get().findViewById(R.id.profile_point)).getText().toString()));
		android.net.ConnectivityManager cm = (android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("setting_activit_logout"));
		ProfileSession.await(() -> WebSession.showsText(c.get(), app.getString(R.string.logout_error)));
		shadowOf(cm).setActiveNetworkInfo(online);
		prefs().edit().remove("update_response").apply();
		c.pause().resume();
		ProfileSession.await(() -> prefs().contains("update_response"));
		c.pause().stop().destroy();
	}

	/** C4: the help icon in the toolbar opens the FAQ page. */
	@Test
	public void helpIconOpensFaq() {
		ProfileActivity a = home();
		shadowOf(a).clickMenuItem(android.R.id.home);
		assertNotNull(ProfileSession.started(i -> "faq.page".equals(i.getStringExtra("webview.type.page"))));
	}

	/** C5: the settings menu item opens the settings screen. */
	@Test
	public void settingsMenuOpensSettings() {
		ProfileActivity a = home();
		shadowOf(a).clickMenuItem(R.id.menu_profile_settings);
		assertNotNull(ProfileSession.started(i -> i.getComponent() != null && SettingsActivity.class.getName().equals(i.getComponent().getClassName())));
	}

	/** C7: the coin icon's click handler opens the debug switches; a switch writes its Config flag at once. */
	@Test
	public void debugSwitchWritesConfig() {
		ProfileActivity a = home();
		ProfileFragment fragment = (ProfileFragment) a.getSupportFragmentManager().findFragmentByTag("profile_tag");
		boolean before = torvito.core.Config.isVideoEnabled;
		fragment.onClick(a.findViewById(R.id.coin));
		shadowOf(Looper.getMainLooper()).idle();
		Dialog debug = ((DialogFragment) fragment.getChildFragmentManager().findFragmentByTag("debug")).getDialog();
		try {
			((CompoundButton) debug.findViewById(R.id.video_switch)).toggle();
			assertEquals(!before, torvito.core.Config.isVideoEnabled);
		} finally {
			torvito.core.Config.isVideoEnabled = before;
		}
	}

	/** C8: a package the notice lists for removal is installed: the user is asked to uninstall it. */
	@Test
	public void listedPackageAsksForUninstall() {
		PackageInfo old = new PackageInfo();
		old.packageName = "com.example.oldapp";
		shadowOf(app.getPackageManager()).installPackage(old);
		JsonArray uninstall = new JsonArray();
		uninstall.add("com.example.oldapp");
		notice.add("uninstall", uninstall);
		start();
		ProfileSession.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent delete = ProfileSession.started(i -> Intent.ACTION_DELETE.equals(i.getAction()));
		assertEquals("package:com.example.oldapp", delete.getDataString());
	}

	/** C8 branch: a shutdown notice blocks the home screen after the profile loads; OK closes the app. */
	@Test
	public void shutdownNoticeClosesApp() {
		notice.addProperty("shutdown", true);
		ProfileActivity a = start();
		ProfileSession.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
	}

	/** C8 branch: on an emulator a notice without allow_emulator closes the app at OK. */
	@Test
	public void emulatorIsTurnedAway() {
		ShadowBuild.setFingerprint("generic/sdk/generic");
		notice.addProperty("allow_emulator", false);
		ProfileActivity a = start();
		ProfileSession.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
	}

	/** C10 + C14: a stored cashout proof is shown once after the profile loads; confirming opens the share sheet. */
	@Test
	public void cashoutProofIsShownThenShared() {
		prefs().edit().putString("cashback_image", LocalServer.start() + "/img/proof.png").putString("cashback_url", "http://x/proof").apply();
		ProfileActivity a = home();
		ProfileSession.await(() -> a.getSupportFragmentManager().findFragmentByTag("cashout_proof_dialog") != null);
		Dialog dialog = ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("cashout_proof_dialog")).getDialog();
		dialog.findViewById(R.id.positive_button).performClick();
		Intent share = ProfileSession.started(i -> Intent.ACTION_CHOOSER.equals(i.getAction()));
		assertTrue(((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains("http://x/proof"));
		assertEquals(null, prefs().getString("cashback_image", null));
	}

	/** C11: a purchase awaiting verification (under the page's own key, not the SKU) is checked with the server: a junk one is kept for the next try, a signed one verified and its keys dropped. */
	@Test
	public void pendingPurchaseIsVerified() {
		String purchase = "{\"orderId\":\"GPA.2\",\"productId\":\"coins_100\"}";
		String pay = LocalServer.start() + "/rewards/cashout/?op=pay&pmt=googleplay&view=json&pck=shop_item_9&data=" + purchase + "&sign=";
		prefs().edit().putString("iap_pid", "shop_item_9").putString("shop_item_9", pay + "junk").apply();
		org.robolectric.android.controller.ActivityController<ProfileActivity> c = Robolectric.buildActivity(ProfileActivity.class).setup();
		ProfileSession.await(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof android.app.ProgressDialog)
				&& ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof android.app.ProgressDialog && d.isShowing()));
		assertTrue(prefs().contains("shop_item_9"));

		prefs().edit().putString("shop_item_9", pay + com.a.a.a.Purchase.sign(purchase)).apply();
		c.pause().resume();
		ProfileSession.await(() -> !prefs().contains("iap_pid") && !prefs().contains("shop_item_9"));
		c.pause().stop().destroy(); // its notice task is still out: no answer may reach the next test
	}

	/** C12: with Intercom on, the member is registered there once and the flag stored. */
	@Test
	public void intercomIdentityIsSynced() {
		settings.addProperty("intercom", 1);
		ProfileBackend.getProfile();
		home();
		ProfileSession.await(() -> prefs().getBoolean("INTERCOM_REGISTERED", false));
		String uid = ProfileBackend.getUid();
		assertTrue(ShadowLog.getLogsForTag("Intercom").stream().anyMatch(l -> l.msg.equals("registerIdentifiedUser " + uid)));
	}

	/** C17: a profile reply without success (the server ended the session) logs the member out after 5 s. */
	@Test
	public void invalidProfileLogsOut() {
		new LoginBackend().logout();
		start();
		ProfileSession.await(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			return !ProfileBackend.isProfileExists();
		});
		assertNotNull(ProfileSession.started(i -> i.getComponent() != null && LoginActivity.class.getName().equals(i.getComponent().getClassName())));
	}

	/** C18: with MoPub video on in the notice, a rewarded video is preloaded after the profile loads. */
	@Test
	public void rewardedVideoIsWarmedUp() {
		notice.add("mopub_video", new JsonParser().parse("{\"enable\":true,\"limit\":5,\"per_gem\":1,\"coin_estimate\":10}"));
		clearLoadedVideos();
		try {
			home();
			ProfileSession.await(Ad::isRewardedVideoReady);
		} finally {
			clearLoadedVideos();
		}
	}

	private static void clearLoadedVideos() {
		try {
			java.lang.reflect.Field loaded = com.mopub.mobileads.MoPubRewardedVideos.class.getDeclaredField("loaded");
			loaded.setAccessible(true);
			((java.util.Set<?>) loaded.get(null)).clear();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** C19: a member the server marks for referral tracking gets one tracking ping, then it is switched off. */
	@Test
	public void referralTrackingIsSentOnce() {
		settings.addProperty("referral_sdk", 1);
		home();
		ProfileSession.await(() -> prefs().getInt("enable_referral", -1) == 0);
		Intent ping;
		while (!TorvitoAdTrackingService.class.getName().equals((ping = shadowOf(app).getNextStartedService()).getComponent().getClassName()))
			;
		assertTrue(ping.getStringExtra("moolocker_data").contains("em=member@example.com"));
		assertFalse(ping.getStringExtra("moolocker_data").isEmpty());
	}
}
