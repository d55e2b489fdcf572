package torvito.common;

import static org.junit.Assert.*;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testing.LocalServer;
import torvito.backend.LoginBackend;
import torvito.backend.model.LoginResponse;
import torvito.core.Http;
import torvito.core.Result;
import torvito.util.Utils;

@RunWith(RobolectricTestRunner.class)
public class CookieSessionJobsTest {
	@Test
	public void loginSessionIsSharedWithWebViewsImagesAndLaterRequests() throws Exception {
		String server = LocalServer.start();
		Bundle account = new Bundle();
		account.putString("id", "cookie-member");
		account.putString("name", "Fay");
		account.putString("email", "fay@example.com");
		Utils.clearCookies(RuntimeEnvironment.getApplication());

		Result result = new LoginBackend().register(account);

		assertTrue(((LoginResponse) result.getData()).success);
		String webCookies = CookieManager.getInstance().getCookie(server + "/rewards/");
		assertTrue(webCookies, webCookies.contains("msid="));
		String session = webCookies.replaceAll(".*(msid=[^;]*).*", "$1");
		assertTrue(Http.getCookieHeader().contains(session));
		assertTrue(new CookieImageDownloader(RuntimeEnvironment.getApplication()).openConnection(Uri.parse(server + "/img/a.png"))
				.getRequestProperty("Cookie").contains(session));
		Http.clearSession(); // the API client forgets it: the WebView's copy carries the session now
		String ok = (String) Http.create().setUrl(server + "/ads/").setParams(java.util.Collections.singletonMap("op", "clo")).execute().getData();
		assertTrue(ok, ok.contains("\"success\":true"));

		Utils.clearCookies(RuntimeEnvironment.getApplication());
		assertNull(CookieManager.getInstance().getCookie(server + "/rewards/"));
	}
}
