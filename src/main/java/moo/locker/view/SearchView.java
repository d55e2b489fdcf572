/*
 * Lock-screen search panel: a FloatingSearchView over a grid of suggestions, in an Activity that
 * every navigation path casts to LockScreenActivity. Typing asks SearchBackend for suggestions,
 * and focusing with an empty query shows saved history. A submitted query or clicked suggestion
 * logs an analytics event and opens a search URL or an installed app through the host; most paths
 * also save history. suggestionsEnabled gates both suggestion sources and is set by onUpdateState,
 * as this view is the UpdateHelper listener when a cached notice exists. A ViewSession runs from
 * attach to detach.
 */
package moo.locker.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import com.arlib.floatingsearchview.FloatingSearchView;
import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion;
import com.arlib.floatingsearchview.util.adapter.GestureDetectorListenerAdapter;

import common.R;

import java.util.List;

import moo.locker.adapter.SuggestionAdapter;
import moo.locker.adapter.span.SuggestionSpanSizeLookup;
import moo.locker.activity.LockScreenActivity;
import moo.locker.core.Analytics;
import moo.locker.core.AppConfig;
import moo.locker.backend.NoticeBackend;
import moo.locker.backend.SearchBackend;
import moo.locker.backend.model.AppSuggestion;
import moo.locker.backend.model.NoticeResponse;
import moo.locker.backend.model.Search;
import android.support.v7.widget.CustomGridLayoutManager;
import moo.locker.common.UpdateHelper;
import moo.locker.common.ViewSession;
import moo.locker.gesture.ViewCallback;
import moo.locker.service.LogSearchService;
import moo.locker.util.AppUtils;

public class SearchView extends RelativeLayout implements SuggestionAdapter.SuggestionClickListener, UpdateHelper.UpdateListener {
    private boolean ready = false;
    /**
     * True until onUpdateState reports a forced update; it is passed to the suggestion search and
     * checked before history is shown.
     */
    private boolean suggestionsEnabled = true;

    private ViewSession session;

    private SuggestionAdapter suggestionAdapter;
    private FloatingSearchView searchBar;
    private RecyclerView resultsView;
    private SearchBackend searchBackend;
    private Activity hostActivity;
    private NoticeResponse noticeResponse;

    /**
     * Takes an Activity rather than a plain Context because navigation, starting the log service
     * and closing the keyboard all go through it.
     */
    public SearchView(Activity context) {
        super(context);
        hostActivity = context;
        initialize();
    }

    public void setSearchFocus(boolean isSelected) {
        if (isSelected) {
            searchBar.setSearchFocused(true);
        } else {
            searchBar.clearSearchFocus();
        }
    }

    private void initialize() {
        // Inflated without attaching, so the bar and list are wired up before the single addView
        // below.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.fragment_lockscreen_search, this, false);
        searchBar = (FloatingSearchView) view.findViewById(R.id.floating_search_view);
        resultsView = (RecyclerView) view.findViewById(R.id.search_results_list);

        searchBackend = new SearchBackend(getContext());

        setupSearchBar();
        setupResults();
        addView(view);

        // Only a cached notice is used; without one no update check runs and suggestions stay
        // enabled.
        noticeResponse = NoticeBackend.getCachedNotice();
        if (noticeResponse != null) {
            UpdateHelper.checkUpdate(getContext(), noticeResponse, SearchView.this);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A new session is created on each attach and stopped in onDetachedFromWindow; both
        // callbacks do the same thing, returning the host to its default page and dropping search
        // focus.
        session = new ViewSession(getContext());
        session.setListener(new ViewCallback() {
            @Override
            public void show() {
                ((LockScreenActivity) hostActivity).showDefaultPage();
                searchBar.clearSearchFocus();
            }

            @Override
            public void hide() {
                ((LockScreenActivity) hostActivity).showDefaultPage();
                searchBar.clearSearchFocus();
            }
        });
        session.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        // session is null only if the view was never attached.
        if (session != null) {
            session.stop();
        }
        super.onDetachedFromWindow();
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        // Catches Back before the input method consumes it, but only when searchBar.isSearchBarFocused() is false.
        // The event still goes on to super.
        if (!searchBar.isSearchBarFocused() && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            ((LockScreenActivity) hostActivity).showDefaultPage();
        }
        return super.dispatchKeyEventPreIme(event);
    }

    private void setupResults() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, true);
        resultsView.setLayoutManager(layoutManager);
        resultsView.setItemAnimator(null);

