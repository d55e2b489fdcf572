package testing;

import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.TestLifecycleApplication;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import torvito.core.App;

/**
 * The Application the tests run (robolectric.properties): the manifest's torvito.core.App itself. Robolectric
 * keeps one class loader for many tests, so before each test it drops the LocalBroadcastManager singleton,
 * which would otherwise still hold the receivers of an earlier test's fragments that were never destroyed.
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
}
