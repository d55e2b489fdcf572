package moo.locker.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.moolocker.R;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import moo.locker.backend.AdBackend;
import moo.locker.backend.InstalledBackend;
import moo.locker.backend.ProfileBackend;
import moo.locker.backend.model.Ad;
import testing.LocalServer;
import torvito.backend.Link;
import torvito.backend.NoticeBackend;
import torvito.core.Error;
import torvito.core.Http;
import torvito.core.Result;

/** The HTTP core (ApiClient/Http): call forms, host rewrite, error kinds and their texts, the cipher against the server's hash check. */
@RunWith(RobolectricTestRunner.class)
public class HttpCoreTest {
	// the lock screen's search page echoes ty and q: a body that tells the params arrived
	private static final String SEARCH = moo.locker.backend.AppConfig.lockscreenSearchUrl;
	private static final String ECHO = "<html><body><h1>web</h1><p>a b&amp;c=d</p></body></html>";
	private final Context app = RuntimeEnvironment.getApplication();
	private String server;

	@Before
	public void setUp() {
		server = LocalServer.start();
		ApiClient.reset();
	}

	private static Map<String, String> query() {
		Map<String, String> p = new HashMap<>();
		p.put("ty", "web");
		p.put("q", "a b&c=d");
		return p;
	}

	@Test
	public void createWithParamsSendsThemAndReturnsTheBody() {
		Result r = Http.create().setUrl(SEARCH).forceRefresh().ignoreCache().setParams(query()).setTag("t").execute();
		assertEquals(ECHO, r.getData());
	}

	@Test
	public void createGetPutsParamsInTheQueryOfAUrlEndingInQuestionMark() {
		assertEquals(ECHO, Http.create().get().url(SEARCH).params(query()).tag("t").execute().getData());
	}

	@Test
	public void requestPostRunsTheRequest() {
		assertEquals(ECHO, Http.getInstance().url(SEARCH).params(query()).tag("t").post().getData());
	}

	@Test
	public void linkFetchGetsAUrlCarryingItsQuery() {
		assertEquals(ECHO, Link.fetch(SEARCH + "ty=web&q=a+b%26c%3Dd").getData());
	}

	@Test
	public void apiClientRequestSendsParams() {
		assertEquals(ECHO, ApiClient.getInstance().newRequest().url(SEARCH).params(query()).tag("t").execute().getData());
	}

	@Test
	public void rawCallForDownloadsGoesToTheServer() throws Exception {
		assertEquals(ECHO, Http.client().request(SEARCH + "ty=web&q=a+b%26c%3Dd").build().execute().body().string());
	}

	@Test
	public void exampleHostsAreRewrittenToTheServerOthersKept() {
		assertEquals(server + "/notice/?app=a&ver=1", ApiClient.resolve("https://app.rewards.example/notice/?app=a&ver=1").toString());
		assertEquals("https://www.dropbox.com/s/x?dl=1", ApiClient.resolve("https://www.dropbox.com/s/x?dl=1").toString());
	}

	@Test
	public void noNetworkGivesOfflineInBothHalvesWithItsText() {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		Result r = new NoticeBackend().fetchNotice();
		assertEquals(Error.OFFLINE, r.getError());
		assertEquals(app.getString(R.string.no_internet_connection), r.getMessage());
		assertEquals(ErrorCode.OFFLINE, new AdBackend(app).getAds().getErrorCode());
	}

	@Test
	public void non2xxAndUnreachableServerGiveNetworkWithItsText() throws Exception {
		Map<String, String> p = new HashMap<>();
		p.put("op", "no_such_op");
		Result notFound = Http.create().url(Link.profileUrl).params(p).execute();
		assertEquals(Error.NETWORK, notFound.getError());
		assertEquals(app.getString(R.string.connection_problem), notFound.getMessage());
		int closed;
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		ApiClient.serverUrl = "http://127.0.0.1:" + closed;
		try {
			assertEquals(Error.NETWORK, Link.fetch(Link.getNoticeUrl()).getError());
		} finally {
			ApiClient.serverUrl = server;
		}
	}

	@Test
	public void serverRefusalsBecomeCustomWithItsMessageOrData() {
		Ad ad = new Ad();
		ad.ad_id = "no-such-offer";
		ApiResult custom = new InstalledBackend().sendAdEvent(ad, 1);
		assertEquals(ErrorCode.CUSTOM, custom.getErrorCode());
		assertEquals("Unknown offer", custom.getMessage());
		// no session: the server refuses the coin; the lock screen reports it as broken data
		ApiResult data = new ProfileBackend(app).updateCoin(5, "title", null);
		assertEquals(ErrorCode.DATA, data.getErrorCode());
		assertEquals(app.getString(R.string.data_error), data.getMessage());
	}
}
