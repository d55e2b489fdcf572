package testing;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import moo.locker.ScreenLockManager;
import moo.locker.core.AppConfig;
import moo.locker.util.AppUtils;

/**
 * Lock-screen tests: the server replacement, and the moo.locker statics that hold the previous
 * test's Application (context, database, alarm manager, prefs) dropped, as a new process would have them.
 */
public final class LockscreenSupport {
	private LockscreenSupport() {
	}

	public static Application setUp() {
		LocalServer.start();
		Application app = RuntimeEnvironment.getApplication();
		clear(AppConfig.class, "context", "daoMaster", "daoSession");
		clear(ScreenLockManager.class, "alarmManager", "prefs", "permissionPrefs", "securityPrefs", "searchDbStatus",
				"lockScreenController", "installedDeviceIntent", "searchDbIntent", "lockOptions");
		clear(torvito.core.App.class, "lockerManager");
		AppConfig.init(app);
		return app;
	}

	/** The runtime permissions the lock screen asks for, and overlay access. */
	public static void grantPermissions(Application app) {
		shadowOf(app).grantPermissions(AppUtils.permissions);
		shadowOf(app).grantPermissions(Manifest.permission.SYSTEM_ALERT_WINDOW);
		ShadowSettings.setCanDrawOverlays(true);
	}

	/** Idles the main looper until the condition holds, for at most 5 s. */
	public static boolean waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 5000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return true;
			if (System.currentTimeMillis() > end)
				return false;
			Thread.sleep(20);
		}
	}

	private static void clear(Class<?> c, String... names) {
		try {
			for (String name : names) {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				f.set(null, null);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
