package testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Shared steps of the login jobs' tests: waiting on the app's tasks, a user's taps, and server fixtures. */
public final class LoginJobsUi {
	/** Idles the main looper (and lets the background tasks run) until done is true, for up to 10 s. */
	public static void waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call())
				return;
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}

	/** Launches the login screen as the launcher does and waits until the notice is in and the tour is up (or another screen was started). */
	public static torvito.activity.LoginActivity launchLogin(Intent intent) throws Exception {
		final torvito.activity.LoginActivity activity = org.robolectric.Robolectric.buildActivity(torvito.activity.LoginActivity.class, intent).setup().get();
		waitFor(() -> activity.findViewById(com.moolocker.R.id.onboarding_view_pager) != null
				|| shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		return activity;
	}

	/** A finger tap; the ripple buttons act when their ripple has been drawn to the end. */
	public static void tap(View view) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 200; i++) {
			view.draw(canvas);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
	}

	/** The user answers the rationale with OK and grants every permission the app then asks for. */
	public static void grantPermissions(Activity activity) {
		click(ShadowDialog.getLatestDialog(), Dialog.BUTTON_POSITIVE);
		String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
		int[] granted = new int[asked.length];
		activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, asked, granted);
		nextStarted(); // the system's permission screen
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Presses a button of an AlertDialog; its listener runs through the main looper. */
	public static void click(Dialog dialog, int which) {
		((android.support.v7.app.AlertDialog) dialog).getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Text of the snackbar shown on the activity, or null. */
	public static String snackbar(Activity activity) {
		TextView text = activity.findViewById(common.R.id.snackbar_text);
		return text == null ? null : text.getText().toString();
	}

	/** Registers a member straight on the server replacement (as another device would) and returns its id. */
	public static int registerOnServer(String sid, String name, String email) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(LocalServer.start() + "/ads/?act=register&op=reg&sid=" + sid
				+ "&nm=" + name + (email == null ? "" : "&em=" + email)).openConnection();
		try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, StandardCharsets.UTF_8.name())) {
			return new com.google.gson.JsonParser().parse(s.useDelimiter("\\A").next()).getAsJsonObject().get("id").getAsInt();
		}
	}

	/** The next activity the app started, or null. */
	public static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}
}
