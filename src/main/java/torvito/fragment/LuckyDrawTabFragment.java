/*
 * Shows one tab of the lucky draw screen as a web page whose URL and init string depend on a tab
 * type taken from the arguments. newInstance and onCreate set the tab type. onCreateView then
 * builds the URL, and onViewCreated hands the URL and init string to the web view client. After
 * each page load the client reads a lucky_draw_result value from the page to update the payment
 * flag. The tab refreshes when a local broadcast with action webview.receiver arrives, which
 * LuckyDrawWebViewFragment's script bridge sends, and this tab's own bridge asks LuckyDrawActivity
 * to refresh its fragments.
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

import torvito.activity.LuckyDrawActivity;
import torvito.backend.Link;
import torvito.backend.model.LuckDrawWonResponse;
import torvito.core.App;
import torvito.core.BackgroundWorker;

import com.google.gson.JsonParseException;
import com.moolocker.R;

public class LuckyDrawTabFragment extends ExtendWebViewFragment
        implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, BackgroundWorker.Callbacks {

    private View rootView;
    private WebView webView;

    private String url;
    /**
     * 0 selects the default tab and 1 and 2 the two other views; any other value acts like 0.
     */
    private int tabType = 0;

    /**
     * Registered in onAttach and removed in onDetach, so it only hears broadcasts while the
     * fragment is attached.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Without a host context the refresh is skipped.
            if (getContext() == null) return;

            onRefresh();
        }
    };

    public static LuckyDrawTabFragment newInstance(Bundle args) {
        LuckyDrawTabFragment instance = new LuckyDrawTabFragment();
        // A copy, as the adapters reuse args for the next tab; onCreate reads it back when the
        // system recreates the tab.
        instance.setArguments(new Bundle(args));
        instance.tabType = args.getInt("lucky_draw_tab_type");
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing key gives 0, the default tab.
        tabType = getArguments().getInt("lucky_draw_tab_type");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_gigs_tab, container, false);
        webView = (WebView) rootView.findViewById(R.id.web);
        // Built here because buildUrl reads tabType, which onCreate has set by this point.
        url = buildUrl();
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        WebSettings settings = webView.getSettings();
        settings.setAppCacheEnabled(false);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        String init = null;
        // For tabType 2 the init string ends in .init.2 and buildUrl adds vw=win; for 0 or an
        // unknown value neither suffix is used.
        switch (tabType) {
            case 1: {
                init = "lucky_draw_webview_tab.init.1"; break;
            }
            case 2: {
                init = "lucky_draw_webview_tab.init.2"; break;
            }
            default: init = "lucky_draw_webview_tab.init"; break;
        }

        webView.setWebChromeClient(new CustomWebChromeClient());
        webView.setWebViewClient(new LuckyDrawCustomWebViewClient(rootView, url, init));
        // Page scripts reach this bridge under the name luckyDraw.
        webView.addJavascriptInterface(new LuckyDrawJavascriptInterface(), "luckyDraw");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter("webview.receiver"));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
    }

    /**
     * The suffix is appended with no separator of its own, and tab types other than 1 and 2 return
     * the base URL unchanged.
     */
    public String buildUrl() {
        String url = Link.redeemDrawsUrl;
        if (tabType == 1) url += "vw=mmbr";
        else if (tabType == 2) url += "vw=win";
        return url;
    }

    public class LuckyDrawCustomWebViewClient extends ExtendWebViewFragment.CustomWebViewClient {

        public LuckyDrawCustomWebViewClient(View rootView, String initUrl, String initString) {
            super(rootView, initUrl, initString);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Runs after every page load. A null, empty or malformed result leaves paymentEnabled
            // as it was.
            evaluateJavascript("lucky_draw_result", new EvalCallback() {
                @Override
                public void onResult(String results) {
                    if (results == null || results.isEmpty() || results.equals("null")) return;

                    LuckDrawWonResponse response;
                    try {
                        response = App.getGson().fromJson(results, LuckDrawWonResponse.class);
                    } catch (JsonParseException e) {
                        return;
                    }
                    paymentEnabled = response.enablePayment;
                }
            });
        }
    }

    public class LuckyDrawJavascriptInterface extends ExtendWebViewFragment.CustomJavascriptInterface {

        @Override
        @JavascriptInterface
        public void attachTag(String clickName, String color) {
            super.attachTag(clickName, color);
            // Runs after the base handling, so the tag is attached before the activity refreshes
            // its tabs.
            LuckyDrawActivity.refreshFragments();
        }
    }
}
