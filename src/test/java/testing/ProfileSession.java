package testing;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import android.widget.TextView;

import com.google.gson.JsonObject;
import com.moolocker.R;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import server.MooServer;
import torvito.activity.ProfileActivity;

import torvito.backend.LoginBackend;
import torvito.backend.ProfileBackend;
import torvito.backend.model.LoginResponse;
import torvito.backend.model.ProfileResponse;
import torvito.core.Result;

/**
 * A logged-in member for Robolectric tests (area C, free for other helpers).
 * ProfileSession.login() starts LocalServer, registers a fresh member and logs it in through
 * torvito.backend.LoginBackend.register as LoginActivity's register task does (so the session cookie
 * is set), marks ProfileBackend.setProfileExists(true) as LoginActivity does, and fetches the profile
 * once so ProfileTable row 1 holds it; it returns that profile. ProfileSession.await(cond) idles the
 * main looper until cond holds (up to 10 s) and fails otherwise: use it for BackgroundWorker tasks.
 * openHome(intent) starts ProfileActivity and waits until the balance shows; serverData() is the server
 * replacement's data.json tree (settings, notice) for a test to change: restore what you change.
 * started(test) pops the activities started so far until one passes test (null when none does).
 * Tests that open WebView tabs need @Config(shadows = WebSession.RestoreShadow.class).
 */
public final class ProfileSession {
	private static int count;

	public static ProfileResponse login() {
		LocalServer.start();
		Bundle args = new Bundle();
		args.putString("id", "c-session-" + (++count) + "-" + System.nanoTime());
		args.putString("name", "Test Member");
		args.putString("email", "member@example.com");
		args.putString("access_token", "token");
		args.putString("from", "facebook");
		Result result = new LoginBackend().register(args);
		if (!result.isSuccess() || !((LoginResponse) result.getData()).success)
			throw new IllegalStateException("login failed: " + result.getMessage());
		ProfileBackend.setProfileExists(true);
		Result profile = new ProfileBackend(RuntimeEnvironment.getApplication()).fetchProfile(null);
		if (!profile.isSuccess() || ProfileBackend.getProfile() == null)
			throw new IllegalStateException("profile failed: " + profile.getMessage());
		return ProfileBackend.getProfile();
	}

	public static ProfileActivity openHome(Intent intent) {
		ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
		await(() -> {
			TextView points = activity.findViewById(R.id.profile_point);
			return points != null && String.valueOf(ProfileBackend.getProfile().profile.coin).equals(points.getText().toString());
		});
		return activity;
	}

	public static Intent started(Predicate<Intent> test) {
		Intent next;
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null && !test.test(next))
			;
		return next;
	}

	public static JsonObject serverData() {
		LocalServer.start();
		try {
			Field data = MooServer.class.getDeclaredField("data");
			data.setAccessible(true);
			return (JsonObject) data.get(null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("condition not met in 10 s");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
