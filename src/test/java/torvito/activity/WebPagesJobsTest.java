package torvito.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import testing.LocalServer;
import testing.WebSession;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebSession.RestoreShadow.class)
public class WebPagesJobsTest {
	@Before
	public void setUp() {
		LocalServer.start();
	}

	@Test
	public void faqPageLoadsHelpWithAppHeaders() {
		WebviewActivity activity = WebSession.open(new Intent().putExtra("webview.type.page", "faq.page").putExtra("focus_referral", true));
		ShadowWebView web = WebSession.loaded(activity);
		assertTrue(web.getLastLoadedUrl(), web.getLastLoadedUrl().endsWith("/profile/?ty=faq#referral"));
		assertNotNull(web.getLastAdditionalHttpHeaders().get("App-Hash"));
		assertNotNull(web.getJavascriptInterface("faq"));
	}
}
