package torvito.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.adscendmedia.sdk.ui.OffersActivity;
import com.google.gson.JsonObject;
import com.moolocker.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import testing.OffersSession;
import testing.ProfileSession;
import torvito.activity.LuckyDrawActivity;
import torvito.activity.PassiveVideoActivity;
import torvito.activity.WebviewActivity;
import torvito.activity.YoutubeActivity;
import torvito.adapter.OfferAdapter;
import torvito.adapter.model.OfferAdTall;
import torvito.adapter.model.OfferGigs;
import torvito.adapter.model.OfferGigsCategory;
import torvito.adapter.model.OfferLoading;
import torvito.adapter.model.OfferMisc;
import torvito.adapter.model.OfferPartner;
import torvito.adapter.model.OfferVip;
import torvito.backend.AdBackend;
import torvito.backend.InstallStepBackend;
import torvito.backend.InstalledBackend;
import torvito.backend.Link;
import torvito.backend.NoticeBackend;
import torvito.backend.ProfileBackend;
import torvito.backend.model.Ad;
import torvito.backend.model.AdsResponse;
import torvito.backend.model.NoticeResponse;
import torvito.backend.model.Profile;
import torvito.backend.model.ProfileResponse;
import torvito.core.Config;
import torvito.database.InstallStepTable;
import torvito.database.SyncTable;
import torvito.receiver.DailyGemReceiver;
import torvito.service.HeadRequestService;
import torvito.util.SharedPreferencesUtil;
import torvito.util.Utils;

