package moo.locker.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.hardware.fingerprint.FingerprintManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

import common.R;
import moo.locker.activity.LockScreenActivity;
import moo.locker.backend.AdBackend;
import moo.locker.backend.SharedBackend;
import moo.locker.backend.model.NoticeResponse;
import moo.locker.backend.model.AdsResponse;
import moo.locker.util.AppResources;
import testing.LockscreenSupport;
import testing.ProfileSession;
import torvito.backend.ProfileBackend;

/** The lock screen page (LockscreenView) and the unlock page (SecurityView) inside LockScreenActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LockscreenSupport.NoWallpaper.class)
public class LockscreenViewJobsTest {
	private Application app;
	private ActivityController<LockScreenActivity> controller;

	@Before
	public void setUp() {
		app = LockscreenSupport.setUp();
		LockscreenSupport.grantPermissions(app);
	}

	private LockScreenActivity open() {
		controller = Robolectric.buildActivity(LockScreenActivity.class).setup();
		return controller.get();
	}

	/** A finger swipe from the lock screen page to the unlock page, as the ViewPager reports it. */
	private static void swipe(LockScreenActivity a) {
		a.onPageScrollStateChanged(ViewPager.SCROLL_STATE_DRAGGING);
		a.onPageScrollStateChanged(ViewPager.SCROLL_STATE_SETTLING);
		LockscreenSupport.pager(a).setCurrentItem(2);
	}

	private static void press(View root, int... keys) {
		for (int k : keys)
			root.findViewById(k).performClick();
	}

	/** The apps of all the server's offers are on the launcher, so it has no offer to show. */
	private void installEveryOffer() {
		for (String pkg : new String[]{"com.example.puzzle", "com.example.runner", "com.example.notes"}) {
			ResolveInfo ri = new ResolveInfo();
			ri.activityInfo = new ActivityInfo();
			ri.activityInfo.name = pkg + ".Main";
			ri.activityInfo.packageName = pkg;
			ri.activityInfo.applicationInfo = new ApplicationInfo();
			ri.activityInfo.applicationInfo.packageName = pkg;
			shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN, null), ri);
		}
	}

	@Test
	public void swipeUnlocks() throws Exception {
		LockScreenActivity a = open();
		assertNotNull(LockscreenSupport.overlay(a));

		LockscreenSupport.pager(a).setCurrentItem(2);

		assertTrue(a.isFinishing());
		assertNull(LockscreenSupport.overlay(a));
	}

	@Test
	public void pinUnlocksOnlyWithTheRightPin() throws Exception {
		new SharedBackend(app).createSettings(false, true, true, 1, "1234");
		LockScreenActivity a = open();
		LockscreenSupport.pager(a).setCurrentItem(2);
		View root = LockscreenSupport.overlay(a);
		assertFalse(a.isFinishing());

		press(root, R.id.pin_code_button_1, R.id.pin_code_button_9, R.id.pin_code_button_9, R.id.pin_code_button_9);
		assertEquals(AppResources.getString(R.string.pin_code_incorrect), ((TextView) root.findViewById(R.id.pin_tutorial)).getText().toString());
		assertFalse(a.isFinishing());

		press(root, R.id.pin_code_button_1, R.id.pin_code_button_2, R.id.pin_code_button_3, R.id.pin_code_button_4);
		assertTrue(a.isFinishing());
	}

	@Test
	public void fingerprintUnlocks() throws Exception {
		new SharedBackend(app).createSettings(false, true, true, 1, "1234");
		ShadowFingerprintManager fingerprints = Shadow.extract(app.getSystemService(FingerprintManager.class));
		fingerprints.setIsHardwareDetected(true);
		fingerprints.setDefaultFingerprints(1);
		LockScreenActivity a = open();
		LockscreenSupport.pager(a).setCurrentItem(2);
		assertFalse(a.isFinishing());

		fingerprints.authenticationSucceeds();

		assertTrue(a.isFinishing());
	}

	@Test
	public void swipeOpensTheOfferInTheRewardsApp() throws Exception {
		LockscreenSupport.seedNotice(app.getPackageName());
		LockScreenActivity a = open();
		assertTrue(LockscreenSupport.waitFor(() -> LockscreenView.trackingLink != null));
		assertEquals("Puzzle Quest", ((TextView) LockscreenSupport.overlay(a).findViewById(R.id.title)).getText().toString());

		swipe(a);

		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals("torvito.activity.ProfileActivity", started.getComponent().getClassName());
		assertTrue(started.getStringExtra("lockscreen_url").contains("aid=a101"));
		assertTrue(started.getStringExtra("lockscreen_ad").contains("a101"));
		assertTrue(a.isFinishing());
	}

	@Test
	public void swipeWithoutRewardsAppOffersToGetIt() throws Exception {
		LockscreenSupport.seedNotice();
		LockScreenActivity a = open();
		assertTrue(LockscreenSupport.waitFor(() -> LockscreenView.trackingLink != null));

		swipe(a);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertFalse(a.isFinishing());
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
		controller.destroy();

		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("http://app.example", started.getDataString());
	}

	@Test
	public void withEveryOfferInstalledSwipeOpensTheFeaturedVideoGig() throws Exception {
		installEveryOffer();
		LockScreenActivity a = open();
		assertTrue(LockscreenSupport.waitFor(() -> LockscreenView.featuredOpensVideo));
		assertNull(LockscreenView.trackingLink);
		assertEquals("Featured video", ((TextView) LockscreenSupport.overlay(a).findViewById(R.id.title)).getText().toString());

		swipe(a);

		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals("torvito.activity.ProfileActivity", started.getComponent().getClassName());
		assertTrue(started.getBooleanExtra("auto_video_page", false));
	}

	@Test
	public void skippedOfferIsReportedAndNotOfferedAgain() throws Exception {
		LockScreenActivity a = open();
		assertTrue(LockscreenSupport.waitFor(() -> LockscreenView.trackingLink != null));
		View card = LockscreenSupport.overlay(a).findViewById(R.id.offer_ad_container);
		assertEquals(View.VISIBLE, card.getVisibility());

		LockscreenSupport.overlay(a).findViewById(R.id.close).performClick();

		assertEquals(View.GONE, card.getVisibility());
		assertNull(LockscreenView.trackingLink);
		assertTrue(LockscreenSupport.waitFor(() -> !"a101".equals(((AdsResponse) new AdBackend(app).getAds().getData()).ads[0].ad_id)));
	}

	@Test
	public void showsClockAndWeatherOfTheLastLocation() throws Exception {
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(51.5);
		here.setLongitude(-0.1);
		shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		LockScreenActivity a = open();
		View root = LockscreenSupport.overlay(a);
		TextView temperature = (TextView) root.findViewById(R.id.weather_temperature);

		assertTrue(LockscreenSupport.waitFor(() -> "12\u00b0".contentEquals(temperature.getText())));
		assertEquals("7", ((TextView) root.findViewById(R.id.weather_icon)).getText().toString());
		assertTrue(android.preference.PreferenceManager.getDefaultSharedPreferences(app).getString("weather_response", "").contains("London"));
		CustomDigitalClock clock = LockscreenSupport.find(root, CustomDigitalClock.class);
		assertTrue(clock.getText().toString().matches(".*\\d\\d.*"));
	}

	@Test
	public void forcedUpgradeIsPromptedAndOpensOnceUnlocked() throws Exception {
		LockscreenSupport.seedForcedUpgrade();
		LockScreenActivity a = open();

		AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(prompt.isShowing());
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
		controller.destroy();

		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("http://app.example/upgrade/", started.getDataString());
	}

	private long coins() {
		new ProfileBackend(app).fetchProfile(null);
		return Long.parseLong(ProfileBackend.getProfile().profile.coin.replace(",", ""));
	}

	/** With no offer to show and the notice's fb on, the card is a Facebook native ad; a swipe credits it up to the daily limit. */
	@Test
	public void swipeOnTheFacebookAdCreditsItsCoinsUpToTheDailyLimit() throws Exception {
		ProfileSession.login();
		long coins = coins();
		NoticeResponse notice = LockscreenSupport.seedNotice();
		notice.fb.limit = 1;
		LockscreenSupport.saveNotice(notice);
		installEveryOffer();
		LockScreenActivity a = open();
		assertTrue(LockscreenSupport.waitFor(() -> LockscreenView.adShown));
		View root = LockscreenSupport.overlay(a);
		assertEquals(View.VISIBLE, root.findViewById(R.id.offer_ad_container).getVisibility());
		assertEquals(LockscreenView.fbAdTitle, ((TextView) root.findViewById(R.id.title)).getText().toString());
		assertEquals("5", ((TextView) root.findViewById(R.id.coin)).getText().toString());

		swipe(a);
		assertTrue(a.isFinishing());
		assertTrue(LockscreenSupport.waitFor(() -> coins() == coins + 5));
		controller.destroy();

		a = open();
		assertTrue(LockscreenSupport.waitFor(() -> LockscreenView.adShown));
		swipe(a);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
		assertTrue(LockscreenSupport.waitFor(LockscreenSupport::backgroundIdle));
		assertEquals(coins + 5, coins());
		assertEquals(1, android.preference.PreferenceManager.getDefaultSharedPreferences(app).getInt("fb_click_limit", 0));
	}
}
