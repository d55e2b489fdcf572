package torvito.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import moo.locker.core.ApiClient;
import moo.locker.util.AppResources;
import torvito.backend.ProfileBackend;
import torvito.common.SyncCookieHandler;
import torvito.util.Utils;

@RunWith(RobolectricTestRunner.class)
public class AppStartJobsTest {
	private static boolean logged(String tag, String message) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			if (item.msg.equals(message))
				return true;
		return false;
	}

	@Test
	public void coldStartSetsUpTheAppAndItsSdks() {
		App app = (App) RuntimeEnvironment.getApplication();

		assertSame(app, App.getInstance());
		assertEquals(app.getString(com.moolocker.R.string.app_name), AppResources.getString(com.moolocker.R.string.app_name));
		assertTrue(ApiClient.cookieStore instanceof SyncCookieHandler);
		assertTrue(Utils.isNetworkConnected());
		assertFalse(ProfileBackend.isProfileExists());
		assertTrue(logged("AppEventsLogger", "activateApp " + Config.getFacebookAppId()));
		assertTrue(logged("Intercom", "initialize YOUR_INTERCOM_APP_ID"));
		assertNotNull(App.getLockerManager());
	}

	/** Idles the main looper, so what the pool threads post is delivered, until done holds or the time is up. */
	private static void settle(BooleanSupplier done, long millis) throws InterruptedException {
		for (long end = System.currentTimeMillis() + millis; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(20))
			shadowOf(Looper.getMainLooper()).idle();
	}

	/** A restart whose cancelled run ends after the new run began leaves the new run under the key: a later execute joins it. */
	@Test
	public void aRestartedKeyIsNotStartedTwice() throws InterruptedException {
		BackgroundWorker worker = new BackgroundWorker(Robolectric.buildActivity(FragmentActivity.class).setup().get());
		CountDownLatch hold = new CountDownLatch(1);
		AtomicInteger runs = new AtomicInteger();
		BackgroundWorker.Callbacks task = new BackgroundWorker.Callbacks() {
			public Result executeTask(String taskKey, Bundle args) {
				runs.incrementAndGet();
				try {
					hold.await();
				} catch (InterruptedException e) {
				}
				return new Result(null);
			}

			public void onTaskFinished(String taskKey, Result result) {
			}
		};
		worker.execute("key", null, task);
		settle(() -> runs.get() == 1, 5000);
		worker.restart("key", null, task);
		settle(() -> runs.get() == 2, 5000);
		settle(() -> false, 300);
		worker.execute("key", null, task);
		settle(() -> false, 300);
		hold.countDown();
		assertEquals(2, runs.get());
	}
}
