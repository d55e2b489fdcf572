package torvito.receiver;

import static org.junit.Assert.*;
import static testing.LoginJobsUi.*;

import android.app.Application;
import android.content.Intent;

import com.moolocker.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.URLEncoder;

import testing.LocalServer;
import torvito.activity.LoginActivity;
import torvito.activity.ProfileActivity;
import torvito.util.SharedPreferencesUtil;

@RunWith(RobolectricTestRunner.class)
public class ReferralJobsTest {
	@After
	public void tearDown() {
		System.clearProperty("facebook.account");
		System.clearProperty("facebook.email");
	}

	@Test
	public void installReferrerCodeIsAppliedOnTheLoginScreenAndSentWithTheRegistration() throws Exception {
		LocalServer.start();
		String code = "MOO" + registerOnServer("ref-inviter", "Gus", "gus@example.com");
		System.setProperty("facebook.account", "ref-invited");
		System.setProperty("facebook.email", "hal@example.com");
		Application app = RuntimeEnvironment.getApplication();
		LoginActivity activity = launchLogin(new Intent(app, LoginActivity.class));
		grantPermissions(activity);

		new ReferralReceiver().onReceive(app, new Intent("com.android.vending.INSTALL_REFERRER")
				.putExtra("referrer", URLEncoder.encode("utm_source=play&ivc=" + code, "UTF-8")));
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog && !ShadowDialog.getLatestDialog().isShowing());
		activity.findViewById(R.id.redirect_login_button).performClick();
		tap(activity.findViewById(R.id.btn_fb));

		waitFor(() -> shadowStarted(app) != null);
		assertEquals(ProfileActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals(code, new SharedPreferencesUtil(app).getString("pref_invitation_code", null));
	}

	/** A referrer with a broken percent escape is passed over, not a crash of the receiver. */
	@Test
	public void brokenReferrerIsPassedOver() {
		new ReferralReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent("com.android.vending.INSTALL_REFERRER")
				.putExtra("referrer", "utm_source=play&ivc=MOO1%2"));
	}

	private static Intent shadowStarted(Application app) {
		return org.robolectric.Shadows.shadowOf(app).peekNextStartedActivity();
	}
}
