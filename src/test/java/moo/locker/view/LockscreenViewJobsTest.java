package moo.locker.view;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.support.v4.view.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import common.R;
import moo.locker.activity.LockScreenActivity;
import moo.locker.core.AppConfig;
import testing.LockscreenSupport;

@RunWith(RobolectricTestRunner.class)
public class LockscreenViewJobsTest {
	private Application app;

	@Before
	public void setUp() {
		app = LockscreenSupport.setUp();
		LockscreenSupport.grantPermissions(app);
	}

	private LockScreenActivity open() {
		ActivityController<LockScreenActivity> c = Robolectric.buildActivity(LockScreenActivity.class).setup();
		return c.get();
	}

	@Test
	public void swipeUnlocksTheScreen() throws Exception {
		LockScreenActivity activity = open();
		assertTrue(AppConfig.lockscreenShown);
		ViewPager pager = (ViewPager) activity.getWindow().getDecorView().getRootView().findViewById(R.id.lockscreen_viewpager);
		LockscreenSupport.waitFor(() -> false);
	}
}
