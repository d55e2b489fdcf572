package torvito.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.moolocker.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.util.ArrayList;
import java.util.List;

import testing.OffersSession;
import testing.ProfileSession;
import torvito.adapter.HistoryAdapter;
import torvito.adapter.model.HistoryCompletedApp;
import torvito.adapter.model.HistoryOverflowScroll;
import torvito.adapter.model.HistoryPendingApp;
import torvito.backend.NoticeBackend;
import torvito.backend.ProfileBackend;
import torvito.backend.model.HistoryResponse;
import torvito.backend.model.ProfileResponse;
import torvito.common.AppUsageStateManager;
import torvito.core.App;
import torvito.database.SyncTable;
import torvito.service.SyncService;
import torvito.util.SharedPreferencesUtil;

@RunWith(RobolectricTestRunner.class)
public class HistoryTabJobsTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private ProfileHistoryTabFragment tab;
	private RecyclerView list;
	private final List<JsonObject> marked = new ArrayList<>();

	@Before
	public void setUp() {
		OffersSession.login();
	}

	@After
	public void tearDown() {
		for (JsonObject o : marked)
			for (String k : new String[]{"retention", "retention_active", "retention_coin", "unqualified"})
				o.remove(k);
	}

	/** Marks an offer on the server replacement (retention / unqualified), undone after the test. */
	private void mark(String adId, String key, int value) {
		for (JsonElement e : ProfileSession.serverData().getAsJsonArray("offers"))
			if (e.getAsJsonObject().get("ad_id").getAsString().equals(adId)) {
				if (value > 1)
					e.getAsJsonObject().addProperty(key, value);
				else
					e.getAsJsonObject().addProperty(key, value == 1);
				marked.add(e.getAsJsonObject());
			}
	}

	private void openTab() {
		tab = OffersSession.host(ProfileHistoryTabFragment.newInstance(null));
		list = (RecyclerView) tab.getView().findViewById(R.id.recycle_view);
		tab.reload();
		OffersSession.idleUntil(() -> rows(HistoryCompletedApp.class).size() + rows(HistoryOverflowScroll.class).size() > 0);
	}

	private <T> List<T> rows(Class<T> type) {
		HistoryAdapter a = (HistoryAdapter) list.getAdapter();
		List<T> out = new ArrayList<>();
		for (int i = 0; i < a.getItemCount(); i++)
			if (type.isInstance(a.getItem(i)))
				out.add(type.cast(a.getItem(i)));
		return out;
	}

	/** Taps a button of the pending card of the app, inside the pending scroll row. */
	private void tapPending(int id, String appId) {
		View scroll = OffersSession.rowView(list, R.id.list, v -> true);
		assertNotNull("no pending row", scroll);
		View card = OffersSession.rowView((RecyclerView) scroll, id, v -> appId.equals(((HistoryPendingApp)
				((torvito.adapter.HistoryOverflowScrollAdapter) ((RecyclerView) scroll).getAdapter()).getItem((Integer) v.getTag())).getAd().app_id));
		assertNotNull("no card for " + appId, card);
		assertTrue("the button has no height", card.getHeight() > 0);
		OffersSession.tap(card);
	}

	private HistoryResponse serverHistory() {
		return (HistoryResponse) new ProfileBackend(app).fetchHistory("offer").getData();
	}

	@Test
	public void e1_historyShowsPendingAndCompletedOffersAndQueuesTheSyncJob() {
		torvito.backend.InstalledBackend.postOpenedApp(OffersSession.install("a102", "a103").get("a102"), 0);
		openTab();
		assertEquals(1, rows(HistoryOverflowScroll.class).size());
		assertEquals("com.example.runner", rows(HistoryCompletedApp.class).get(0).getAd().app_id);
		assertEquals(4, SyncTable.find(SyncTable.class, "app_id = ?", "com.example.notes").get(0).getStatus());
		assertEquals(6, SyncTable.find(SyncTable.class, "app_id = ?", "com.example.runner").get(0).getStatus());
		Intent job = shadowOf(app).getNextStartedService();
		assertEquals(SyncService.class.getName(), job.getComponent().getClassName());
	}

	@Test
	public void e1_withoutOffersTheEmptyStateLinksToTheRetentionFaq() {
		tab = OffersSession.host(ProfileHistoryTabFragment.newInstance(null));
		tab.reload();
		android.widget.TextView label = (android.widget.TextView) tab.getView().findViewById(R.id.error_label);
		OffersSession.idleUntil(() -> tab.getView().findViewById(R.id.error).getVisibility() == View.VISIBLE);
		CharSequence text = label.getText();
		((android.text.Spanned) text).getSpans(0, text.length(), android.text.style.ClickableSpan.class)[0].onClick(label);
		Intent faq = OffersSession.lastStarted();
		assertEquals("faq.page", faq.getStringExtra("webview.type.page"));
		assertTrue(faq.getBooleanExtra("focus_retention", false));
	}

	@Test
	public void e2_openingARetentionOfferLaunchesItAndCountsTheDay() {
		mark("a101", "retention", 1);
		mark("a101", "retention_active", 1);
		mark("a101", "retention_coin", 20);
		OffersSession.install("a101");
		OffersSession.installApp("com.example.puzzle");
		openTab();
		tapPending(R.id.open_container, "com.example.puzzle");
		assertEquals("com.example.puzzle", OffersSession.lastStarted().getComponent().getPackageName());
		assertEquals(5, SyncTable.find(SyncTable.class, "app_id = ?", "com.example.puzzle").get(0).getStatus());
		OffersSession.idleUntil(() -> serverHistory().completed.length == 1);
		assertEquals("a101", ((torvito.backend.model.Ad) serverHistory().completed[0]).ad_id);
	}

	@Test
	public void e3_withoutUsageAccessTheOpenButtonAsksForIt() {
		shadowOf((AppOpsManager) app.getSystemService(AppOpsManager.class)).setMode("android:get_usage_stats", android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
		OffersSession.install("a102");
		openTab();
		tapPending(R.id.open_container, "com.example.runner");
		assertEquals("android.settings.USAGE_ACCESS_SETTINGS", OffersSession.lastStarted().getAction());
	}

	/** Records minutes of foreground use of the notes app, ending now. */
	private void useNotes(int minutes) {
		long now = System.currentTimeMillis();
		shadowOf(app.getSystemService(UsageStatsManager.class)).addUsageStats(UsageStatsManager.INTERVAL_BEST,
				ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName("com.example.notes").setFirstTimeStamp(now - 60000)
						.setLastTimeStamp(now).setLastTimeUsed(now).setTotalTimeInForeground(minutes * 60000L).build());
	}

	/** E4: an unqualified install used for over an hour (65 minutes, counted in full) credits its gem bonus; a notice cached after the check was made is read too. */
	@Test
	public void e4_claimingAnUnqualifiedInstallThatWasUsedCreditsItsGemBonus() {
		mark("a103", "unqualified", 1);
		OffersSession.install("a103");
		useNotes(65);
		openTab();
		tapPending(R.id.open_container, "com.example.notes");
		assertNotNull(tab.getActivity().getSupportFragmentManager().findFragmentByTag("gem_dialog"));
		OffersSession.idleUntil(() -> "1".equals(((ProfileResponse) new ProfileBackend(app).fetchProfile(null).getData()).profile.gems));
		assertEquals("1", ProfileBackend.getProfile().profile.gems);

		new SharedPreferencesUtil(app).remove("update_response");
		AppUsageStateManager usage = new AppUsageStateManager(app);
		new NoticeBackend().fetchNotice();
		assertTrue(usage.isAppUsedRecently("com.example.notes", 1));
	}

	/** E1: a history entry with an id but no name (a cashback without its name) is dropped, not a failed parse. */
	@Test
	public void e1_anEntryWithoutNameIsDropped() {
		HistoryResponse h = App.getGson().fromJson("{\"success\":true,\"message\":\"\",\"pending\":[{\"id\":\"c1\"}],\"completed\":[]}", HistoryResponse.class);
		assertEquals(0, h.pending.length);
	}

	@Test
	@Config(shadows = OffersSession.PackageGids.class)
	public void e5_uninstalledRetentionOffersAreReportedAndListedAsCompleted() {
		mark("a101", "retention", 1);
		mark("a103", "retention", 1);
		OffersSession.install("a101", "a103");
		openTab();
		OffersSession.idleUntil(() -> rows(HistoryCompletedApp.class).size() == 2);
		java.util.function.BooleanSupplier reported = () -> { // both uninstalled apps, in one postback
			Object[] pending = serverHistory().pending;
			return ((torvito.backend.model.Ad) pending[0]).postback && ((torvito.backend.model.Ad) pending[1]).postback;
		};
		OffersSession.idleUntil(reported);
		assertTrue(reported.getAsBoolean());
	}

	/** Pending offers in the pending scroll row. */
	private int pendingCards() {
		return ((RecyclerView) OffersSession.rowView(list, R.id.list, v -> true)).getAdapter().getItemCount();
	}

	@Test
	public void e1_aRefreshAskedForTheNextResumeLoadsTheListAgain() {
		OffersSession.install("a102");
		openTab();
		ProfileHistoryTabFragment.setRefreshOnResume(true);
		android.app.Instrumentation host = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
		host.callActivityOnPause(tab.getActivity());
		host.callActivityOnResume(tab.getActivity());
		OffersSession.idle();
		OffersSession.idleUntil(() -> rows(HistoryOverflowScroll.class).size() == 1);
		assertEquals(1, rows(HistoryOverflowScroll.class).size());
	}

	@Test
	public void e1_historyThatArrivesDuringAScrollShowsWhenTheScrollStops() {
		OffersSession.install("a102");
		openTab();
		assertEquals(1, pendingCards());
		OffersSession.install("a103");
		tab.reload();
		list.onTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 10, 600, 0));
		list.onTouchEvent(android.view.MotionEvent.obtain(0, 10, android.view.MotionEvent.ACTION_MOVE, 10, 300, 0));
		android.support.v4.widget.SwipeRefreshLayout refresh = tab.getView().findViewById(R.id.swipeRefreshLayout);
		OffersSession.idleUntil(() -> !refresh.isRefreshing());
		list.stopScroll();
		OffersSession.idleUntil(() -> pendingCards() == 2);
		assertEquals(2, pendingCards());
	}

	@Test
	public void e6_helpOnAPendingOfferOpensTheFaq() {
		OffersSession.install("a102");
		openTab();
		tapPending(R.id.help_container, "com.example.runner");
		Intent faq = OffersSession.lastStarted();
		assertEquals("faq.page", faq.getStringExtra("webview.type.page"));
		assertTrue(faq.getBooleanExtra("focus_retention", false));
	}

	@Test
	@Config(shadows = OffersSession.PackageGids.class)
	public void e7_anUninstalledRetentionOfferWithNoCompletedListIsListedOnceOverTwoRebuilds() {
		mark("a101", "retention", 1);
		OffersSession.install("a101");
		openTab();
		HistoryResponse history = serverHistory();
		history.completed = null;
		HistoryAdapter adapter = (HistoryAdapter) list.getAdapter();
		adapter.setData(history, new java.util.HashMap<>());
		adapter.setData(history, new java.util.HashMap<>());
		OffersSession.idle();
		assertEquals(1, rows(HistoryCompletedApp.class).size());
	}

	@Test
	public void e8_aScrollRightAfterTheListIsClearedFindsItsRows() {
		torvito.backend.InstalledBackend.postOpenedApp(OffersSession.install("a102", "a103").get("a102"), 0);
		openTab();
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 100);
		((HistoryAdapter) list.getAdapter()).clearItems();
		list.scrollBy(0, 2000);
		OffersSession.idle();
		assertEquals(0, list.getAdapter().getItemCount());
	}

	@Test
	public void e9_aCardReusedAfterAnInactiveRetentionOfferCanBeOpened() {
		mark("a101", "retention", 1);
		OffersSession.install("a101", "a102");
		OffersSession.installApp("com.example.puzzle");
		long now = System.currentTimeMillis();
		shadowOf(app.getSystemService(UsageStatsManager.class)).addUsageStats(UsageStatsManager.INTERVAL_BEST,
				ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName("com.example.puzzle").setFirstTimeStamp(now - 60000)
						.setLastTimeStamp(now).setLastTimeUsed(now).setTotalTimeInForeground(15 * 60000).build());
		openTab();
		RecyclerView scroll = (RecyclerView) OffersSession.rowView(list, R.id.list, v -> true);
		torvito.adapter.HistoryOverflowScrollAdapter cards = (torvito.adapter.HistoryOverflowScrollAdapter) scroll.getAdapter();
		RecyclerView.ViewHolder card = cards.onCreateViewHolder(scroll, 1);
		int retention = "com.example.puzzle".equals(((HistoryPendingApp) cards.getItem(0)).getAd().app_id) ? 0 : 1;
		cards.onBindViewHolder(card, retention);
		assertFalse(card.itemView.findViewById(R.id.open_container).isEnabled());
		cards.onBindViewHolder(card, 1 - retention);
		assertTrue(card.itemView.findViewById(R.id.open_container).isEnabled());
	}
}
