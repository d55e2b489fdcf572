package moo.locker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.TextView;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import com.moolocker.R;
import moo.locker.backend.NoticeBackend;
import moo.locker.backend.SearchBackend;
import moo.locker.backend.SharedBackend;
import moo.locker.backend.model.NoticeResponse;
import moo.locker.activity.PermissionActivity;
import moo.locker.core.AppConfig;
import moo.locker.database.LockscreenTableDao;
import moo.locker.receiver.InstalledDeviceReceiver;
import moo.locker.service.LockscreenService;
import moo.locker.util.AppResources;
import moo.locker.util.AppUtils;
import moo.locker.util.PrefsStore;
import testing.LockscreenSupport;
import testing.ProfileSession;
import testing.WebSession;
import torvito.activity.ProfileActivity;
import torvito.activity.SettingsActivity;
import torvito.util.SharedPreferencesUtil;

/** Switching the lock screen on and off, its permissions and its lock type (ScreenLockManager). */
@RunWith(RobolectricTestRunner.class)
public class LockScreenJobsTest {
	private Application app;

	@Before
	public void setUp() {
		app = LockscreenSupport.setUp();
	}

	private Intent startedService() {
		Intent next;
		while ((next = shadowOf(app).getNextStartedService()) != null && !next.getComponent().getClassName().equals(LockscreenService.class.getName()))
			;
		return next;
	}

	private SettingsActivity settings() {
		return Robolectric.buildActivity(SettingsActivity.class).setup().get();
	}

	private static void press(View root, int... keys) {
		for (int k : keys)
			root.findViewById(k).performClick();
	}

