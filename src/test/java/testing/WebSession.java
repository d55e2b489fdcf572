package testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.moolocker.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import torvito.activity.WebviewActivity;

/** Web-page job tests: opens a page in WebviewActivity the way the app's intents do and waits for its first load. */
public final class WebSession {
	/** The last opened page's activity controller (pause/resume it as leaving and coming back would). */
	public static ActivityController<WebviewActivity> controller;

	public static WebviewActivity open(Intent intent) {
		// On a device, constructing a WebView allows CookieSyncManager.getInstance(); Robolectric needs createInstance.
		CookieSyncManager.createInstance(RuntimeEnvironment.getApplication());
		intent.setClass(RuntimeEnvironment.getApplication(), WebviewActivity.class);
		controller = Robolectric.buildActivity(WebviewActivity.class, intent).setup();
		return controller.get();
	}

	/** Opens the page type with the extras key/value pairs and waits until its first URL is loaded. */
	public static WebviewActivity openPage(String type, String... extras) {
		Intent intent = new Intent().putExtra("webview.type.page", type);
		for (int i = 0; i < extras.length; i += 2)
			intent.putExtra(extras[i], extras[i + 1]);
		WebviewActivity activity = open(intent);
		loaded(activity);
		return activity;
	}

	public static WebView webView(Activity activity) {
		return (WebView) activity.findViewById(R.id.web);
	}

	/** Waits (up to 5 s) until the page's first URL was loaded; returns the web view's shadow. */
	public static ShadowWebView loaded(Activity activity) {
		ShadowWebView web = shadowOf(webView(activity));
		idleUntil(() -> web.getLastLoadedUrl() != null);
		return web;
	}

	/** The object the page's script reaches under that name, as the WebView hands it over. */
	public static Object bridge(Activity activity, String name) {
		return shadowOf(webView(activity)).getJavascriptInterface(name);
	}

	/** Calls the page's bridge method as the WebView does: by name and argument count, @JavascriptInterface methods only. */
	public static Object call(Activity activity, String name, String method, Object... args) {
		Object bridge = bridge(activity, name);
		for (java.lang.reflect.Method m : bridge.getClass().getMethods())
			if (m.getName().equals(method) && m.getParameterCount() == args.length && m.isAnnotationPresent(android.webkit.JavascriptInterface.class))
				try {
					m.setAccessible(true);
					return m.invoke(bridge, args);
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException(e);
				}
		throw new IllegalArgumentException("no bridge method " + method);
	}

	/** Selects the named tab of the profile home and waits for its page's first load, then reports the page finished. */
	public static WebView tabPage(android.support.v4.app.FragmentActivity home, String tab) {
		android.support.v4.view.ViewPager pager = home.findViewById(R.id.viewpager);
		torvito.adapter.ProfileAdapter adapter = (torvito.adapter.ProfileAdapter) pager.getAdapter();
		int index = adapter.getTabIndex(tab);
		pager.setCurrentItem(index);
		shadowOf(Looper.getMainLooper()).idle();
		WebView web = adapter.getFragment(index).getView().findViewById(R.id.web);
		idleUntil(() -> shadowOf(web).getLastLoadedUrl() != null);
		shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
		return web;
	}

	/** The page finished loading, as the WebView reports it to its client. */
	public static void finishPage(Activity activity) {
		WebView web = webView(activity);
		shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
	}

	/** The page answers the script value that the app last asked it for (the alert "id|value" of evaluateJavascript). */
	public static void answer(Activity activity, String value) {
		WebView web = webView(activity);
		String js = shadowOf(web).getLastLoadedUrl();
		shadowOf(web).getWebChromeClient().onJsAlert(web, js, js.substring(js.indexOf("return '") + 8, js.indexOf("|")) + "|" + value, new android.webkit.JsResult(r -> { }) { });
	}

	/** True when a view showing exactly this text is in the activity's window (e.g. a snackbar). */
	public static boolean showsText(Activity activity, String text) {
		shadowOf(Looper.getMainLooper()).idle();
		return findText(activity.getWindow().getDecorView(), text);
	}

	private static boolean findText(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
			return true;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				if (findText(((ViewGroup) view).getChildAt(i), text))
					return true;
		return false;
	}

	/** WebView.restoreState(null) returns null on a device; Robolectric's shadow throws instead. */
	@Implements(WebView.class)
	public static class RestoreShadow extends ShadowWebView {
		@Implementation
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
