package torvito.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.support.design.widget.TabLayout;
import android.widget.TextView;

import com.moolocker.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import testing.ProfileSession;
import testing.WebSession;
import torvito.backend.ProfileBackend;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebSession.RestoreShadow.class)
public class ProfileHomeJobsTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws ReflectiveOperationException {
		// The lock screen keeps its prompt timestamp store in a static: drop one left by an earlier test's app.
		java.lang.reflect.Field store = moo.locker.ScreenLockManager.class.getDeclaredField("permissionPrefs");
		store.setAccessible(true);
		store.set(null, null);
		ProfileSession.login();
	}

	/** Closed after each test, so that no answer to their tasks reaches the next one (pendingPage is static). */
	private final java.util.List<ActivityController<ProfileActivity>> opened = new java.util.ArrayList<>();

	@After
	public void tearDown() {
		for (ActivityController<ProfileActivity> c : opened)
			c.pause().stop().destroy();
		ProfileActivity.pendingPage = "";
		ProfileBackend.setProfileExists(false);
	}

	private ProfileActivity open(Intent intent) {
		ActivityController<ProfileActivity> c = Robolectric.buildActivity(ProfileActivity.class, intent).setup();
		opened.add(c);
		return c.get();
	}

	private static boolean loaded(ProfileActivity a) {
		TextView points = a.findViewById(R.id.profile_point);
		return points != null && "100".equals(points.getText().toString());
	}

	/** C1: the home screen shows the member's balance from the server and the main-flavor tabs. */
	@Test
	public void openHomeShowsBalanceAndTabs() {
		ProfileActivity a = open(new Intent(app, ProfileActivity.class));
		ProfileSession.await(() -> loaded(a));
		TabLayout tabs = a.findViewById(R.id.tab_layout);
		assertTrue(tabs.getTabCount() >= 4);
	}

	/** C1 branch: without a logged-in member the home screen sends the user to the login screen. */
	@Test
	public void loggedOutOpensLogin() {
		ProfileBackend.setProfileExists(false);
		open(new Intent(app, ProfileActivity.class));
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
	}

	/** C3: a deep link to a gigs task opens the gigs screen with that task's link. */
	@Test
	public void deepLinkToGigsOpensGigsScreen() {
		Intent intent = new Intent(app, ProfileActivity.class).putExtra("page", "gigs").putExtra("other_url", "http://x/tasks/7");
		open(intent);
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(GigsActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("http://x/tasks/7", next.getStringExtra("filter_link"));
	}

	/** C3 branch: a page alone is applied after the profile loads (here: faq opens the help page). */
	@Test
	public void pendingPageOpensAfterProfileLoad() {
		ProfileActivity a = open(new Intent(app, ProfileActivity.class).putExtra("page", "faq"));
		ProfileSession.await(() -> loaded(a));
		assertNotNull(ProfileSession.started(i -> "faq.page".equals(i.getStringExtra("webview.type.page"))));
	}

	/** C3 + E3: the usage-access intent opens the usage settings, then the History tab once the profile loads. */
	@Test
	public void usageAccessIntentLandsOnHistory() {
		ProfileActivity a = open(new Intent(app, ProfileActivity.class).putExtra("app.usage.permission", true));
		assertEquals("android.settings.USAGE_ACCESS_SETTINGS", shadowOf(app).getNextStartedActivity().getAction());
		ProfileSession.await(() -> loaded(a));
		TabLayout tabs = a.findViewById(R.id.tab_layout);
		ProfileSession.await(() -> app.getString(R.string.history).equals(tabs.getTabAt(tabs.getSelectedTabPosition()).getText()));
	}

	/** C3: the auto video page opens once; the home screen re-created (e.g. on rotation) doesn't open it again. */
	@Test
	public void autoVideoPageOpensOnceAcrossRecreation() {
		ActivityController<ProfileActivity> c = Robolectric.buildActivity(ProfileActivity.class, new Intent(app, ProfileActivity.class).putExtra("auto_video_page", true)).setup();
		opened.add(c);
		java.util.function.Predicate<Intent> video = i -> i.getComponent() != null && YoutubeActivity.class.getName().equals(i.getComponent().getClassName());
		assertNotNull(ProfileSession.started(video));
		c.recreate();
		assertNull(ProfileSession.started(video));
	}

	/** C13: the help shortcut opens the support chat (Facebook page when Intercom is off). */
	@Test
	public void helpShortcutOpensSupport() {
		open(new Intent(app, ProfileActivity.class).putExtra("shortcut_help", true));
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, next.getAction());
		assertTrue(next.getDataString().contains("facebook"));
	}

	/** C15: the package extra launches that installed app. */
	@Test
	public void packageExtraLaunchesInstalledApp() {
		String pkg = "com.example.puzzle";
		ActivityInfo info = new ActivityInfo();
		info.packageName = pkg;
		info.name = pkg + ".Main";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		ResolveInfo resolve = new ResolveInfo();
		resolve.activityInfo = info;
		PackageInfo pi = new PackageInfo();
		pi.packageName = pkg;
		pi.applicationInfo = info.applicationInfo;
		shadowOf(app.getPackageManager()).installPackage(pi);
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg), resolve);
		open(new Intent(app, ProfileActivity.class).putExtra("package", pkg));
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(new ComponentName(pkg, pkg + ".Main"), next.getComponent());
	}

	/** C20: Back with the lock screen still lacking its permission asks for it instead of leaving. */
	@Test
	public void backAsksForLockScreenPermission() {
		ProfileActivity a = open(new Intent(app, ProfileActivity.class));
		ProfileSession.await(() -> loaded(a));
		android.app.Dialog before = ShadowDialog.getLatestDialog();
		a.onBackPressed();
		assertFalse(a.isFinishing());
		assertTrue(ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
	}

	/** C20 branch: with the lock-screen prompt shown recently, Back on a later visit offers the invite promotion. */
	@Test
	public void backShowsPromotionWhenPromptNotDue() {
		ProfileActivity first = open(new Intent(app, ProfileActivity.class));
		ProfileSession.await(() -> loaded(first));
		first.onBackPressed();
		ProfileActivity later = open(new Intent(app, ProfileActivity.class));
		ProfileSession.await(() -> loaded(later));
		later.onBackPressed();
		Intent promo = ProfileSession.started(i -> "promotion_page".equals(i.getStringExtra("webview.type.page")));
		assertEquals("invite", promo.getStringExtra("promotion_type"));
	}
}
