package torvito.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.TextView;

import com.moolocker.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import testing.LocalServer;
import testing.ProfileSession;
import testing.WebSession;
import torvito.adapter.ProfileAdapter;
import torvito.backend.Link;
import torvito.backend.ProfileBackend;
import torvito.fragment.ProfileFragment;
import torvito.util.SharedPreferencesUtil;

/** F: web pages opened in WebviewActivity (and the two web tabs of the profile home). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebSession.RestoreShadow.class)
public class WebPagesJobsTest {
	@Before
	public void setUp() {
		LocalServer.start();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static View badge(ProfileActivity home, String tab) {
		ProfileAdapter adapter = (ProfileAdapter) ((ViewPager) home.findViewById(R.id.viewpager)).getAdapter();
		android.support.design.widget.TabLayout tabs = home.findViewById(R.id.tab_layout);
		return tabs.getTabAt(adapter.getTabIndex(tab)).getCustomView().findViewById(R.id.badgeCotainer);
	}

	@Test
	public void inviteTabShowsReferralHistoryAndBadgesTheTab() {
		ProfileSession.login();
		ProfileActivity home = ProfileSession.openHome(new Intent(org.robolectric.RuntimeEnvironment.getApplication(), ProfileActivity.class));
		WebView web = WebSession.tabPage(home, "invite");
		ShadowWebView shadow = shadowOf(web);
		assertEquals(Link.profileUrl + "ty=history&htype=referrer&ll=1", shadow.getLastLoadedUrl());
		assertEquals("moo-local", shadow.getLastAdditionalHttpHeaders().get("App-Key"));
		assertNotNull(shadow.getJavascriptInterface("invite"));
		assertEquals(View.VISIBLE, badge(home, "invite").getVisibility());
		assertEquals("invite_chart", badge(home, "invite").getTag());
	}

	@Test
	public void communityTabShowsTheChartAndBadgesTheTab() {
		ProfileSession.login();
		ProfileActivity home = ProfileSession.openHome(new Intent(org.robolectric.RuntimeEnvironment.getApplication(), ProfileActivity.class));
		WebView web = WebSession.tabPage(home, "community");
		assertEquals(Link.chartUrl, shadowOf(web).getLastLoadedUrl());
		assertNotNull(shadowOf(web).getJavascriptInterface("community"));
		assertEquals("community_chart", badge(home, "community").getTag());
	}

	@Test
	public void redeemPageAddsDeviceParametersAndClosesAfterTheRedeem() throws Exception {
		List<String> broadcasts = new ArrayList<>();
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent.getAction() + intent.getBooleanExtra("redeem_tab_scroll_top", false));
			}
		};
		IntentFilter filter = new IntentFilter("webview.receiver");
		filter.addAction("luck_draw_finish");
		WebviewActivity activity = WebSession.openPage("redeem.type.page", "tracking_url", Link.cashoutUrl + "ty=moolocker&cty=paypal");
		LocalBroadcastManager.getInstance(activity).registerReceiver(receiver, filter);
		WebView web = WebSession.webView(activity);
		String url = shadowOf(web).getLastLoadedUrl();
		assertTrue(url, url.startsWith(Link.cashoutUrl + "ty=moolocker&cty=paypal&") && url.contains("from=app") && url.contains("coapp=") && url.contains("tz="));

		WebSession.finishPage(activity);
		assertEquals("javascript:alert((function(){return '1|' + moolocker})())", shadowOf(web).getLastLoadedUrl());
		JsResult result = new JsResult(r -> { }) { };
		shadowOf(web).getWebChromeClient().onJsAlert(web, url, "1|{\"credits\":500,\"redeem\":true}", result);
		idle();
		assertEquals(2, broadcasts.size());
		assertTrue(broadcasts.contains("webview.receivertrue"));
		assertTrue(broadcasts.contains("luck_draw_finishfalse"));
		assertTrue(activity.isFinishing());
		Field data = ProfileFragment.class.getDeclaredField("intercomEventData");
		data.setAccessible(true);
		Map<?, ?> redeem = (Map<?, ?>) data.get(null);
		assertEquals(500, redeem.get("amount"));
		assertEquals("paypal", redeem.get("type"));
	}

	@Test
	public void cashbackLinkAsksOnceThenOpensTheStorePage() {
		WebviewActivity page = WebSession.openPage("other_page", "tracking_url", "https://app.rewards.example/offer/?id=1");
		WebSession.call(page, "webview", "performClick", "https://app.rewards.example/cashback/?shop=9", "Shop 9");
		idle();
		DialogFragment ask = (DialogFragment) page.getSupportFragmentManager().findFragmentByTag("cashback_dialog");
		ask.getDialog().findViewById(R.id.positive_button).performClick();
		Intent store = shadowOf(page).getNextStartedActivity();
		assertEquals("cashback_page", store.getStringExtra("webview.type.page"));

		WebviewActivity shop = WebSession.open(store);
		assertEquals("https://app.rewards.example/cashback/?shop=9", WebSession.loaded(shop).getLastLoadedUrl());
		assertNotNull(WebSession.bridge(shop, "cashback"));
	}

	@Test
	public void cashbackSearchLoadsTheKeywordAndTitlesThePage() {
		WebviewActivity activity = WebSession.openPage("cashback_page");
		ShadowWebView web = WebSession.loaded(activity);
		assertEquals(Link.cashbackUrl, web.getLastLoadedUrl());
		Toolbar toolbar = activity.findViewById(R.id.toolbar);
		SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.search).getActionView();
		search.setQuery("shoes", true);
		WebSession.idleUntil(() -> (Link.cashbackUrl + "?kw=shoes").equals(web.getLastLoadedUrl()));
		assertEquals(Link.cashbackUrl + "?kw=shoes", web.getLastLoadedUrl());
		assertEquals("shoes", activity.getSupportActionBar().getTitle());
	}

	@Test
	public void spinPageShowsTheBalanceAndTheGame() {
		ProfileSession.login();
		WebviewActivity activity = WebSession.openPage("spin_page", "spin_url", Link.wheelUrl + "?play=1");
		assertEquals(Link.wheelUrl + "?play=1", WebSession.loaded(activity).getLastLoadedUrl());
		assertEquals(ProfileBackend.getProfile().profile.coin, ((TextView) activity.findViewById(R.id.total_coin)).getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.gem_container).getVisibility());
		assertNotNull(WebSession.bridge(activity, "play"));
	}

	@Test
	public void offerPageOpensWithTitleAndKeepsOwnLinksInside() {
		WebviewActivity activity = WebSession.openPage("offer.page", "tracking_url", "https://app.rewards.example/offer/?id=7", "extendWebViewFragment.title", "Offer 7");
		ShadowWebView web = WebSession.loaded(activity);
		assertEquals("https://app.rewards.example/offer/?id=7", web.getLastLoadedUrl());
		assertNotNull(web.getLastAdditionalHttpHeaders().get("App-Hash"));
		assertEquals("Offer 7", activity.getSupportActionBar().getTitle());
		assertNotNull(web.getJavascriptInterface("webview"));
		WebView view = WebSession.webView(activity);
		web.getWebViewClient().shouldOverrideUrlLoading(view, "https://app.rewards.example/offer/?id=8");
		assertEquals("https://app.rewards.example/offer/?id=8", web.getLastLoadedUrl());
		LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("extendWebViewFragment_callback_receiver").putExtra("extendWebViewFragment_js_callback", "onPush(1)"));
		idle();
		assertEquals("javascript:onPush(1)", web.getLastLoadedUrl());
		web.getWebViewClient().shouldOverrideUrlLoading(view, "https://link.example/terms");
		Intent out = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, out.getAction());
		assertEquals("https://link.example/terms", out.getDataString());
	}

	@Test
	public void offerPageOpensOtherSitesOutside() {
		WebviewActivity activity = WebSession.openPage("offer.page", "tracking_url", "https://app.rewards.example/offer/?id=7");
		ShadowWebView web = WebSession.loaded(activity);
		WebView view = WebSession.webView(activity);
		web.getWebViewClient().shouldOverrideUrlLoading(view, "https://shop.example.org/item?id=3");
		assertEquals("https://app.rewards.example/offer/?id=7", web.getLastLoadedUrl());
		Intent out = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, out.getAction());
		assertEquals("https://shop.example.org/item?id=3", out.getDataString());
	}

	@Test
	public void redeemPageWithoutUrlLoadsTheCashoutPageAndSkipsANullValueAndPlainAlerts() {
		WebviewActivity activity = WebSession.openPage("faq.page");
		activity.getSupportFragmentManager().beginTransaction().replace(R.id.container, torvito.fragment.RedeemWebViewFragment.newInstance(null)).commitNow();
		ShadowWebView web = WebSession.loaded(activity);
		assertTrue(web.getLastLoadedUrl(), web.getLastLoadedUrl().startsWith(Link.cashoutUrl + "&"));
		WebSession.finishPage(activity);
		WebSession.answer(activity, "null");
		assertTrue(web.getWebChromeClient().onJsAlert(WebSession.webView(activity), Link.cashoutUrl, "Welcome back!", new JsResult(r -> { }) { }));
		idle();
		assertFalse(activity.isFinishing());
	}

	@Test
	public void peanutLabsRetriesAfterAPauseAndLoadsAgainWhenBack() {
		String wall = "https://www.peanutlabs.example/userGreeting.php?userId=1";
		WebviewActivity activity = WebSession.openPage("peanutlabs_page", "pl_url", wall);
		WebView view = WebSession.webView(activity);
		shadowOf(view).getWebViewClient().onReceivedError(view, -2, "offline", wall + "&p=2");
		WebSession.controller.pause().resume();
		activity.findViewById(R.id.retry).performClick();
		assertEquals(wall + "&p=2", shadowOf(view).getLastLoadedUrl());

		activity.getSupportFragmentManager().beginTransaction().replace(R.id.container, new android.support.v4.app.Fragment()).addToBackStack(null).commit();
		idle();
		activity.getSupportFragmentManager().popBackStack();
		idle();
		assertEquals(wall, shadowOf(WebSession.webView(activity)).getLastLoadedUrl());
	}

	@Test
	public void faqPageOpensHelpAtTheAskedSection() {
		WebviewActivity activity = WebSession.openPage("faq.page");
		assertEquals(Link.rewardsProfileUrl + "ty=faq", WebSession.loaded(activity).getLastLoadedUrl());
		assertNotNull(WebSession.bridge(activity, "faq"));
		assertEquals(activity.getString(R.string.help), activity.getSupportActionBar().getTitle());

		WebviewActivity promotion = WebSession.openPage("promotion_page", "promotion_type", "invite");
		assertEquals(Link.rewardsProfileUrl + "ty=faq#referral", WebSession.loaded(promotion).getLastLoadedUrl());
		assertTrue(new SharedPreferencesUtil(promotion).getInt("pref_promotion_invite_timestamp", 0) > 0);
	}

	@Test
	public void imageAndVideoLinksOpenTheirViewers() {
		WebviewActivity page = WebSession.openPage("other_page", "tracking_url", "https://app.rewards.example/task/?id=2");
		WebSession.call(page, "webview", "viewImage", "https://cdn.example/proof.jpg?w=1");
		Intent image = shadowOf(page).getNextStartedActivity();
		assertEquals("image_viewer", image.getStringExtra("webview.type.page"));
		assertEquals("https://cdn.example/proof.jpg?w=1", WebSession.loaded(WebSession.open(image)).getLastLoadedUrl());

		WebSession.call(page, "webview", "openVideo", "https://video.example/v/1", "Clip");
		Intent video = shadowOf(page).getNextStartedActivity();
		VideoWebViewActivity player = org.robolectric.Robolectric.buildActivity(VideoWebViewActivity.class, video).setup().get();
		WebView playerWeb = (WebView) ((android.view.ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("https://video.example/v/1", shadowOf(playerWeb).getLastLoadedUrl());
	}

	@Test
	public void offlinePageShowsTheErrorAndRetryLoadsIt() {
		android.net.ConnectivityManager cm = (android.net.ConnectivityManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		WebviewActivity activity = WebSession.open(new Intent().putExtra("webview.type.page", "faq.page"));
		View error = activity.findViewById(R.id.error);
		WebSession.idleUntil(() -> error.getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, error.getVisibility());
		assertEquals(activity.getString(R.string.connection_problem), ((TextView) activity.findViewById(R.id.error_label)).getText().toString());
		assertEquals(null, shadowOf(WebSession.webView(activity)).getLastLoadedUrl());

		shadowOf(cm).setActiveNetworkInfo(online);
		activity.findViewById(R.id.retry).performClick();
		assertEquals(Link.rewardsProfileUrl + "ty=faq", WebSession.loaded(activity).getLastLoadedUrl());
		assertEquals(View.GONE, error.getVisibility());
	}
}
