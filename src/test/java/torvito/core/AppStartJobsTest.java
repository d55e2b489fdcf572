package torvito.core;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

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
}
