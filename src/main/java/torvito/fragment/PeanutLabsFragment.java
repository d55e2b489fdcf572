/*
 * Shows an external survey page in a web view with a toolbar, loading the pl_url argument once per
 * created view. The web view client works with pendingUrl. An error stores the failing URL and
 * swaps the page for an error panel. The retry button reloads that URL and clears it, and a
 * finished load shows the page again only while nothing is pending. Cookies are accepted on resume
 * and synced after each page load, and handleBack lets the host step back through the page history
 * first.
 */
package torvito.fragment;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import torvito.core.Logger;

import com.moolocker.R;

public class PeanutLabsFragment extends Fragment implements View.OnClickListener {

    /**
     * False for each new view; onStart sets it so later starts keep the page.
     */
    private boolean loaded;

    /**
     * pendingUrl holds the URL of the last failed load until retry reloads it, and is null while
     * no error is outstanding.
     */
    private String url, pendingUrl;

    private WebView webView;
    private Toolbar toolbar;
    private Button retryButton;
    private ProgressBar progressBar;
    private LinearLayout errorLayout;
    private TextView errorLabel;

    public static PeanutLabsFragment newInstance(Bundle args) {
        PeanutLabsFragment instance = new PeanutLabsFragment();
        instance.setArguments(args == null ? new Bundle() : args);
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // A missing argument leaves url null.
            url = bundle.getString("pl_url");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_peanutlabs, container, false);

        webView = (WebView) view.findViewById(R.id.web);
        webView.setWebViewClient(new PeanutLabsWebViewClient());
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        progressBar = (ProgressBar) view.findViewById(common.R.id.loading_indicator);
        errorLayout = (LinearLayout) view.findViewById(R.id.error);
        errorLabel = (TextView) view.findViewById(R.id.error_label);
        retryButton = (Button) view.findViewById(R.id.retry);
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        // A new view has a new, empty WebView, so onStart loads the URL into it.
        loaded = false;

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        // The cast requires an AppCompatActivity host; the toolbar found in onCreateView becomes
        // its action bar, which works because onActivityCreated runs after the view exists.
        activity.setSupportActionBar(toolbar);
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("PeanutLabs");
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The URL loads only on the first start of each view. Returning from the background keeps
        // the current page and history.
        if (loaded) {
            return;
        }
        loaded = true;
        webView.loadUrl(url);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The retry listener is set only between onResume and onPause. It is cleared again in
        // onPause.
        retryButton.setOnClickListener(this);

        CookieManager cookieManager = CookieManager.getInstance();
        // On releases before API 21, CookieSyncManager needs createInstance before the getInstance
        // calls in onPause and onPageFinished can return it.
        if (Build.VERSION.SDK_INT < 21) CookieSyncManager.createInstance(getContext());
        cookieManager.setAcceptCookie(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        retryButton.setOnClickListener(null);
        CookieSyncManager.getInstance().stopSync();
    }

    public boolean handleBack() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.retry) {
            errorLayout.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            // pendingUrl is cleared right after the load starts, so when that load finishes
            // without error onPageFinished shows the web view and hides the spinner again.
            webView.loadUrl(pendingUrl);
            pendingUrl = null;
        }
    }

    public class PeanutLabsWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Logger.debug("peanutlab:onPageStarted:" + url);
            super.onPageStarted(view, url, favicon);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            CookieSyncManager.getInstance().sync();
            // After an error pendingUrl is set, so a finish callback for the failed load keeps the
            // error panel in place instead of revealing the page.
            if (pendingUrl == null) {
                webView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

            // Kept for the retry button; a later error overwrites it with the newer failing URL.
            pendingUrl = failingUrl;
            progressBar.setVisibility(View.GONE);
            webView.setVisibility(View.GONE);
            errorLabel.setText(R.string.connection_problem);
            errorLayout.setVisibility(View.VISIBLE);
        }
    }

}
