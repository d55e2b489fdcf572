package torvito.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.a.a.a.IabHelper;
import com.moolocker.R;
import com.onesignal.OneSignal;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import testing.LocalServer;
import testing.ProfileSession;
import testing.WebSession;
import torvito.activity.WebviewActivity;
import torvito.activity.YoutubeActivity;
import torvito.backend.Link;
import torvito.backend.ProfileBackend;
import torvito.util.SharedPreferencesUtil;

/** G: the page's script calls ExtendWebViewFragment.CustomJavascriptInterface as the WebView hands it over. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebSession.RestoreShadow.class)
public class JsBridgeJobsTest {
	private static final String PAGE = "https://app.rewards.example/offer/?id=5";
	private WebviewActivity activity;
	private ShadowWebView web;
	private ExtendWebViewFragment.CustomJavascriptInterface js;

	@Before
	public void setUp() {
		LocalServer.start();
	}

	@After
	public void tearDown() {
		IabHelper.setTestPurchase("coins_100", null);
		OneSignal.sendTag("lucky_draw", null);
	}

	private void open(String type, String name, String... extras) {
		activity = WebSession.openPage(type, extras);
		web = shadowOf(WebSession.webView(activity));
		js = (ExtendWebViewFragment.CustomJavascriptInterface) WebSession.bridge(activity, name);
	}

	private void openOffer() {
		open("other_page", "webview", "tracking_url", PAGE);
	}

	private Intent next() {
		return shadowOf(activity).getNextStartedActivity();
	}

	private DialogFragment dialog(String tag) {
		WebSession.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
		return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
	}

	@Test
	public void performClickOpensEachLinkOnItsScreen() {
		openOffer();
		js.performClick("https://app.rewards.example/cashout/?ty=a", null);
		Intent redeem = next();
		assertEquals("redeem.type.page", redeem.getStringExtra("webview.type.page"));
		assertEquals("https://app.rewards.example/cashout/?ty=a", redeem.getStringExtra("tracking_url"));
		js.performClickCustomUA("https://app.rewards.example/task/?id=3");
		Intent gigs = next();
		assertEquals("gigs_page", gigs.getStringExtra("webview.type.page"));
		assertTrue(gigs.getBooleanExtra("is_webview_custom_ua", false));
		js.performClick("https://app.rewards.example/wheel/?play=1", "Spin");
		Intent spin = next();
		assertEquals("spin_page", spin.getStringExtra("webview.type.page"));
		assertEquals("Spin", spin.getStringExtra("extendWebViewFragment.title"));
		js.performClick("https://app.rewards.example/profile/?ty=faq");
		assertEquals("faq.page", next().getStringExtra("webview.type.page"));
		js.performClick("https://news.example.org/a");
		Intent view = next();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://news.example.org/a", view.getDataString());
		js.performClick("redeem", "https://app.rewards.example/cashout/?ty=b");
		assertEquals("https://app.rewards.example/cashout/?ty=b", next().getStringExtra("tracking_url"));
		js.performClick("luckyDraw");
		assertEquals(torvito.activity.LuckyDrawActivity.class.getName(), next().getComponent().getClassName());
	}

	@Test
	public void showDialogShowsServerDialogOnceAndItsButtonCallsThePage() {
		openOffer();
		String json = "{\"title\":\"Bonus\",\"content\":\"Get **5**\",\"buttons\":[{\"name\":\"Go\",\"type\":\"close\",\"callback\":\"bonusTaken()\"}]}";
		js.showDialog("bonus", json);
		DialogFragment shown = dialog("dialog_template");
		assertTrue(new SharedPreferencesUtil(activity).getBoolean("bonus", false));
		android.view.ViewGroup buttons = shown.getDialog().findViewById(R.id.buttons);
		buttons.getChildAt(0).performClick();
		WebSession.idleUntil(() -> "javascript:bonusTaken()".equals(web.getLastLoadedUrl()));
		assertEquals("javascript:bonusTaken()", web.getLastLoadedUrl());
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("dialog_template"));

		js.showDialog("bonus", json);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("dialog_template"));
	}

	@Test
	public void showDialogButtonWithoutTypeClosesTheDialog() {
		openOffer();
		js.showDialog("welcome", "{\"title\":\"Welcome\",\"buttons\":[{\"name\":\"OK\"}]}");
		android.view.ViewGroup buttons = dialog("dialog_template").getDialog().findViewById(R.id.buttons);
		buttons.getChildAt(0).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("dialog_template"));
	}

	@Test
	public void showDialogWithIntervalWaitsForTheIntervalToPass() {
		openOffer();
		String json = "{\"title\":\"Daily\"}";
		js.showDialog("daily", json, 3600);
		assertNotNull(dialog("dialog_template"));
		dialog("dialog_template").dismiss();
		js.showDialog("daily", json, 3600);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("dialog_template"));
	}

	@Test
	public void iapPurchaseIsConsumedAndHandedToThePageForVerification() {
		openOffer();
		ProfileSession.login();
		IabHelper.setTestPurchase("coins_100", "{\"orderId\":\"GPA.1\",\"productId\":\"coins_100\"}");
		js.iap("coins_100", "shop_item_9");
		WebSession.idleUntil(() -> web.getLastLoadedUrl().startsWith("javascript:validateSignature"));
		String pay = new SharedPreferencesUtil(activity).getString("shop_item_9", "");
		assertTrue(pay, pay.startsWith(PAGE + "&op=pay&pmt=googleplay&view=json&pck=shop_item_9&data={\"orderId\":\"GPA.1\",\"productId\":\"coins_100\"}&sign="));
		String sign = pay.substring(pay.indexOf("&sign=") + 6);
		assertEquals("javascript:validateSignature('{\"orderId\":\"GPA.1\",\"productId\":\"coins_100\"}', '" + sign + "')", web.getLastLoadedUrl());
		assertTrue(new ProfileBackend(activity).requestUrl(pay).isSuccess()); // the server verifies the purchase with its signature

		js.triggerCallbackListener("paid()", "moopay");
		assertEquals("", new SharedPreferencesUtil(activity).getString("shop_item_9", ""));
		assertEquals("", new SharedPreferencesUtil(activity).getString("iap_pid", ""));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void iapWithoutPaymentTellsTheUserItFailed() {
		openOffer();
		js.iap("coins_100", "7");
		WebSession.idleUntil(() -> WebSession.showsText(activity, "Payment failed"));
		assertTrue(WebSession.showsText(activity, "Payment failed"));
		assertEquals(PAGE, web.getLastLoadedUrl());
	}

	@Test
	public void confirmTicketSendsTheChosenCountToThePage() {
		openOffer();
		js.confirmTicket(500, 10, 50, "buyTickets");
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNull("no dialog before the page finished", activity.getSupportFragmentManager().findFragmentByTag("lucky_draw_dialog"));

		WebSession.finishPage(activity);
		js.confirmTicket(500, 10, 50, "buyTickets");
		Dialog shown = dialog("lucky_draw_dialog").getDialog();
		shown.findViewById(R.id.add).performClick();
		shown.findViewById(R.id.positive_button).performClick();
		assertEquals("javascript:buyTickets(2)", web.getLastLoadedUrl());
	}

	@Test
	public void openGallerySendsThePickedImageToThePage() throws Exception {
		openOffer();
		js.openGallery("onImage");
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "proof.jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		String js = web.getLastLoadedUrl();
		assertTrue(js, js.startsWith("javascript:onImage(\"") && js.endsWith("\"," + (double) (file.length() / 1024) + ")"));
	}

	@Test
	public void openLinkSendsStoreLinksToTheStoreApp() {
		openOffer();
		js.openLink("https://play.google.com/store/apps/details?id=com.game.x");
		Intent store = next();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.game.x", store.getDataString());
		js.openExternalApp("https://www.facebook.com/moo", "fb://page/123");
		assertEquals("fb://page/123", next().getDataString());
		js.callIntercom();
		assertTrue(next().getDataString().contains("facebook.com/"));
	}

	@Test
	public void attachTagTagsTheUserForPushAndShowsTheMessage() throws Exception {
		openOffer();
		js.attachTag("lucky_draw", "joined", "You are in!");
		JSONObject[] tags = new JSONObject[1];
		OneSignal.getTags(t -> tags[0] = t);
		assertEquals("joined", tags[0].getString("lucky_draw"));
		assertTrue(WebSession.showsText(activity, "You are in!"));
	}

	@Test
	public void encryptPostsTheGameResultAndRunsTheServersCallback() {
		openOffer();
		js.encrypt(Link.mooplayUrl, "42");
		WebSession.idleUntil(() -> web.getLastLoadedUrl().startsWith("javascript:onEncrypted"));
		assertEquals("javascript:onEncrypted(\"42\")", web.getLastLoadedUrl());
	}

	@Test
	public void encryptRetriesThreeTimesThenAsksAboutTheConnection() {
		openOffer();
		js.encrypt("https://app.rewards.example/mooplay/?op=missing", "42");
		String message = activity.getString(R.string.no_internet_connection_try_again);
		WebSession.idleUntil(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			TextView m = d == null ? null : d.findViewById(android.R.id.message);
			return m != null && message.equals(m.getText().toString());
		});
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(PAGE, web.getLastLoadedUrl());
	}

	@Test
	public void updateGemShowsAndStoresTheNewBalance() {
		ProfileSession.login();
		open("spin_page", "play", "spin_url", Link.wheelUrl + "?play=1");
		js.updateGem(12, 3400);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("12", ((TextView) activity.findViewById(R.id.total_gem)).getText().toString());
		assertEquals("3,400", ((TextView) activity.findViewById(R.id.total_coin)).getText().toString());
		assertEquals("3,400", ProfileBackend.getProfile().profile.coin);
		assertEquals("12", ProfileBackend.getProfile().profile.gems);
	}

	@Test
	public void checkAppUsageReportsAccessUseAndInstallTime() throws Exception {
		openOffer();
		android.content.pm.PackageInfo game = new android.content.pm.PackageInfo();
		game.packageName = "com.game.x";
		game.firstInstallTime = System.currentTimeMillis() - 3600000;
		shadowOf(activity.getPackageManager()).installPackage(game);
		long now = System.currentTimeMillis();
		shadowOf((android.app.usage.UsageStatsManager) activity.getSystemService("usagestats")).addUsageStats(android.app.usage.UsageStatsManager.INTERVAL_YEARLY,
				org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName("com.game.x")
						.setFirstTimeStamp(game.firstInstallTime).setLastTimeStamp(now).setLastTimeUsed(now).setTotalTimeInForeground(600000).build());
		android.app.AppOpsManager appOps = (android.app.AppOpsManager) activity.getSystemService("appops");
		shadowOf(appOps).setMode(android.app.AppOpsManager.OP_GET_USAGE_STATS, android.os.Process.myUid(), activity.getPackageName(), android.app.AppOpsManager.MODE_IGNORED);
		JSONObject denied = new JSONObject(js.checkAppUsage("com.game.x"));
		assertFalse(denied.getBoolean("enabled"));
		assertEquals(0, denied.getLong("appUsageTime"));
		js.enableAppUsagePermission("usageGranted()");
		assertEquals("android.settings.USAGE_ACCESS_SETTINGS", next().getAction());

		shadowOf(appOps).setMode(android.app.AppOpsManager.OP_GET_USAGE_STATS, android.os.Process.myUid(), activity.getPackageName(), android.app.AppOpsManager.MODE_ALLOWED);
		WebSession.controller.pause().resume();
		assertEquals("javascript:usageGranted()", web.getLastLoadedUrl());
		JSONObject granted = new JSONObject(js.checkAppUsage("com.game.x"));
		assertTrue(granted.getBoolean("enabled"));
		assertEquals(600000, granted.getLong("appUsageTime"));
		assertEquals(game.firstInstallTime, granted.getLong("appInstalledTime"));
	}

	@Test
	public void confirmDialogAndPromptAnswerThePage() {
		openOffer();
		js.confirmDialog("Skip?", "Skip this task", "skipped()");
		android.support.v7.app.AlertDialog confirm = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		confirm.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		WebSession.idleUntil(() -> "javascript:skipped()".equals(web.getLastLoadedUrl()));
		assertEquals("javascript:skipped()", web.getLastLoadedUrl());

		js.prompt("rejected");
		android.support.v7.app.AlertDialog prompt = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		prompt.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(prompt.isShowing());
		((TextView) prompt.findViewById(common.R.id.input)).setText("Blurry \"photo\"");
		prompt.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		WebSession.idleUntil(() -> web.getLastLoadedUrl().startsWith("javascript:rejected"));
		assertEquals("javascript:rejected(\"Blurry \\\"photo\\\"\")", web.getLastLoadedUrl());
		assertFalse(prompt.isShowing());
	}

	@Test
	public void callbackListenerRunsTheCallbackInTheWaitingPage() {
		openOffer();
		js.createCallbackListener("task_done");
		Intent trigger = new Intent("task_done").putExtra("callback_param", "reloadTasks()");
		LocalBroadcastManager.getInstance(activity).sendBroadcast(trigger);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("javascript:reloadTasks()", web.getLastLoadedUrl());

		js.popUp("Saved");
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
		js.openYoutubeVideo(true);
		Intent video = next();
		assertEquals(YoutubeActivity.class.getName(), video.getComponent().getClassName());
		assertTrue(video.getBooleanExtra("is_featured", false));
		js.openAutoRedirectPage();
		assertEquals("auto_redirect_page", next().getStringExtra("webview.type.page"));
		js.triggerCallbackListener("done()", "other_action");
		assertTrue(activity.isFinishing());
	}

	@Test
	public void fileChooserHandsThePickedPhotoToTheUploadField() {
		activity = WebSession.openPage("gigs_page", "gigs_link", "https://app.rewards.example/task/?id=4");
		android.webkit.WebView view = WebSession.webView(activity);
		Uri[][] picked = new Uri[1][];
		shadowOf(view).getWebChromeClient().onShowFileChooser(view, uris -> picked[0] = uris, null);
		Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent content = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/*", content.getType());
		Uri photo = Uri.parse("content://media/external/images/media/12");
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(photo));
		assertEquals(photo, picked[0][0]);
	}

	@Test
	public void callFacebookFollowsThePagesRedirectAndOpensFacebook() {
		openOffer();
		js.callFacebook("https://app.rewards.example/fb_redirect/?id=moo.page");
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		WebSession.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		Intent facebook = next();
		assertEquals(Intent.ACTION_VIEW, facebook.getAction());
		assertEquals("https://www.facebook.com/moo.page", facebook.getDataString());
	}

	@Test
	public void loadingAndHistoryHelpersActOnThePage() {
		openOffer();
		js.showCustomLoadingDialog("Checking...");
		android.app.ProgressDialog loading = (android.app.ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		js.dismissCustomLoadingDialog();
		assertFalse(loading.isShowing());

		boolean[] refreshed = new boolean[1];
		LocalBroadcastManager.getInstance(activity).registerReceiver(new android.content.BroadcastReceiver() {
			@Override
			public void onReceive(android.content.Context c, Intent i) {
				refreshed[0] = true;
			}
		}, new android.content.IntentFilter("force_refresh"));
		js.refreshProfile();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(refreshed[0]);

		android.support.v4.widget.SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeContainer);
		js.setLoading(true);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(swipe.isRefreshing());
		js.onUploadComplete();
		assertFalse(swipe.isRefreshing());
		js.showProgress(true);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(swipe.isRefreshing());
		js.clearHistory();
		assertFalse(web.wasClearHistoryCalled());
		WebSession.finishPage(activity);
		assertTrue(web.wasClearHistoryCalled());
		assertFalse(swipe.isRefreshing());

		new SharedPreferencesUtil(activity).putBoolean("enable_referral", true);
		js.clearReferralCache();
		assertFalse(new SharedPreferencesUtil(activity).getBoolean("enable_referral", false));
	}

	@Test
	public void refreshAndShareFromAProfileTab() {
		ProfileSession.login();
		torvito.activity.ProfileActivity home = ProfileSession.openHome(new Intent(RuntimeEnvironment.getApplication(), torvito.activity.ProfileActivity.class));
		android.webkit.WebView view = WebSession.tabPage(home, "invite");
		ShadowWebView tab = shadowOf(view);
		String page = tab.getLastLoadedUrl();
		view.loadUrl("javascript:void(0)");
		ExtendWebViewFragment.CustomJavascriptInterface invite = (ExtendWebViewFragment.CustomJavascriptInterface) tab.getJavascriptInterface("invite");
		invite.performClick("refresh", null);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNotNull(home.getSupportFragmentManager().findFragmentByTag("gem_dialog"));
		assertEquals(page, tab.getLastLoadedUrl());

		invite.performClick("share", null);
		Intent share = ProfileSession.started(i -> Intent.ACTION_CHOOSER.equals(i.getAction()));
		Intent text = share.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(text.getStringExtra(Intent.EXTRA_TEXT).contains(ProfileBackend.getProfile().profile.invite_code));
	}
}
