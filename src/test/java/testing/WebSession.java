package testing;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.moolocker.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import torvito.activity.WebviewActivity;

/** Web-page job tests: opens a page in WebviewActivity and waits until its first load. */
public final class WebSession {
	public static WebviewActivity open(Intent intent) {
		intent.setClass(RuntimeEnvironment.getApplication(), WebviewActivity.class);
		return Robolectric.buildActivity(WebviewActivity.class, intent).setup().get();
	}

	/** Waits (up to 5 s) until the page's first URL was loaded; returns the web view's shadow. */
	public static ShadowWebView loaded(android.app.Activity activity) {
		ShadowWebView web = shadowOf((WebView) activity.findViewById(R.id.web));
		idleUntil(() -> web.getLastLoadedUrl() != null);
		return web;
	}

	/** WebView.restoreState(null) returns null on a device; Robolectric's shadow throws instead. */
	@org.robolectric.annotation.Implements(WebView.class)
	public static class RestoreShadow extends ShadowWebView {
		@org.robolectric.annotation.Implementation
		protected android.webkit.WebBackForwardList restoreState(android.os.Bundle inState) {
			return inState == null ? null : super.restoreState(inState);
		}
	}

	public static void idleUntil(java.util.function.BooleanSupplier done) {
		long end = System.currentTimeMillis() + 5000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try { Thread.sleep(20); } catch (InterruptedException e) { return; }
		}
	}
}
