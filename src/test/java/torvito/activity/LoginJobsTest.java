package torvito.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import testing.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {
	@Before
	public void setUp() {
		LocalServer.start();
	}

	@Test
	public void probe() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class, new Intent(app, LoginActivity.class)).setup();
		for (int i = 0; i < 50; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100); }
		LoginActivity a = c.get();
		System.err.println("PROBE view=" + a.findViewById(com.moolocker.R.id.onboarding_view_pager));
		System.err.println("PROBE dialog=" + ShadowDialog.getLatestDialog());
	}
}
