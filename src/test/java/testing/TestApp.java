package testing;

import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.TestLifecycleApplication;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.ThreadPoolExecutor;

import moo.locker.common.AppExecutors;
import torvito.core.App;
import torvito.core.BackgroundWorker;

/**
 * The Application the tests run (robolectric.properties): the manifest's torvito.core.App itself. Robolectric
 * keeps one class loader for many tests, so before each test it drops the LocalBroadcastManager singleton,
 * which would otherwise still hold the receivers of an earlier test's fragments that were never destroyed.
 * Robolectric ends each test with onTerminate, which closes the test's Sugar database: before that, the work the
 * test left on the app's thread pools ends (for at most 5 s), so none of it goes on into the closed database or
 * posts its answer (and an earlier test's views) into the next test, whose start clears the main looper.
 */
public class TestApp extends App implements TestLifecycleApplication {
	@Override
	public void beforeTest(Method method) {
		try {
			Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
			instance.setAccessible(true);
			instance.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void prepareTest(Object test) {
	}

	@Override
	public void afterTest(Method method) {
	}

	@Override
	public void onTerminate() {
		try {
			Field worker = BackgroundWorker.class.getDeclaredField("executor");
			worker.setAccessible(true);
			ThreadPoolExecutor[] pools = { (ThreadPoolExecutor) worker.get(null), (ThreadPoolExecutor) AppExecutors.getInstance().backgroundExecutor(),
					(ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR };
			for (long end = System.currentTimeMillis() + 5000; !idle(pools) && System.currentTimeMillis() < end; )
				Thread.sleep(20);
		} catch (ReflectiveOperationException | InterruptedException e) {
			throw new IllegalStateException(e);
		}
		super.onTerminate();
	}

	/** Whether the pools have nothing running or queued. */
	public static boolean idle(ThreadPoolExecutor... pools) {
		for (ThreadPoolExecutor pool : pools)
			if (pool.getActiveCount() != 0 || !pool.getQueue().isEmpty())
				return false;
		return true;
	}
}
