package moo.locker.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.arlib.floatingsearchview.FloatingSearchView;
import com.arlib.floatingsearchview.util.view.SearchInputView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import common.R;
import moo.locker.activity.LockScreenActivity;
import moo.locker.backend.SearchBackend;
import moo.locker.backend.model.AppSuggestion;
import moo.locker.backend.model.Search;
import moo.locker.service.LogSearchService;
import testing.LockscreenSupport;

/** The search page of the lock screen (SearchView, page 0). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LockscreenSupport.NoWallpaper.class)
public class SearchJobsTest {
	private Application app;
	private ActivityController<LockScreenActivity> controller;
	private LockScreenActivity activity;
	private SearchBackend searches;

	@Before
	public void setUp() {
		app = LockscreenSupport.setUp();
		LockscreenSupport.grantPermissions(app);
		searches = new SearchBackend(app);
	}

	/** Opens the lock screen and swipes to the search page, which focuses the search bar. */
	private EditText openSearch() throws Exception {
		controller = Robolectric.buildActivity(LockScreenActivity.class).setup();
		activity = controller.get();
		LockscreenSupport.pager(activity).setCurrentItem(0);
		FloatingSearchView bar = LockscreenSupport.find(LockscreenSupport.overlay(activity), FloatingSearchView.class);
		assertTrue(LockscreenSupport.waitFor(bar::isSearchBarFocused));
		return LockscreenSupport.find(LockscreenSupport.overlay(activity), SearchInputView.class);
	}

	private RecyclerView results() {
		return (RecyclerView) LockscreenSupport.overlay(activity).findViewById(R.id.search_results_list);
	}

	/** The suggestion row at position, as the list shows it. */
	private View row(int position) {
		RecyclerView.Adapter adapter = results().getAdapter();
		RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(results(), adapter.getItemViewType(position));
		adapter.onBindViewHolder(holder, position);
		return holder.itemView;
	}

	/** Clicks the suggestion row at position, as the list shows it. */
	private void click(int position) {
		row(position).findViewById(R.id.content).performClick();
	}

	/** After the lock screen closed: the page or app it opens. */
	private Intent opened() {
		assertTrue(activity.isFinishing());
		controller.destroy();
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void webSearchOpensResultsAndIsRemembered() throws Exception {
		EditText input = openSearch();
		input.setText("cheap shoes");
		input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));

		Intent view = opened();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertTrue(view.getDataString().startsWith(moo.locker.backend.AppConfig.lockscreenSearchUrl));
		assertEquals("cheap shoes", view.getData().getQueryParameter("q"));
		assertEquals("web", view.getData().getQueryParameter("ty"));
		assertEquals("cheap shoes", searches.getHistorySuggestions().get(0).getBody());
	}

	@Test
	public void aRepeatedSearchComesFirstAndADeletedOneGoes() throws Exception {
		searches.saveHistory("weather today", "web", null);
		Thread.sleep(5);
		searches.saveHistory("Puzzle Quest", "offer", "{\"app_id\":\"com.example.puzzle\"}");
		Thread.sleep(5);
		searches.saveHistory("weather today", "web", null);
		assertEquals("weather today", searches.getHistorySuggestions().get(0).getBody());

		searches.deleteHistory("com.example.puzzle");

		assertEquals(1, searches.getHistorySuggestions().size());
	}

	@Test
	public void typingSuggestsOffersAndWebAndFocusShowsHistory() throws Exception {
		LockscreenSupport.seedNotice();
		searches.saveSearches(searches.loadSearches());
		searches.saveHistory("weather today", "web", null);
		EditText input = openSearch();
		assertTrue(LockscreenSupport.waitFor(() -> results().getAdapter().getItemCount() == 1));

		input.setText("Puzzle");

		assertTrue(LockscreenSupport.waitFor(() -> results().getAdapter().getItemCount() == 2));
	}

	@Test
	public void offerTitlesShowWhateverLettersTheTypedTextMatches() throws Exception {
		LockscreenSupport.seedNotice();
		Search[] list = searches.loadSearches();
		list[2].title = "Fußball Quest";
		list[2].type = "offer";
		searches.saveSearches(list);
		EditText input = openSearch();
		input.setText("Puzzle_Quest");
		assertTrue(LockscreenSupport.waitFor(() -> results().getAdapter().getItemCount() == 2));
		assertEquals("Puzzle Quest", ((TextView) row(0).findViewById(R.id.body)).getText().toString());

		input.setText("quest");
		assertTrue(LockscreenSupport.waitFor(() -> results().getAdapter().getItemCount() == 3));
		assertEquals("Fußball Quest", ((TextView) row(1).findViewById(R.id.body)).getText().toString());
	}

	@Test
	public void offerSuggestionOpensInTheRewardsApp() throws Exception {
		LockscreenSupport.seedNotice(app.getPackageName());
		searches.saveSearches(searches.loadSearches());
		EditText input = openSearch();
		input.setText("Puzzle");
		assertTrue(LockscreenSupport.waitFor(() -> results().getAdapter().getItemCount() == 2));

		click(0);

		android.net.Uri url = opened().getData();
		assertTrue(url.toString().startsWith(moo.locker.backend.AppConfig.lockscreenSearchUrl));
		assertEquals("offer", url.getQueryParameter("ty"));
		assertEquals("com.example.puzzle", url.getQueryParameter("q"));
		assertEquals("Puzzle Quest", url.getQueryParameter("title"));
	}

	@Test
	public void installedAppSuggestionLaunchesTheAppAndLogsIt() throws Exception {
		LockscreenSupport.seedNotice();
		searches.refreshInstalledApps(true);
		EditText input = openSearch();
		input.setText("Moo Lock");
		assertTrue(LockscreenSupport.waitFor(() -> results().getAdapter().getItemCount() == 2));

		click(0);

		Intent log = shadowOf(app).getNextStartedService();
		assertEquals(LogSearchService.class.getName(), log.getComponent().getClassName());
		assertEquals(app.getPackageName(), log.getStringExtra("installed_app_id"));
		assertEquals(app.getPackageName(), opened().getPackage());
		AppSuggestion remembered = searches.getHistorySuggestions().get(0);
		assertEquals("Moo Locker", remembered.getBody());

		Robolectric.buildService(LogSearchService.class, log).create().startCommand(0, 1);
		java.lang.reflect.Field field = server.MooServer.class.getDeclaredField("searchLog");
		field.setAccessible(true);
		java.util.List<?> serverLog = (java.util.List<?>) field.get(null);
		assertTrue(LockscreenSupport.waitFor(() -> serverLog.contains(app.getPackageName() + " Moo Locker")));
	}

	@Test
	public void forcedUpdateTurnsSuggestionsOff() throws Exception {
		LockscreenSupport.seedForcedUpgrade();
		searches.saveSearches(searches.loadSearches());
		EditText input = openSearch();

		input.setText("Puzzle");

		assertTrue(LockscreenSupport.waitFor(() -> results().getAdapter().getItemCount() > 0));
		assertEquals(1, results().getAdapter().getItemCount());
	}
}
