package testing;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.andexert.library.RippleView;
import com.moolocker.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.Predicate;

import torvito.backend.LoginBackend;
import torvito.backend.NoticeBackend;
import torvito.backend.ProfileBackend;
import torvito.core.Result;

/** Offers/history tab tests: a member logged in on the server replacement, a tab hosted in an activity, row taps. */
public final class OffersSession {
	private static int members;

	/** Registers and logs in a fresh member through LoginBackend, then caches the notice and the profile. */
	public static void login() {
		LocalServer.start();
		Bundle args = new Bundle();
		args.putString("id", "offers-" + System.nanoTime() + "-" + members++);
		args.putString("name", "Offer Tester");
		args.putString("email", "offers@example.com");
		Result r = new LoginBackend().register(args);
		if (!r.isSuccess() || !new NoticeBackend().fetchNotice().isSuccess()
				|| !new ProfileBackend(RuntimeEnvironment.getApplication()).fetchProfile((Bundle) null).isSuccess())
			throw new IllegalStateException("login failed: " + r.getMessage());
	}

	/** Hosts the fragment in an activity through the support FragmentManager and lets it settle. */
	public static <F extends Fragment> F host(F fragment) {
		ActivityController<AppCompatActivity> c = Robolectric.buildActivity(AppCompatActivity.class);
		c.get().setTheme(R.style.MooTheme_NoActionBar);
		AppCompatActivity a = c.setup().get();
		a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		idle();
		return fragment;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper (up to 5 s) until done holds. */
	public static void idleUntil(java.util.function.BooleanSupplier done) {
		WebSession.idleUntil(done);
	}

	/** The first laid-out view with the id in a row of the list whose adapter item matches. */
	public static View rowView(RecyclerView list, int id, Predicate<View> which) {
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 20000);
		for (int i = 0; i < list.getChildCount(); i++) {
			View v = list.getChildAt(i).findViewById(id);
			if (v != null && which.test(v))
				return v;
		}
		return null;
	}

	/** Taps the positive button of the dialog the host shows under the tag. */
	public static void confirm(android.support.v4.app.FragmentActivity host, String tag) {
		idle();
		Fragment dialog = host.getSupportFragmentManager().findFragmentByTag(tag);
		if (dialog == null)
			throw new AssertionError("no dialog " + tag);
		dialog.getView().findViewById(R.id.positive_button).performClick();
		idle();
	}

	/** The last activity started since the previous call (null if none). */
	public static android.content.Intent lastStarted() {
		idle();
		android.content.Intent last = null;
		for (android.content.Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
			last = i;
		return last;
	}

	/** A tap as the user makes it: ripple views report after their ripple has run, others click at once. */
	public static void tap(View v) {
		if (!(v instanceof RippleView)) {
			v.performClick();
			return;
		}
		RippleView r = (RippleView) v;
		r.animateRipple(1, 1);
		Canvas canvas = new Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 100; i++) {
			r.draw(canvas);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
		idle();
	}
}
