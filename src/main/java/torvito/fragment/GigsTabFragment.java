/*
 * Shows one tab of the gigs list as a WebView page. The URL comes from the tab's gigs type, or,
 * for type 0, from a filter link, plus an app_use flag for usage-stats permission. Two local
 * broadcasts feed state into the tab. "gigs_task_id_receiver", heard only by type 0, stores a
 * submitted task id. "gigs_force_refresh_receiver" marks the tab for reload. onResume consumes
 * that state by calling the page's setDraw or by refreshing. Page scripts call performClick
 * through the "gigs" object to open a single gig in WebviewActivity, and the host can drive back
 * navigation through canGoBack and goBack.
 */
package torvito.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import torvito.activity.WebviewActivity;
import torvito.backend.Link;
import torvito.common.AppUsageStateManager;

import com.moolocker.R;

import java.util.Locale;

public class GigsTabFragment extends ExtendWebViewFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    private int gigsType;
    private String filterLink;
    private String url;
    private WebView webView;
    /**
     * An empty string means nothing is pending. The broadcast sets it, and onResume clears it once
     * it has been handed to the page.
     */
    private String submittedTaskId = "";

    private View rootView;

    /**
     * Set by forceRefreshReceiver and consumed in onResume, but only when no submitted task id is
     * pending.
     */
    private boolean forceRefresh;

    private BroadcastReceiver taskIdReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Clears any pending refresh, so the next resume only draws the submitted task and
            // does not also reload on a later resume.
            submittedTaskId = intent.getStringExtra("submitted_task_id");
            forceRefresh = false;
        }
    };

    private BroadcastReceiver forceRefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            forceRefresh = true;
        }
    };

    public static GigsTabFragment newInstance(Bundle args) {
        GigsTabFragment fragment = new GigsTabFragment();
        // A copy, as the adapter reuses args for the next tab; onAttach reads it back when the
        // system recreates the tab.
        fragment.setArguments(new Bundle(args));
        // These fields are filled here as well, and onAttach overwrites them with the same values
        // from the copied bundle.
        fragment.gigsType = args.getInt("gigs_type");
        fragment.filterLink = args.getString("filter_link");
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_gigs_tab, container, false);
        webView = (WebView) rootView.findViewById(R.id.web);
        // Built here because onAttach has already restored gigsType and filterLink, and
        // getContext() is available for the permission check.
        url = buildUrl();
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        WebSettings settings = webView.getSettings();
        // Caching is off, so every load asks the server for the current task list.
        settings.setAppCacheEnabled(false);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        String digest;
        // Types 1 to 3 get their own tag. Type 0 and any other value share the plain
        // "gigs_webview_tab.init" tag.
        switch (gigsType) {
            case 1:
                digest = "gigs_webview_tab.init.1";
                break;
            case 2:
                digest = "gigs_webview_tab.init.2";
                break;
            case 3:
                digest = "gigs_webview_tab.init.3";
                break;
            default:
                digest = "gigs_webview_tab.init";
                break;
        }
        webView.setWebViewClient(new GigsCustomWebViewClient(rootView, url, digest));
        webView.addJavascriptInterface(new GigsJavascriptInterface(), "gigs");
    }

    /**
     * Returns false until the view has been created, so the host falls back to its own back
     * handling.
     */
    public boolean canGoBack() {
        return webView != null && webView.canGoBack();
    }

    public void goBack() {
        if (webView != null) {
            webView.goBack();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        gigsType = getArguments().getInt("gigs_type");
        filterLink = getArguments().getString("filter_link");
        // Only the type 0 tab listens for submitted task ids, so that broadcast updates just one
        // tab. Every tab listens for the forced refresh.
        if (gigsType == 0) {
            LocalBroadcastManager.getInstance(context).registerReceiver(taskIdReceiver, new IntentFilter("gigs_task_id_receiver"));
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(forceRefreshReceiver, new IntentFilter("gigs_force_refresh_receiver"));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Unregistering uses the same gigsType condition as registration in onAttach.
        if (getContext() != null && gigsType == 0) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(taskIdReceiver);
        }

        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(forceRefreshReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!submittedTaskId.isEmpty() && gigsType == 0) {
            // Posting queues the script call on the WebView's UI thread. The id is cleared inside
            // the runnable, so each submission is drawn only once.
            webView.post(new Runnable() {
                @Override
                public void run() {
                    // The id is placed inside a double-quoted script string. For example, "42-1"
                    // becomes javascript:setDraw("42-1").
                    webView.loadUrl("javascript:setDraw(\"" + submittedTaskId + "\")");
                    submittedTaskId = "";
                }
            });
        } else if (forceRefresh) {
            // The pending submitted id takes priority, so a forced refresh only happens when no id
            // is waiting.
            onRefresh();
            forceRefresh = false;
        }
    }

    public String buildUrl() {
        String newTaskUrl = Link.tasksUrl;
        String typeParam = "ty=" + gigsType;
        // app_use is 0 while usage-stats permission is still needed and 1 once it has been
        // granted.
        String permission = String.format(Locale.US, "&app_use=%d", (AppUsageStateManager.needsUsageStatsPermission(getContext()) ? 0 : 1));

        // The filter link is used only by the type 0 tab, and "&app_use" is appended to it, so it
        // is expected to already carry a query. With gigsType 2 and no filter, the result is
        // tasksUrl plus "ty=2&app_use=1".
        if (filterLink != null && this.gigsType == 0) {
            newTaskUrl = filterLink + permission;
        } else {
            newTaskUrl = newTaskUrl + typeParam + permission;
        }
        return newTaskUrl;
    }

    public class GigsCustomWebViewClient extends CustomWebViewClient {
        GigsCustomWebViewClient(View rootView, String url, String tag) {
            super(rootView, url, tag);
        }
    }

    public class GigsJavascriptInterface extends CustomJavascriptInterface {
        @JavascriptInterface
        @SuppressWarnings("unused") //invokable from js app, NOT delete android studio method!
        public void performClick(String url, int taskId) {
            Intent intent = new Intent(getContext(), WebviewActivity.class);
            intent.putExtra("webview.type.page", "gigs_page");
            intent.putExtra("gigs_link", url);
            intent.putExtra("gigs_id", taskId);
            startActivity(intent);
        }
    }
}
