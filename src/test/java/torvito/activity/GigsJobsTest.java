package torvito.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.moolocker.R;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.YouTubePlayerListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import testing.ProfileSession;
import testing.WebSession;
import torvito.backend.ProfileBackend;
import torvito.backend.model.YoutubeGigsResponse;
import torvito.common.CustomYoutubeUIController;
import torvito.fragment.GigsTabFragment;
import torvito.util.SharedPreferencesUtil;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebSession.RestoreShadow.class)
public class GigsJobsTest {
	/** On a device creating a WebView allows CookieSyncManager.getInstance(); Robolectric wants createInstance. */
	@Before
	public void setUp() {
		android.webkit.CookieSyncManager.createInstance(RuntimeEnvironment.getApplication());
	}

	private static long coins() {
		new ProfileBackend(RuntimeEnvironment.getApplication()).fetchProfile(null);
		return Long.parseLong(ProfileBackend.getProfile().profile.coin.replace(",", ""));
	}

	private static boolean[] listen(String action) {
		boolean[] got = {false};
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				got[0] = true;
			}
		}, new IntentFilter(action));
		return got;
	}

	private static ShadowWebView tab(GigsActivity activity, int index) {
		Fragment f = activity.getSupportFragmentManager().getFragments().stream()
				.filter(x -> x instanceof GigsTabFragment).toArray(Fragment[]::new)[index];
		ShadowWebView web = shadowOf((WebView) f.getView().findViewById(R.id.web));
		ProfileSession.await(() -> web.getLastLoadedUrl() != null);
		return web;
	}

	/** H1: the All and Submitted tabs load the task lists (ty=0, ty=3) and the coin total shows. */
	@Test
	public void gigsActivityListsAllAndSubmittedGigs() {
		ProfileSession.login();
		GigsActivity activity = Robolectric.buildActivity(GigsActivity.class).setup().get();

		assertTrue(tab(activity, 0).getLastLoadedUrl().contains("/tasks/?ty=0&app_use="));
		assertTrue(tab(activity, 1).getLastLoadedUrl().contains("/tasks/?ty=3&app_use="));
		assertEquals(ProfileBackend.getProfile().profile.coin,
				((android.widget.TextView) activity.findViewById(R.id.total_coin)).getText().toString());
	}

	/** H1: after the system recreates the screen (rotation), each tab loads its own list again. */
	@Test
	public void recreatedTabsLoadTheirOwnLists() {
		ProfileSession.login();
		ActivityController<GigsActivity> c = Robolectric.buildActivity(GigsActivity.class).setup();
		tab(c.get(), 1);
		c.recreate();
		String[] urls = new String[2];
		for (int i = 0; i < 2; i++) {
			ShadowWebView web = tab(c.get(), i);
			ProfileSession.await(() -> web.getLastAdditionalHttpHeaders() != null);
			urls[i] = web.getLastLoadedUrl();
		}
		assertTrue(urls[0], urls[0].contains("/tasks/?ty=0&app_use="));
		assertTrue(urls[1], urls[1].contains("/tasks/?ty=3&app_use="));
	}

	/** H2: a gig page whose result is malformed JSON closes instead of crashing the app. */
	@Test
	public void malformedGigResultClosesThePage() {
		ProfileSession.login();
		WebviewActivity page = WebSession.open(new Intent().putExtra("webview.type.page", "gigs_page").putExtra("gigs_link", "http://127.0.0.1/gig/7"));
		WebSession.loaded(page);
		WebSession.finishPage(page);
		WebSession.answer(page, "{\"submitted_id\":");
		assertTrue(page.isFinishing());
	}

	/** H2: a gig opened from the list is submitted on its page; the list then marks it with setDraw. */
	@Test
	public void submittedGigClosesItsPageAndMarksTheList() {
		ProfileSession.login();
		ActivityController<GigsActivity> list = Robolectric.buildActivity(GigsActivity.class).setup();
		ShadowWebView all = tab(list.get(), 0);
		((GigsTabFragment.GigsJavascriptInterface) all.getJavascriptInterface("gigs")).performClick("http://127.0.0.1/gig/7", 7);
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		list.pause();

		WebviewActivity page = WebSession.open(started);
		ShadowWebView web = WebSession.loaded(page);
		assertEquals("http://127.0.0.1/gig/7", web.getLastLoadedUrl());
		WebSession.finishPage(page);
		WebSession.answer(page, "{\"submitted_id\":\"77\"}");

		assertTrue(page.isFinishing());
		shadowOf(android.os.Looper.getMainLooper()).idle();
		list.resume();
		ProfileSession.await(() -> "javascript:setDraw(\"77\")".equals(all.getLastLoadedUrl()));
	}

	/** H3: staff get the Created and Ended tabs, and the FAB opens the new-gig form. */
	@Test
	public void staffCreateAGigFromTheFab() {
		ProfileSession.login();
		com.google.gson.JsonObject notice = ProfileSession.serverData().getAsJsonObject("notice");
		notice.addProperty("is_staff", true);
		try {
			new torvito.backend.NoticeBackend().fetchNotice();
			GigsActivity activity = Robolectric.buildActivity(GigsActivity.class).setup().get();
			assertEquals(4, ((android.support.design.widget.TabLayout) activity.findViewById(R.id.tab_layout)).getTabCount());

			activity.findViewById(R.id.fab).performClick();
			WebviewActivity form = WebSession.open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
			assertTrue(WebSession.loaded(form).getLastLoadedUrl().endsWith("/manage_task/?"));
		} finally {
			notice.addProperty("is_staff", false);
		}
	}

	/** H4: a gig page's onActionComplete("submitted") refreshes only the Submitted tab. */
	@Test
	public void actionCompleteRefreshesTheFilteredTab() {
		ProfileSession.login();
		GigsActivity list = Robolectric.buildActivity(GigsActivity.class).setup().get();
		ShadowWebView all = tab(list, 0), submitted = tab(list, 1);
		WebviewActivity page = WebSession.open(new Intent().putExtra("webview.type.page", "gigs_page").putExtra("gigs_link", "http://127.0.0.1/gig/7"));

		((torvito.fragment.GigsWebViewFragment.GigsJavascriptInterface) WebSession.loaded(page).getJavascriptInterface("gigs")).onActionComplete("submitted");
		shadowOf(android.os.Looper.getMainLooper()).idle();

		assertEquals(1, submitted.getReloadInvocations());
		assertEquals(0, all.getReloadInvocations());
	}

	/** H5: the player counts down the gig's min_watch_time, the view is verified and credited, lists refresh. */
	@Test
	public void watchedYoutubeGigIsVerifiedAndCredited() {
		ProfileSession.login();
		long before = coins();
		boolean[] refreshed = listen("gigs_force_refresh_receiver");

		Robolectric.buildActivity(YoutubeActivity.class).setup();
		ProfileSession.await(() -> refreshed[0]);

		assertEquals(before + 10, coins());
	}

	/** H5: with auto-skip on, a next gig that comes while another still waits to load replaces it; only its video loads. */
	@Test
	public void aNewerNextGigReplacesTheOneStillWaiting() {
		List<String> loaded = new ArrayList<>();
		YouTubePlayer player = new YouTubePlayer() {
			public void addListener(YouTubePlayerListener listener) { }
			public void loadVideo(String videoId, float startSeconds) { loaded.add(videoId); }
			public void play() { }
			public void pause() { }
		};
		Context themed = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.MooTheme_NoActionBar);
		new SharedPreferencesUtil(themed).putBoolean("yt_is_auto_skip", true);
		CustomYoutubeUIController ui = new CustomYoutubeUIController(themed, LayoutInflater.from(themed).inflate(R.layout.custom_youtube_ui, null), player, 30000, false);
		Gson gson = new Gson();
		ui.startGig(gson.fromJson("{success:true,gid:'y1',video_info:{id:'vid001'}}", YoutubeGigsResponse.class));
		shadowOf(Looper.getMainLooper()).idle();
		ui.setGig(gson.fromJson("{success:true,gid:'y2',video_info:{id:'vid002'}}", YoutubeGigsResponse.class));
		ui.setGig(gson.fromJson("{success:true,gid:'y3',video_info:{id:'vid003'}}", YoutubeGigsResponse.class));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertEquals(Arrays.asList("vid001", "vid003"), loaded);
	}

	/** H5 branch: in police mode, when the police video list can't be fetched (offline), the player shows the no-video dialog. */
	@Test
	public void policeVideoListFailureShowsNoVideoDialog() {
		ProfileSession.login();
		System.setProperty("mooserver.police", "true");
		try {
			new torvito.backend.NoticeBackend().fetchNotice();
			shadowOf((android.net.ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

			Robolectric.buildActivity(YoutubeActivity.class).setup();
			ProfileSession.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		} finally {
			System.clearProperty("mooserver.police");
		}
	}

	/** H6: the page loads, its countdown ends, the visit is verified and credited; no next page → dialog. */
	@Test
	public void redirectPageGigIsVerifiedAndCredited() {
		ProfileSession.login();
		long before = coins();
		WebviewActivity activity = WebSession.open(new Intent().putExtra("webview.type.page", "auto_redirect_page"));
		WebView view = (WebView) activity.findViewById(R.id.web);
		ShadowWebView web = shadowOf(view);
		ProfileSession.await(() -> String.valueOf(web.getLastLoadedUrl()).endsWith("/page/pg001"));

		web.getWebViewClient().onPageFinished(view, web.getLastLoadedUrl());
		ProfileSession.await(() -> ShadowDialog.getLatestDialog() != null);

		assertEquals(before + 5, coins());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
	}
}