@RunWith(RobolectricTestRunner.class)
public class OfferTabJobsTest {
	private ProfileOfferTabFragment tab;
	private RecyclerView list;
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		OffersSession.login();
		tab = OffersSession.host(ProfileOfferTabFragment.newInstance(null));
		list = (RecyclerView) tab.getView().findViewById(R.id.recycle_view);
	}

	@After
	public void tearDown() {
		Config.OFFERS_IN_APP = false;
		System.clearProperty("http.proxyHost");
	}

	private OfferAdapter adapter() {
		return (OfferAdapter) list.getAdapter();
	}

	private <T> List<T> rows(Class<T> type) {
		List<T> out = new ArrayList<>();
		for (int i = 0; i < adapter().getItemCount(); i++)
			if (type.isInstance(adapter().getItem(i)))
				out.add(type.cast(adapter().getItem(i)));
		return out;
	}

	private void refresh() {
		tab.refreshOffers(tab.getActivity());
		OffersSession.idleUntil(() -> rows(OfferAdTall.class).size() == 3 && rows(OfferGigsCategory.class).size() == 2
				&& rows(OfferGigs.class).size() == 1 && rows(OfferPartner.class).size() == 5);
	}

	/** Taps the view with the id in the first row whose item passes. */
	private void tapRow(int id, Predicate<Object> item) {
		View v = OffersSession.rowView(list, id, x -> x.getTag() instanceof Integer && item.test(adapter().getItem((Integer) x.getTag())));
		assertNotNull("no row view", v);
		OffersSession.tap(v);
	}

	private static Predicate<Object> ad(String title) {
		return o -> o instanceof OfferAdTall && ((OfferAdTall) o).getAd().title.equals(title);
	}

	private static Predicate<Object> partner(int type) {
		return o -> o instanceof OfferPartner && ((OfferPartner) o).getPartnerType() == type;
	}

	private Intent started() {
		return OffersSession.lastStarted();
	}

	@Test
	public void d1_refreshShowsServerOffersGigsMiscAndPartners() {
		refresh();
		assertEquals("Puzzle Quest", rows(OfferAdTall.class).get(0).getAd().title);
		assertEquals(1, rows(OfferMisc.class).size());
		assertEquals(2, rows(OfferGigsCategory.class).size());
		assertEquals(5, rows(OfferPartner.class).size());
	}

	@Test
	public void d1_aNoticeWithOnlyOffersOnStillListsTheOffers() {
		com.google.gson.JsonObject notice = testing.ProfileSession.serverData().getAsJsonObject("notice"), saved = notice.deepCopy();
		try {
			for (String k : new String[]{"gig", "video", "code", "trialpay", "peanutlab", "adscendmedia"})
				notice.getAsJsonObject(k).addProperty("enable", false);
			notice.addProperty("allow_daily_gem", false);
			new torvito.backend.NoticeBackend().fetchNotice();
			tab.refreshOffers(tab.getActivity());
			OffersSession.idleUntil(() -> rows(OfferAdTall.class).size() == 3);
			assertEquals(3, rows(OfferAdTall.class).size());
		} finally {
			for (String k : saved.keySet())
				notice.add(k, saved.get(k));
		}
	}

	@Test
	public void d2_inAppOfferTapConfirmsInstallThenTracksAndOpensTheOffer() {
		Config.OFFERS_IN_APP = true;
		refresh();
		tapRow(R.id.offer_ad_container, ad("Road Runner"));
		OffersSession.confirm(tab.getActivity(), "install_dialog");
		Intent browser = started();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertTrue(browser.getDataString(), browser.getDataString().contains("/click/?aid=a102&sid=") && browser.getDataString().contains("&icid="));
		Intent ping = shadowOf((android.app.Application) app).getNextStartedService();
		Robolectric.buildIntentService(HeadRequestService.class, ping).create().handleIntent();
		assertTrue(server.MooServer.clickLog.stream().anyMatch(c -> c.startsWith("HEAD aid=a102&sid=")));
		assertEquals(1, SyncTable.find(SyncTable.class, "app_id = ?", "com.example.runner").get(0).getStatus());
	}

	@Test
	public void d3_offerTapHandsTheAdToTheInstalledCompanionApp() {
		SharedPreferencesUtil prefs = new SharedPreferencesUtil(app);
		prefs.putString("update_response", prefs.get("update_response", "").replace("\"moocash_id\":[]", "\"moocash_id\":[\"com.example.moocash\"]"));
		PackageInfo companion = new PackageInfo();
		companion.packageName = "com.example.moocash";
		shadowOf(app.getPackageManager()).installPackage(companion);
		refresh();
		tapRow(R.id.offer_ad_container, ad("Quick Notes"));
		Intent handOff = started();
		assertEquals("com.example.moocash", handOff.getComponent().getPackageName());
		assertEquals("torvito.activity.ProfileActivity", handOff.getComponent().getClassName());
		assertTrue(handOff.getStringExtra("lockscreen_ad").contains("\"ad_id\":\"a103\""));
	}

	@Test
	public void d4_skipFromTheCardMenuDropsTheOfferOnTheServer() {
		refresh();
		tapRow(R.id.offer_ad_options, ad("Puzzle Quest"));
		ListView menu = (ListView) shadowOf((android.app.Application) app).getLatestPopupWindow().getContentView();
		menu.performItemClick(null, 0, 0);
		OffersSession.confirm(tab.getActivity(), "skip_ad_dialog");
		OffersSession.idleUntil(() -> rows(OfferAdTall.class).size() == 2);
		assertEquals(2, rows(OfferAdTall.class).size());
		assertFalse(rows(OfferAdTall.class).stream().anyMatch(r -> r.getAd().ad_id.equals("a101")));
		assertEquals(HeadRequestService.class.getName(), shadowOf((android.app.Application) app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void d5_spinClaimsTheDailyGemAndSchedulesTheNextReminder() {
		refresh();
		tapRow(R.id.spin, o -> o instanceof OfferMisc);
		assertNotNull(tab.getActivity().getSupportFragmentManager().findFragmentByTag("gem_dialog"));
		AlarmManager alarms = (AlarmManager) tab.getContext().getSystemService(Context.ALARM_SERVICE);
		OffersSession.idleUntil(() -> shadowOf(alarms).peekNextScheduledAlarm() != null);
		assertEquals("1", ProfileBackend.getProfile().profile.gems);
		assertEquals(DailyGemReceiver.class.getName(),
				shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void d6_watchOpensPassiveVideos() {
		refresh();
		tapRow(R.id.watch, o -> o instanceof OfferMisc);
		assertEquals(PassiveVideoActivity.class.getName(), started().getComponent().getClassName());
	}

	@Test
	public void d7_mooCodeOpensTheRedeemPage() {
		refresh();
		tapRow(R.id.moocode, o -> o instanceof OfferMisc);
		Intent page = started();
		assertEquals(WebviewActivity.class.getName(), page.getComponent().getClassName());
		assertEquals(Link.moocodeUrl, page.getStringExtra("other_url"));
		assertEquals("MooCode", page.getStringExtra("webview.title"));
	}

	@Test
	public void d8_trialPayRowFiresTheOfferWallEvent() {
		refresh();
		ShadowLog.clear();
		tapRow(R.id.offer_partner_container, partner(1));
		OffersSession.confirm(tab.getActivity(), "third_party_dialog");
		assertTrue(ShadowLog.getLogsForTag("Trialpay").stream().anyMatch(l -> l.msg.endsWith("offer_wall")));
	}

	@Test
	public void d9_peanutLabsRowOpensTheSurveyWall() {
		refresh();
		tapRow(R.id.offer_partner_container, partner(2));
		OffersSession.confirm(tab.getActivity(), "third_party_dialog");
		Intent page = started();
		assertEquals("peanutlabs_page", page.getStringExtra("webview.type.page"));
		assertTrue(page.getStringExtra("pl_url").contains("userGreeting.php?userId=" + ProfileBackend.getUid() + "-"));
	}

	@Test
	public void d10_adscendRowOpensTheOfferWall() {
		refresh();
		tapRow(R.id.offer_partner_container, partner(3));
		OffersSession.confirm(tab.getActivity(), "third_party_dialog");
		assertEquals(OffersActivity.class.getName(), started().getComponent().getClassName());
	}

	@Test
	public void d11_affiliateRowShowsItsInstructionsThenOpensTheBrowser() {
		refresh();
		tapRow(R.id.offer_partner_container, o -> o instanceof OfferPartner && ((OfferPartner) o).getAffiliate() != null
				&& "f2".equals(((OfferPartner) o).getAffiliate().id));
		OffersSession.idle();
		TextView title = tab.getActivity().getSupportFragmentManager().findFragmentByTag("third_party_dialog").getView().findViewById(R.id.title);
		assertEquals("shop", title.getText().toString());
		OffersSession.confirm(tab.getActivity(), "third_party_dialog");
		Intent browser = started();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertTrue(browser.getDataString().endsWith("/aff/shop/"));
	}

	@Test
	public void d12_gigTilesOpenTheGigScreens() {
		refresh();
		tapRow(R.id.gig_tasks_container, o -> o instanceof OfferGigs);
		Intent video = started();
		assertEquals(YoutubeActivity.class.getName(), video.getComponent().getClassName());
		assertTrue(video.getBooleanExtra("is_featured", false));
		tapRow(R.id.gig_cat_container, o -> o instanceof OfferGigsCategory && ((OfferGigsCategory) o).isPageOpen());
		assertEquals("auto_redirect_page", started().getStringExtra("webview.type.page"));
	}

	@Test
	public void d13_onAProxyTheVipRowOpensTheVipPage() {
		System.setProperty("http.proxyHost", "proxy.invalid");
		refresh();
		tapRow(R.id.vip_container, o -> o instanceof OfferVip);
		Intent page = started();
		assertEquals("redeem.type.page", page.getStringExtra("webview.type.page"));
		assertEquals(Link.vipCashoutUrl, page.getStringExtra("tracking_url"));
	}

	@Test
	public void d15_installStepsAreSyncedAndShownBeforeTheOffer() {
		OffersSession.idleUntil(() -> InstallStepBackend.hasTutorialText("u101"));
		Config.OFFERS_IN_APP = true;
		new SharedPreferencesUtil(app).putBoolean("dialog_install", true);
		refresh();
		tapRow(R.id.offer_ad_container, ad("Puzzle Quest"));
		OffersSession.idle();
		View dialog = tab.getActivity().getSupportFragmentManager().findFragmentByTag("install_step_dialog").getView();
		TextView steps = (TextView) dialog.findViewById(R.id.install_step);
		assertTrue(steps.getText().toString(), steps.getText().toString().startsWith("Install Puzzle Quest and finish the first level."));
	}

	@Test
	public void d15_aStepKeyWithSpacesIsStoredUnderItsTrimmedKey() {
		OffersSession.idleUntil(() -> InstallStepBackend.hasTutorialText("u101"));
		JsonObject steps = ProfileSession.serverData().getAsJsonObject("install_steps");
		steps.add(" u109 ", steps.get("u101"));
		try {
			InstallStepTable marker = InstallStepTable.findById(InstallStepTable.class, 1L);
			marker.setTimeStamp(0);
			marker.save();
			new InstallStepBackend().syncInstallSteps();
			OffersSession.idleUntil(() -> InstallStepBackend.hasTutorialText("u109"));
			assertTrue(InstallStepBackend.hasTutorialText("u109"));
		} finally {
			steps.remove(" u109 ");
		}
	}

	@Test
	public void d16_anEmptyOfferListCarriesTheNoOfferFlag() {
		for (Ad ad : ((AdsResponse) new AdBackend().fetchAllAds().getData()).ads)
			assertTrue(InstalledBackend.postSkippedApp(ad, 0).isSuccess());
		assertTrue(((AdsResponse) new AdBackend().fetchAllAds().getData()).no_offer);
	}

	@Test
	public void d16_noOffersRowLeadsToTheLuckyDraw() {
		AdsResponse offers = (AdsResponse) new AdBackend().fetchAllAds().getData();
		for (Ad ad : offers.ads)
			assertTrue(InstalledBackend.postSkippedApp(ad, 0).isSuccess());
		tab.refreshOffers(tab.getActivity());
		OffersSession.idleUntil(() -> rows(OfferLoading.class).size() == 1);
		assertNotNull(tab.getActivity().getSupportFragmentManager().findFragmentByTag("no_app_offer_dialog"));
		View row = OffersSession.rowView(list, R.id.message, v -> ((TextView) v).getText().toString().contains(app.getString(R.string.no_ads)));
		CharSequence text = ((TextView) row).getText();
		((android.text.Spanned) text).getSpans(0, text.length(), ClickableSpan.class)[0].onClick(row);
		Intent draw = started();
		assertEquals(LuckyDrawActivity.class.getName(), draw.getComponent().getClassName());
		assertTrue(draw.getStringExtra("other_url").contains("/redeem_draw/?op=redirect&pid=19&time="));
	}

	/** Hands the adapter the server's offers with the given profile and notice, as the tab does. */
	private void show(ProfileResponse profile, NoticeResponse notice, boolean noOffers) {
		AdsResponse offers = (AdsResponse) new AdBackend().fetchAllAds().getData();
		if (noOffers)
			offers.ads = new Ad[0];
		adapter().updateData(offers, profile, notice);
		OffersSession.idle();
	}

	private int position(Object item) {
		for (int i = 0; i < adapter().getItemCount(); i++)
			if (adapter().getItem(i) == item)
				return i;
		return -1;
	}

	@Test
	public void d17_onAProxyAProfileWithoutClickCountersGetsTheVipRowOrTheNoOffersRow() {
		refresh();
		System.setProperty("http.proxyHost", "proxy.invalid");
		ProfileResponse profile = ProfileBackend.getProfile();
		profile.profile.current_vpn_click = null;
		profile.profile.max_vpn_click = null;
		show(profile, null, false);
		assertEquals(1, rows(OfferVip.class).size());
		assertEquals(0, rows(OfferAdTall.class).size());
		show(profile, NoticeBackend.getCachedNotice(), true);
		assertEquals(1, rows(OfferLoading.class).size());
	}

	@Test
	public void d18_spinOfAMemberWithNoFreeGemYetClaimsIt() {
		refresh();
		ProfileResponse profile = ProfileBackend.getProfile();
		profile.profile.last_free_gem = null;
		show(profile, NoticeBackend.getCachedNotice(), false);
		tapRow(R.id.spin, o -> o instanceof OfferMisc);
		assertNotNull(tab.getActivity().getSupportFragmentManager().findFragmentByTag("gem_dialog"));
	}

	@Test
	public void d19_aQuestRowBoundAgainStopsCountingWhenTheListIsCleared() {
		refresh();
		ProfileResponse profile = ProfileBackend.getProfile();
		profile.profile.quest = new Profile.Quest();
		profile.profile.quest.content = "Ends in %s";
		profile.profile.quest.quest_end_time = Utils.currentUnixTime() + 3600;
		show(profile, NoticeBackend.getCachedNotice(), false);
		RecyclerView.ViewHolder first = adapter().onCreateViewHolder(list, 13), second = adapter().onCreateViewHolder(list, 13);
		adapter().onBindViewHolder(first, 0);
		adapter().onBindViewHolder(second, 0);
		adapter().clear();
		TextView text = (TextView) first.itemView.findViewById(R.id.quest_sub_content);
		text.setText("");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals("", text.getText().toString());
	}

	@Test
	public void d20_theLoadingMarkShowsOnlyOnTheCardOfItsOffer() {
		refresh();
		List<OfferAdTall> cards = rows(OfferAdTall.class);
		RecyclerView.ViewHolder card = adapter().onCreateViewHolder(list, 3);
		View loading = card.itemView.findViewById(R.id.offer_ad_loading);
		adapter().onBindViewHolder(card, position(cards.get(0)));
		cards.get(0).setLoading(true);
		adapter().onBindViewHolder(card, position(cards.get(1)));
		assertEquals(View.GONE, loading.getVisibility());
		cards.get(0).setLoading(true);
		assertEquals(View.GONE, loading.getVisibility());
		cards.get(1).setLoading(true);
		assertEquals(View.VISIBLE, loading.getVisibility());
	}
}