        // Scrolling the results list closes the soft keyboard; returning false leaves the scroll
        // itself to the list.
        final GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureDetectorListenerAdapter() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (hostActivity != null) {
                    com.arlib.floatingsearchview.util.Util.closeSoftKeyboard(hostActivity);
                }
                return false;
            }
        });

        resultsView.addOnItemTouchListener(new com.arlib.floatingsearchview.util.adapter.OnItemTouchListenerAdapter() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                // Pass touches on the results list to the scroll detector
                gestureDetector.onTouchEvent(e);
                // Returning false never claims the touch, so item clicks and scrolling still reach
                // the RecyclerView.
                return false;
            }
        });

        suggestionAdapter = new SuggestionAdapter();
        suggestionAdapter.setClickListener(this);
        resultsView.setAdapter(suggestionAdapter);

        final SuggestionSpanSizeLookup sl = new SuggestionSpanSizeLookup(suggestionAdapter);

        // The grid manager replaces the linear one set above: its span count is the lookup's
        // largest span, and the lookup gives each item's width in spans from the adapter.
        final CustomGridLayoutManager glm = new CustomGridLayoutManager(getContext(), sl.getMaxSpan());
        glm.setSpanSizeLookup(sl);
        resultsView.setLayoutManager(glm);
    }

    private void setupSearchBar() {
        searchBar.setOnQueryChangeListener(new FloatingSearchView.OnQueryChangeListener() {
            @Override
            public void onSearchTextChanged(String oldQuery, final String newQuery) {
                // Only a change from a non-empty to an empty query clears the list; an
                // empty-to-empty change, and any non-empty query, goes to the backend.
                if (!oldQuery.equals("") && (newQuery.equals("") || newQuery.length() == 0)) {
                    suggestionAdapter.clearItems();
                } else {
                    // newQuery is final because the callback uses it to tag the results, and a
                    // null result list leaves the current items shown.
                    searchBackend.searchSuggestions(getContext(), newQuery, 5, 0L, new SearchBackend.SuggestionCallback() {
                        @Override
                        public void onSuggestions(List<AppSuggestion> results) {
                            if (results != null) {
                                suggestionAdapter.setSuggestions(results, newQuery);
                            }
                        }
                    }, suggestionsEnabled);
                }
            }
        });

        searchBar.setOnSearchListener(new FloatingSearchView.OnSearchListener() {
            @Override
            public void onSuggestionClicked(SearchSuggestion searchSuggestion) {
            }

            @Override
            public void onSearchAction(String query) {
                // An empty submitted query does nothing: no history, analytics or navigation.
                if (query.length() > 0) {
                    // Saved as a web entry with no JSON, unlike suggestion clicks, which keep the
                    // suggestion's JSON.
                    searchBackend.saveHistory(query, "web", null);

                    Bundle params = new Bundle();
                    params.putString("search_query", query);
                    // Turns a braced, comma-separated rendering such as {a=1, b=2} (the map's own form) into a=1&b=2,
                    // appended to the search URL.
                    String paramString = SearchBackend.buildParams("web", params).toString()
                            .replaceAll("[{}]", "")
                            .replace(", ", "&");

                    // The opened URL is the configured search URL followed directly by the joined
                    // params, with no separator added here.
                    Analytics.logEvent("Search", "web", query);
                    ((LockScreenActivity) hostActivity).openUrl(moo.locker.backend.AppConfig.lockscreenSearchUrl + paramString);
                    Log.d("SearchView", "onSearchAction():" + query);
                }
            }
        });

        searchBar.setOnFocusChangeListener(new FloatingSearchView.OnFocusChangeListener() {
            @Override
            public void onFocus() {
                animateValues(0, 150, null);

                // History appears only when the query is empty, so a focus with leftover text
                // keeps the current suggestions.
                if (searchBar.getQuery() != null && searchBar.getQuery().length() == 0) {
                    // Show history suggestions while the query is empty
                    if (suggestionsEnabled) {
                        suggestionAdapter.setSuggestions(searchBackend.getHistorySuggestions());
                    }
                }
                Log.d("SearchView", "onFocus()");
            }

            @Override
            public void onFocusCleared() {
                animateValues(150, 0, null);

                // Hides the soft keyboard for this view's window, using the input method manager
                // from the application context.
                InputMethodManager imm = (InputMethodManager) AppConfig.getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getWindowToken(), 0);

                searchBar.clearFocus();

                Log.d("SearchView", "onFocusCleared()");
            }
        });

        searchBar.setOnHomeActionClickListener(new FloatingSearchView.OnHomeActionClickListener() {
            @Override
            public void onHomeClicked() {
                Log.d("SearchView", "onHomeClicked()");
            }
        });
    }

    private void animateValues(int from, int to, Animator.AnimatorListener listener) {
        ValueAnimator anim = ValueAnimator.ofInt(from, to);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int val = (Integer) animation.getAnimatedValue();
            }
        });

        if (listener != null) {
            anim.addListener(listener);
        }

        anim.setDuration(350);
        anim.start();
    }

    @Override
    public void onSuggestionClick(SearchSuggestion searchSuggestion) {
        // Focus is dropped before any path runs, including the case where the JSON parses to null
        // and nothing else happens.
        searchBar.clearFocus();
        // The cast assumes the adapter only hands out AppSuggestion items.
        AppSuggestion item = (AppSuggestion) searchSuggestion;

        if (item.getJson() != null) {
            // There are three outcomes. JSON naming an installed package opens that app, and JSON
            // for anything else opens a search URL built from its type. No JSON runs a plain web
            // search on the suggestion body.
            Search search = AppConfig.getJsonParser().fromJson(item.getJson(), Search.class);
            if (search != null) {
                if (AppUtils.isPackageInstalled(search.app_id)) {
                    //Open App
                    searchBackend.saveHistory(item.getBody(), "installed", item.getJson());
                    Analytics.logEvent("Search", "installed_app", search.title);

                    // The intent is built on the application context and carries the title and
                    // package id to LogSearchService.
                    Intent logSearchService = new Intent(hostActivity.getApplicationContext(), LogSearchService.class);
                    logSearchService.putExtra("installed_app_title", search.title);
                    logSearchService.putExtra("installed_app_id", search.app_id);

                    hostActivity.startService(logSearchService);
                    ((LockScreenActivity) hostActivity).openNoticeByType(search.app_id, "installed");
                } else {
                    // History keeps the type "web" here, while the params, analytics event and
                    // opened page use search.type.
                    searchBackend.saveHistory(item.getBody(), "web", item.getJson());

                    Bundle params = new Bundle();
                    params.putString("search_query_title", search.title);
                    params.putString("search_query_app_id", search.app_id);
                    // search_query repeats the title, so the search page gets the same query key
                    // as a typed search.
                    params.putString("search_query", search.title);

                    String paramString = SearchBackend.buildParams(search.type, params).toString()
                            .replaceAll("[{}]", "")
                            .replace(", ", "&");

                    Analytics.logEvent("Search", search.type, search.title);
                    ((LockScreenActivity) hostActivity).openNoticeByType(moo.locker.backend.AppConfig.lockscreenSearchUrl + paramString, search.type);
                }
            }
        } else {
            // Without JSON the suggestion is handled like a typed query: its body becomes
            // search_query, the type is "web" and openUrl is used, but no history is saved.
            Bundle params = new Bundle();
            params.putString("search_query", item.getBody());

            String paramString = SearchBackend.buildParams("web", params).toString()
                    .replaceAll("[{}]", "")
                    .replace(", ", "&");

            Analytics.logEvent("Search", "web", item.getBody());
            ((LockScreenActivity) hostActivity).openUrl(moo.locker.backend.AppConfig.lockscreenSearchUrl + paramString);
        }
    }

    /**
     * Of the UpdateHelper callbacks only onUpdateState changes anything here; the others are left
     * empty.
     */
    @Override
    public void runAction(UpdateHelper.CleanupCallback callback) {
    }

    @Override
    public void runRedirect(UpdateHelper.RedirectCallback callback) {
    }

    @Override
    public void onProgress(int completed, int total, boolean isUpgrade) {
    }

    @Override
    public void onUpdateState(boolean updateAvailable, boolean migrationMode, boolean isPlayAvailable) {
        // && binds tighter than ||, so suggestions turn off only when an update is available and
        // the force flag for the current mode is set. For example, updateAvailable true,
        // migrationMode false and force_upgrade true disables them, while migrationMode true with
        // force_migrate false keeps them on. noticeResponse is the notice passed to checkUpdate in
        // initialize.
        if (updateAvailable && (migrationMode && noticeResponse.force_migrate
                || !migrationMode && noticeResponse.force_upgrade)) {
            suggestionsEnabled = false;
        } else {
            suggestionsEnabled = true;
        }
    }

    @Override
    public void onCancel() {
    }
}
