/*
 * Shows a web page in a toolbar screen, in one of two modes chosen from the arguments. When both
 * url and title are given it uses a scrolling layout for that page; when neither is given it shows
 * the cashback page with a search menu. onCreate reads the arguments, onCreateView picks the
 * layout and sets up the action bar, and onViewCreated gives initialUrl() to the web client and
 * enables JavaScript. Search submissions rebuild the address and reload, and the web client, after
 * each page, syncs cookies, scrolls to the top and, in search mode, titles the bar from the kw
 * parameter.
 */
package torvito.fragment;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import torvito.backend.Link;
import torvito.core.BackgroundWorker;
import torvito.core.Config;
import torvito.dialog.MooDialog;
import moo.locker.util.AppResources;
import torvito.util.Utils;

import com.moolocker.R;

import java.util.Map;

public class CashbackWebViewFragment extends ExtendWebViewFragment
    implements SwipeRefreshLayout.OnRefreshListener, SearchView.OnQueryTextListener, View.OnClickListener, View.OnFocusChangeListener, BackgroundWorker.Callbacks, MooDialog.Listener {

  private WebView webView;
  private View rootView;
  private NestedScrollView scrollView;
  private String url;
  private String title;
  /**
   * The search term given in the arguments; it only affects the address when url is null.
   */
  private String query;

  private MenuItem searchItem;
  private SearchView searchView;

  public static CashbackWebViewFragment newInstance(Bundle bundle) {
    CashbackWebViewFragment fragment = new CashbackWebViewFragment();
    fragment.setArguments(bundle == null ? new Bundle() : bundle);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Needed for onCreateOptionsMenu to be called at all.
    setHasOptionsMenu(true);
    Bundle bundle = getArguments();
    if (bundle != null) {
      url = bundle.getString("url");
      title = bundle.getString("title");
      query = bundle.getString("query");
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Only having both url and title selects the scrolling layout; in every other case scrollView
    // stays null.
    if (url != null && title != null) {
      rootView = inflater.inflate(R.layout.fragment_redeem_webview, container, false);
      scrollView = (NestedScrollView) rootView.findViewById(common.R.id.scrollView);
    } else {
      rootView = inflater.inflate(R.layout.fragment_offer_webview, container, false);
    }

    Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
    AppCompatActivity activity = (AppCompatActivity) getActivity();
    if (activity != null) {
      activity.setSupportActionBar(toolbar);
      ActionBar actionBar = activity.getSupportActionBar();
      if (actionBar != null) {
        // The query title and primary colour apply only when both are null; if just one is set,
        // the title is cleared.
        if (url == null && title == null) {
          actionBar.setTitle(query);
          actionBar.setBackgroundDrawable(new ColorDrawable(AppResources.getColor(R.color.primary)));
        } else {
          actionBar.setTitle(null);
        }
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
      }
    }

    webView = (WebView) rootView.findViewById(R.id.web);
    return rootView;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    webView.setWebViewClient(new CustomWebViewClient(rootView, initialUrl(), "cashback_webview.init"));

    WebSettings webSettings = webView.getSettings();
    webSettings.setJavaScriptEnabled(true);
    webSettings.setDomStorageEnabled(true);
    webView.addJavascriptInterface(new CashbackJavascriptInterface(), "cashback");
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    // The search menu exists only in search mode, so searchItem and searchView stay null
    // otherwise.
    if (url == null && title == null) {
      inflater.inflate(R.menu.menu_cashback, menu);
      searchItem = menu.findItem(R.id.search);
      if (searchItem != null) {
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        if (searchView != null) {
          SearchView.SearchAutoComplete searchAutoCompleteTextView = (SearchView.SearchAutoComplete) searchView.findViewById(common.R.id.search_src_text);
          if (searchAutoCompleteTextView != null) {
            searchAutoCompleteTextView.setHintTextColor(Color.WHITE);
          }
          searchView.setIconifiedByDefault(true);
          searchView.setOnQueryTextListener(this);
          searchView.setOnQueryTextFocusChangeListener(this);
        }
      }
    }
    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public void onStop() {
    super.onStop();
    // Collapses the search field when the screen stops so it comes back closed.
    if (searchItem != null) {
      MenuItemCompat.collapseActionView(searchItem);
    }
  }

  /**
   * Without a url, the query is appended encoded: "shoes" gives cashbackUrl + "?kw=shoes", and null
   * gives the bare link. With a url, the query is ignored.
   */
  private String buildUrl(String query) {
    if (url == null) {
      return Link.cashbackUrl + (query == null ? "" : "?kw=" + Uri.encode(query));
    }

    // The debug flag appends dbg=1 with the right separator: "a?b=1" becomes "a?b=1&dbg=1", and
    // "a" becomes "a?dbg=1".
    if (Config.WEBVIEW_DEBUG) {
      return url + (url.contains("?") ? "&" : "?") + "dbg=1";
    }
    return url;
  }

  private String initialUrl() {
    return buildUrl(query);
  }

  private class CashbackJavascriptInterface extends CustomJavascriptInterface {
  }

  public class CustomWebViewClient extends ExtendWebViewFragment.CustomWebViewClient {

    public CustomWebViewClient(View rootView, String url, String tag) {
      super(rootView, url, tag);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      super.onPageFinished(view, url);
      // Pushes the web view's cookies to persistent storage after each page.
      CookieSyncManager.getInstance().sync();
      // Only the scrolling layout has a scroll view; it returns to the top for each new page.
      if (scrollView != null) {
        scrollView.pageScroll(View.FOCUS_UP);
      }
      webView.setVisibility(View.VISIBLE);

      if (CashbackWebViewFragment.this.url == null && CashbackWebViewFragment.this.title == null && getActivity() != null) {
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
          // The title comes from the finished address, not from the typed query: "?kw=shoes" shows
          // "shoes", and an empty or missing kw shows the cashback label.
          Map<String, String> map = Utils.parseUrlParams(url);
          String query = map.containsKey("kw") ? map.get("kw") : null;
          query = (query != null && query.isEmpty()) ? null : query;
          actionBar.setTitle(query == null ? getString(R.string.cashback) : query);
        }
      }
    }
  }

  @Override
  public boolean onQueryTextSubmit(String query) {
    // An empty submission still builds "?kw=" with nothing after it, and the title falls back to
    // the cashback label.
    String url = buildUrl(query);
    ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
    if (actionBar != null) {
      actionBar.setTitle(query.isEmpty() ? getString(R.string.cashback) : query);
    }
    setUrlAndLoad(url);
    MenuItemCompat.collapseActionView(searchItem);
    // Returning true marks the submit as handled, so SearchView takes no default action.
    return true;
  }

  @Override
  public boolean onQueryTextChange(String s) {
    return false;
  }

  @Override
  public void onFocusChange(View view, boolean hasFocus) {
    // Gaining focus sets the hint; losing it collapses the field so it does not stay open empty.
    if (hasFocus) {
      searchView.setQueryHint(getString(common.R.string.search));
    } else {
      MenuItemCompat.collapseActionView(searchItem);
    }
  }
}
