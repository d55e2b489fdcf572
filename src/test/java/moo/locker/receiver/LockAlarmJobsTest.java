package moo.locker.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import moo.locker.activity.LockScreenActivity;
import moo.locker.backend.LockscreenManager;
import moo.locker.backend.SearchBackend;
import moo.locker.backend.model.Search;
import moo.locker.core.AppConfig;
import moo.locker.database.AppEntity;
import moo.locker.database.LockscreenItem;
import moo.locker.database.LockscreenTableDao;
import moo.locker.service.LockscreenService;
import testing.LockscreenSupport;

/** What the system delivers to the lock screen: screen off, calls, the daily and weekly alarms. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LockscreenSupport.NoWallpaper.class)
public class LockAlarmJobsTest {
	private Application app;

	@Before
	public void setUp() {
		app = LockscreenSupport.setUp();
		LockscreenSupport.grantPermissions(app);
	}

	private LockscreenTableDao items() {
		return AppConfig.getDaoSession().getLockscreenTableDao();
	}

	private void addItem(String pkg, int priority, boolean display) {
		items().insert(new LockscreenItem(null, pkg, display, true, priority));
	}

	private LockscreenItem item(String pkg) {
		items().detachAll();
		return items().queryBuilder().where(LockscreenTableDao.Properties.PackageName.eq(pkg)).unique();
	}

	/** Screen off with the lock screen service running; returns the lock screen it opened, or null. */
	private Intent screenOff() {
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void screenOffShowsTheLockScreen() {
		new LockscreenManager(app).upsertItem(0, app);
		Robolectric.buildService(LockscreenService.class).create();

		Intent started = screenOff();

		assertEquals(LockScreenActivity.class.getName(), started.getComponent().getClassName());
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void siblingAppsTakeTurnsShowingTheLockScreen() {
		addItem(app.getPackageName(), 1, false);
		addItem("com.moo.fame", 0, false);
		Robolectric.buildService(LockscreenService.class).create();

		Intent started = screenOff();
		assertTrue(item(app.getPackageName()).getDisplay());
		ActivityController<LockScreenActivity> lock = Robolectric.buildActivity(LockScreenActivity.class, started).setup();
		LockscreenSupport.pager(lock.get()).setCurrentItem(2);
		lock.pause().stop().destroy();

		assertTrue(item("com.moo.fame").getDisplay());
		assertNull(screenOff());
	}

	@Test
	public void incomingCallClosesTheLockScreen() {
		LockScreenActivity lock = Robolectric.buildActivity(LockScreenActivity.class).setup().get();

		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(lock.isFinishing());
		assertNull(LockscreenSupport.overlay(lock));
	}

	@Test
	public void weeklyAlarmLoadsTheSearchCatalogue() throws Exception {
		SearchBackend searches = new SearchBackend(app);
		assertEquals(0, searches.getSearchCount());

		app.sendBroadcast(new Intent("searchdb.receiver").setClass(app, SearchDBReceiver.class));

		assertTrue(LockscreenSupport.waitFor(() -> searches.getSearchCount() == 3));
	}

	@Test
	public void aSearchEntryWithoutTitleIsSkippedAndTheRestSaved() {
		SearchBackend searches = new SearchBackend(app);
		Search[] list = searches.loadSearches();
		list[1].title = null;

		searches.saveSearches(list);

		assertEquals(2, searches.getSearchCount());
	}

	@Test
	public void dailyAlarmListsInstalledAppsAndDropsUninstalledSiblings() throws Exception {
		addItem(app.getPackageName(), 0, false);
		addItem("com.moo.gone", 1, true);

		app.sendBroadcast(new Intent(app, InstalledDeviceReceiver.class));

		assertTrue(LockscreenSupport.waitFor(() -> AppConfig.getDaoSession().getAppTableDao().count() > 0));
		AppEntity listed = AppConfig.getDaoSession().getAppTableDao().loadAll().get(0);
		assertEquals(app.getPackageName(), listed.getPackageId());
		assertEquals("Moo Locker", listed.getName());
		assertFalse(item("com.moo.gone").getActive());
		assertTrue(item(app.getPackageName()).getDisplay());
	}
}
