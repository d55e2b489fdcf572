package testing;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.Context;
import android.app.Activity;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import common.R;

import moo.locker.ScreenLockManager;
import moo.locker.activity.LockScreenActivity;
import moo.locker.backend.NoticeBackend;
import moo.locker.backend.model.NoticeResponse;
import moo.locker.common.AppExecutors;
import moo.locker.core.AppConfig;
import moo.locker.util.PrefsStore;
import moo.locker.util.AppUtils;

/**
 * Lock-screen tests: the server replacement, and the moo.locker statics that hold the previous
 * test's Application (context, database, alarm manager, prefs) dropped, as a new process would have them.
 */
public final class LockscreenSupport {
	private LockscreenSupport() {
	}

	/**
	 * Robolectric 4.18.1's own WallpaperManager shadow names a class android-all 35 lacks, so any use of
	 * WallpaperManager fails there. With this one the device has no wallpaper service (getInstance gives null).
	 */
	@Implements(WallpaperManager.class)
	public static class NoWallpaper {
		@Implementation
		protected static WallpaperManager getInstance(Context context) {
			return null;
		}
	}

	public static Application setUp() {
		LocalServer.start();
		Application app = RuntimeEnvironment.getApplication();
		clear(AppConfig.class, "context", "daoMaster", "daoSession");
		clear(ScreenLockManager.class, "alarmManager", "prefs", "permissionPrefs", "securityPrefs", "searchBackend",
				"lockScreenController", "installedDeviceIntent", "searchDbIntent", "lockOptions");
		clear(torvito.core.App.class, "lockerManager");
		AppConfig.init(app);
		LockScreenActivity.isShowing = false;
		return app;
	}

	/** The runtime permissions the lock screen asks for, and overlay access. */
	public static void grantPermissions(Application app) {
		shadowOf(app).grantPermissions(AppUtils.permissions);
		shadowOf(app).grantPermissions(Manifest.permission.SYSTEM_ALERT_WINDOW);
		ShadowSettings.setCanDrawOverlays(true);
	}

	/** The lock screen's overlay window (null when it is not shown). */
	public static View overlay(Activity activity) {
		ShadowWindowManagerImpl wm = Shadow.extract(activity.getSystemService(WindowManager.class));
		for (View v : wm.getViews())
			if (v.findViewById(R.id.lockscreen_viewpager) != null)
				return v;
		return null;
	}

	public static ViewPager pager(Activity activity) {
		return (ViewPager) overlay(activity).findViewById(R.id.lockscreen_viewpager);
	}

	/** Caches the server's notice as the lock screen reads it, with the given rewards apps (moocash_id). */
	public static NoticeResponse seedNotice(String... rewardsApps) {
		new NoticeBackend().fetchNotice();
		NoticeResponse notice = NoticeBackend.getCachedNotice();
		notice.moocash_id = rewardsApps;
		saveNotice(notice);
		return notice;
	}

	/** Seeds a notice whose version 99.0, outside the store, must be installed from http://app.example/upgrade/. */
	public static void seedForcedUpgrade() {
		NoticeResponse notice = seedNotice();
		notice.version = "99.0";
		notice.in_store = false;
		notice.force_upgrade = true;
		notice.upgrade = "http://app.example/upgrade/";
		saveNotice(notice);
	}

	public static void saveNotice(NoticeResponse notice) {
		new PrefsStore(AppConfig.getContext()).putString("update_response", AppConfig.getGson().toJson(notice));
	}

	/** The first view of the type under root. */
	public static <T extends View> T find(View root, Class<T> type) {
		if (type.isInstance(root))
			return type.cast(root);
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Runs the main looper (20 ms of its clock a step) until the condition holds, for at most 5 s. */
	public static boolean waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 5000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.call())
				return true;
			if (System.currentTimeMillis() > end)
				return false;
			Thread.sleep(20);
		}
	}

	/** Whether the app's background executor has nothing running or queued. */
	public static boolean backgroundIdle() {
		return TestApp.idle((ThreadPoolExecutor) AppExecutors.getInstance().backgroundExecutor());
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
