package testing;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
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

import torvito.backend.NoticeBackend;

/** Offers/history tab tests: a member logged in on the server replacement, a tab hosted in an activity, row taps. */
public final class OffersSession {
	/** A fresh member logged in through ProfileSession (LoginBackend against the server replacement), with the notice cached. */
	public static void login() {
		ProfileSession.login();
		if (!new NoticeBackend().fetchNotice().isSuccess())
			throw new IllegalStateException("notice failed");
	}

	/** Posts installs of the listed offers (as the sync job does) and returns the offers by ad id. */
	public static java.util.Map<String, torvito.backend.model.Ad> install(String... adIds) {
		java.util.Map<String, torvito.backend.model.Ad> out = new java.util.HashMap<>();
		for (torvito.backend.model.Ad ad : ((torvito.backend.model.AdsResponse) new torvito.backend.AdBackend().fetchAllAds().getData()).ads)
			out.put(ad.ad_id, ad);
		for (String id : adIds)
			if (!torvito.backend.InstalledBackend.postNewInstalledApp(out.get(id), 0).isSuccess())
				throw new IllegalStateException("install failed: " + id);
		return out;
	}

	/** Puts an app with a launcher activity on the device. */
	public static void installApp(String pkg) {
		android.content.ComponentName main = new android.content.ComponentName(pkg, pkg + ".Main");
		org.robolectric.shadows.ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		pm.addActivityIfNotPresent(main);
		android.content.IntentFilter launcher = new android.content.IntentFilter(android.content.Intent.ACTION_MAIN);
		launcher.addCategory(android.content.Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(main, launcher);
	}

	/**
	 * Robolectric's getPackageGids answers for any package; this one throws NameNotFoundException for a
	 * package that isn't installed, as the platform does (Utils.isAppAvailable relies on it).
	 */
	@org.robolectric.annotation.Implements(value = android.app.ApplicationPackageManager.class, isInAndroidSdk = false)
	public static class PackageGids extends org.robolectric.shadows.ShadowApplicationPackageManager {
		@org.robolectric.annotation.Implementation
		protected int[] getPackageGids(String pkg) throws android.content.pm.PackageManager.NameNotFoundException {
			RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(pkg, 0);
			return new int[0];
		}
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