	private void choose(int lockType) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getListView().setItemChecked(lockType, true);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private View pinPad(SettingsActivity a) {
		return ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("pin_dialog")).getDialog().getWindow().getDecorView();
	}

	@Test
	@Config(shadows = WebSession.RestoreShadow.class)
	public void profileLoadStartsTheEnabledLockScreen() throws Exception {
		LockscreenSupport.grantPermissions(app);
		ProfileSession.login();
		new SharedPreferencesUtil(app).putBoolean("setting_enable_lockscreen", true);

		ProfileSession.openHome(new Intent(app, ProfileActivity.class));

		assertNotNull(startedService());
		assertTrue(new PrefsStore(app).getBoolean("is_lockscren_running", false));
		assertEquals(1, AppConfig.getDaoSession().getLockscreenTableDao().queryBuilder()
				.where(LockscreenTableDao.Properties.PackageName.eq(app.getPackageName()), LockscreenTableDao.Properties.Active.eq(true)).count());
		ShadowAlarmManager.ScheduledAlarm daily = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
		assertEquals(AlarmManager.INTERVAL_DAY, daily.getIntervalMs());
		assertEquals(InstalledDeviceReceiver.class.getName(), shadowOf(daily.operation).getSavedIntent().getComponent().getClassName());
		SearchBackend searches = new SearchBackend(app);
		assertTrue(LockscreenSupport.waitFor(() -> searches.getSearchCount() == 3));
		assertEquals(10, NoticeBackend.getCachedNotice().fb.limit);
	}

	@Test
	public void serviceStartRefreshesTheCachedNotice() throws Exception {
		new PrefsStore(app).putString("update_response", "{\"version\":\"0.1\"}");

		Robolectric.buildService(LockscreenService.class).create();

		assertTrue(LockscreenSupport.waitFor(() -> new PrefsStore(app).getInt("update_timestamp", 0) > 0));
		NoticeResponse cached = NoticeBackend.getCachedNotice();
		assertEquals(AppUtils.getAppVersionName(), cached.version);
		assertTrue(cached.torvito.enable);
		assertEquals(10, cached.fb.limit);
	}

	@Test
	public void onXiaomiSwitchingOnOpensTheMiuiHelperWhoseDoneStartsTheLockScreen() throws Exception {
		ShadowBuild.setManufacturer("Xiaomi");
		shadowOf(app).grantPermissions(AppUtils.permissions);
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, Binder.getCallingUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		SettingsActivity a = settings();
		((SwitchCompat) a.findViewById(R.id.settings_lockscreen_switch)).setChecked(true);
		ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();

		Intent helper = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(PermissionActivity.class.getName(), helper.getComponent().getClassName());
		PermissionActivity p = Robolectric.buildActivity(PermissionActivity.class, helper).setup().get();
		p.findViewById(R.id.step2_button).performClick();
		assertEquals("com.miui.securitycenter", shadowOf(p).getNextStartedActivity().getComponent().getPackageName());
		ShadowSettings.setCanDrawOverlays(true);
		shadowOf(p).clickMenuItem(R.id.menu_permission_done);
		assertTrue(p.isFinishing());
		shadowOf(a).receiveResult(helper, android.app.Activity.RESULT_CANCELED, null);

		assertNotNull(startedService());
		assertTrue(new PrefsStore(app).getBoolean("is_lockscren_running", false));
	}

	@Test
	public void miuiHelperStepsStillOpenAfterAPause() {
		PermissionActivity p = Robolectric.buildActivity(PermissionActivity.class).setup().pause().resume().get();

		p.findViewById(R.id.step2_button).performClick();

		assertEquals("com.miui.securitycenter", shadowOf(p).getNextStartedActivity().getComponent().getPackageName());
	}

	@Test
	public void switchingOnAsksForPermissionsThenStartsAndSwitchingOffStops() throws Exception {
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, Binder.getCallingUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		SettingsActivity a = settings();
		SwitchCompat toggle = (SwitchCompat) a.findViewById(R.id.settings_lockscreen_switch);
		toggle.setChecked(true);
		ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();

		String[] asked = shadowOf(a).getLastRequestedPermission().requestedPermissions;
		shadowOf(app).grantPermissions(asked);
		int[] granted = new int[asked.length];
		a.onRequestPermissionsResult(1000, asked, granted);
		Intent overlay = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
		ShadowSettings.setCanDrawOverlays(true);
		shadowOf(a).receiveResult(overlay, android.app.Activity.RESULT_OK, null);

		assertTrue(toggle.isChecked());
		assertTrue(new SharedPreferencesUtil(app).getBoolean("setting_enable_lockscreen", false));
		assertNotNull(startedService());
		assertTrue(new PrefsStore(app).getBoolean("is_lockscren_running", false));

		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, LockscreenService.class);
		shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
		toggle.setChecked(false);

		assertEquals(LockscreenService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertFalse(new PrefsStore(app).getBoolean("is_lockscren_running", true));
		assertTrue(shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
		assertEquals(0, AppConfig.getDaoSession().getLockscreenTableDao().queryBuilder()
				.where(LockscreenTableDao.Properties.Active.eq(true)).count());
	}

	@Test
	public void switchingOffInALaterProcessCancelsTheDailyAlarmAndOnAgainSetsIt() {
		LockscreenSupport.grantPermissions(app);
		android.app.Activity a = Robolectric.buildActivity(android.app.Activity.class).setup().get();
		ScreenLockManager.startLockScreen(a);
		ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
		assertEquals(1, alarms.getScheduledAlarms().size());

		LockscreenSupport.setUp();
		ScreenLockManager.stopLockScreen(a);
		assertTrue(alarms.getScheduledAlarms().isEmpty());

		ScreenLockManager.startLockScreen(a);
		assertEquals(1, alarms.getScheduledAlarms().size());
	}

	@Test
	public void settingsCreatePinThenNeedItToSwitchBack() throws Exception {
		LockscreenSupport.grantPermissions(app);
		SettingsActivity a = settings();
		TextView lockType = (TextView) a.findViewById(R.id.settings_lock_type);
		((SwitchCompat) a.findViewById(R.id.settings_lockscreen_switch)).setChecked(true);
		assertEquals(AppResources.getString(R.string.settings_screenlock_option_none_2), lockType.getText().toString());

		a.findViewById(R.id.settings_lock_type_container).performClick();
		choose(1);
		press(pinPad(a), R.id.pin_code_button_2, R.id.pin_code_button_5, R.id.pin_code_button_8, R.id.pin_code_button_0);
		press(pinPad(a), R.id.pin_code_button_2, R.id.pin_code_button_5, R.id.pin_code_button_8, R.id.pin_code_button_0);
		shadowOf(android.os.Looper.getMainLooper()).idle();

		SharedBackend lock = new SharedBackend(app);
		assertEquals(1, lock.getValue());
		assertEquals("2580", lock.getKey());
		assertEquals(AppResources.getString(R.string.settings_screenlock_option_pin_2), lockType.getText().toString());

		a.findViewById(R.id.settings_lock_type_container).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		press(pinPad(a), R.id.pin_code_button_2, R.id.pin_code_button_5, R.id.pin_code_button_8, R.id.pin_code_button_0);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		choose(0);

		assertEquals(0, new SharedBackend(app).getValue());
		assertEquals("", new SharedBackend(app).getKey());
		assertEquals(AppResources.getString(R.string.settings_screenlock_option_none_2), lockType.getText().toString());
	}
}
