package torvito.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.moolocker.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import testing.ProfileSession;
import testing.WebSession;
import torvito.backend.ProfileBackend;
import torvito.backend.model.ProfileResponse;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebSession.RestoreShadow.class)
public class SettingsJobsTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		ProfileSession.login();
	}

	@After
	public void tearDown() {
		ProfileBackend.setProfileExists(false);
	}

	/** C16: Log out in settings ends the server session, clears the member and returns to the login screen. */
	@Test
	public void logoutReturnsToLogin() {
		ProfileSession.openHome(new Intent(app, ProfileActivity.class));
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		settings.findViewById(R.id.settings_logout).performClick();
		ProfileSession.await(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			return !ProfileBackend.isProfileExists();
		});
		assertNotNull(ProfileSession.started(i -> i.getComponent() != null && LoginActivity.class.getName().equals(i.getComponent().getClassName())));
		ProfileResponse after = (ProfileResponse) new ProfileBackend(app).fetchProfile(null).getData();
		assertFalse(after.success);
	}

	/** C16: once the logout clears the stored member, its profile and uid are no longer reported. */
	@Test
	public void clearedProfileIsNoLongerReported() {
		assertNotNull(ProfileBackend.getUid());
		ProfileBackend.clearProfile();
		assertNull(ProfileBackend.getProfile());
		assertNull(ProfileBackend.getUid());
	}

	/** C5: the email entered in settings is sent to the server and kept in the stored profile. */
	@Test
	public void emailUpdateIsSavedOnServerAndLocally() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		settings.findViewById(R.id.settings_email_container).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(common.R.id.email)).setText("new@example.com");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ProfileSession.await(() -> "new@example.com".equals(ProfileBackend.getProfile().profile.u_mail));
		assertEquals("Your email was updated.", ((TextView) settings.findViewById(common.R.id.snackbar_text)).getText().toString());
		ProfileResponse server = (ProfileResponse) new ProfileBackend(app).fetchProfile(null).getData();
		assertEquals("new@example.com", server.profile.u_mail);
	}
}
