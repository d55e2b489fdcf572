package torvito.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.moolocker.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import testing.ProfileSession;
import testing.WebSession;
import torvito.fragment.LuckyDrawTabFragment;
import torvito.fragment.LuckyDrawWebViewFragment;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebSession.RestoreShadow.class)
public class LuckyDrawJobsTest {
	private static final String DRAW = "http://127.0.0.1/redeem_draw/?pid=7";

	@Before
	public void setUp() {
		android.webkit.CookieSyncManager.createInstance(RuntimeEnvironment.getApplication());
		ProfileSession.login();
	}

	/** Opens a draw page, finishes its load and answers its lucky_draw_result read with result. */
	private static WebviewActivity draw(String result) {
		WebviewActivity page = WebSession.open(new Intent().putExtra("webview.type.page", "lucky_draw_page").putExtra("lucky_draw_link", DRAW));
		WebSession.loaded(page);
		WebSession.finishPage(page);
		WebSession.answer(page, result);
		shadowOf(Looper.getMainLooper()).idle();
		return page;
	}

	private static android.view.View dialog(WebviewActivity page, String tag) {
		return ((DialogFragment) page.getSupportFragmentManager().findFragmentByTag(tag)).getView();
	}

	/** I1: the Popular, Winners and My draw tabs load the draw lists. */
	@Test
	public void luckyDrawActivityListsDrawsInThreeTabs() {
		LuckyDrawActivity activity = Robolectric.buildActivity(LuckyDrawActivity.class).setup().get();
		String[] urls = new String[3];
		int i = 0;
		for (Fragment f : activity.getSupportFragmentManager().getFragments())
			if (f instanceof LuckyDrawTabFragment) {
				ShadowWebView web = shadowOf((WebView) f.getView().findViewById(R.id.web));
				ProfileSession.await(() -> web.getLastLoadedUrl() != null);
				urls[i++] = web.getLastLoadedUrl();
			}
		assertTrue(urls[0], urls[0].endsWith("/redeem_draws/?"));
		assertTrue(urls[1], urls[1].endsWith("/redeem_draws/?vw=win"));
		assertTrue(urls[2], urls[2].endsWith("/redeem_draws/?vw=mmbr"));
	}

	/** I1: after the system recreates the screen (rotation), each tab loads its own list again. */
	@Test
	public void recreatedTabsLoadTheirOwnLists() {
		org.robolectric.android.controller.ActivityController<LuckyDrawActivity> c = Robolectric.buildActivity(LuckyDrawActivity.class).setup();
		c.recreate();
		java.util.List<String> urls = new java.util.ArrayList<>();
		for (Fragment f : c.get().getSupportFragmentManager().getFragments())
			if (f instanceof LuckyDrawTabFragment) {
				ShadowWebView web = shadowOf((WebView) f.getView().findViewById(R.id.web));
				ProfileSession.await(() -> web.getLastAdditionalHttpHeaders() != null);
				urls.add(web.getLastLoadedUrl());
			}
		assertEquals(3, urls.size());
		assertTrue(urls.get(0), urls.get(0).endsWith("/redeem_draws/?"));
		assertTrue(urls.get(1), urls.get(1).endsWith("/redeem_draws/?vw=win"));
		assertTrue(urls.get(2), urls.get(2).endsWith("/redeem_draws/?vw=mmbr"));
	}

	/** I2: a draw result that is null or malformed JSON changes nothing instead of crashing the app. */
	@Test
	public void nullOrMalformedDrawResultIsIgnored() {
		assertFalse(draw("null").isFinishing());
		assertFalse(draw("{\"content\":").isFinishing());
	}

	/** I1: the onboarding dialog that the system re-creates with the activity closes on "don't show". */
	@Test
	public void recreatedOnboardingDialogClosesOnDontShow() {
		org.robolectric.android.controller.ActivityController<LuckyDrawActivity> c = Robolectric.buildActivity(LuckyDrawActivity.class).setup();
		c.recreate();
		c.get().getSupportFragmentManager().findFragmentByTag("dialog_ticket_on_boarding").getView().findViewById(R.id.dont_show).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(c.get().getSupportFragmentManager().findFragmentByTag("dialog_ticket_on_boarding"));
	}

	/** I2: buying 5 tickets in the ticket dialog hands the count to the page's callback. */
	@Test
	public void ticketPurchaseCallsBackIntoThePage() {
		WebviewActivity page = draw("{\"enablePayment\":true}");
		((LuckyDrawWebViewFragment.LuckyDrawJavascriptInterface) shadowOf((WebView) page.findViewById(R.id.web))
				.getJavascriptInterface("luckyDraw")).confirmTicket(1000, 10, 100, "buyTicket");
		shadowOf(Looper.getMainLooper()).idle();

		android.view.View ticket = dialog(page, "lucky_draw_dialog");
		ticket.findViewById(R.id.ticket_5).performClick();
		ticket.findViewById(R.id.positive_button).performClick();

		assertEquals("javascript:buyTicket(5)", shadowOf((WebView) page.findViewById(R.id.web)).getLastLoadedUrl());
	}

	/** Opens the ticket dialog of a draw page whose result is result. */
	private static android.view.View ticketDialog(String result, int userCoin, int ticketLeft, int coinPerTicket) {
		WebviewActivity page = draw(result);
		((LuckyDrawWebViewFragment.LuckyDrawJavascriptInterface) shadowOf((WebView) page.findViewById(R.id.web))
				.getJavascriptInterface("luckyDraw")).confirmTicket(userCoin, ticketLeft, coinPerTicket, "buyTicket");
		shadowOf(Looper.getMainLooper()).idle();
		return dialog(page, "lucky_draw_dialog");
	}

	/** I2: with coins for no ticket (payment off), add keeps the count at 0. */
	@Test
	public void ticketAddWithTooFewCoinsStaysAtZero() {
		android.view.View ticket = ticketDialog("{}", 50, 10, 100);
		ticket.findViewById(R.id.add).performClick();
		assertEquals("0", ((TextView) ticket.findViewById(R.id.ticketAdded)).getText().toString());
	}

	/** I2: after the count is cleared, subtract leaves it empty and add makes it 1. */
	@Test
	public void ticketAddAfterClearedCountGivesOne() {
		android.view.View ticket = ticketDialog("{\"enablePayment\":true}", 1000, 10, 100);
		TextView count = ticket.findViewById(R.id.ticketAdded);
		count.setText("");
		ticket.findViewById(R.id.subtract).performClick();
		ticket.findViewById(R.id.add).performClick();
		assertEquals("1", count.getText().toString());
	}

	/** I2: a won draw shows the win dialog; confirming opens the redeem page and closes the draw. */
	@Test
	public void wonDrawIsClaimedOnTheRedeemPage() {
		WebviewActivity page = draw("{\"content\":\"an iPhone\",\"link\":\"http://127.0.0.1/cashout/?pid=7\"}");

		dialog(page, "lucky_draw_win_dialog").findViewById(R.id.positive_button).performClick();

		Intent redeem = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("redeem.type.page", redeem.getStringExtra("webview.type.page"));
		assertEquals("http://127.0.0.1/cashout/?pid=7", redeem.getStringExtra("tracking_url"));
		assertTrue(page.isFinishing());
	}

	/** I3: the redeem page's luck_draw_finish broadcast closes the draw list. */
	@Test
	public void luckDrawFinishClosesTheDrawList() {
		LuckyDrawActivity activity = Robolectric.buildActivity(LuckyDrawActivity.class).setup().get();

		LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("luck_draw_finish"));
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(activity.isFinishing());
	}
}
