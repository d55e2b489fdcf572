/*
 * Shows the cashback history page from the profile URL in a web view, with JavaScript and DOM
 * storage on and a script bridge named history_cashback. The URL is stored in the inherited
 * currentUrl and handed to the web view client as its start address. Both nested classes add
 * nothing to their base classes.
 */
package torvito.fragment;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import torvito.backend.Link;
import torvito.core.BackgroundWorker;
import torvito.core.Config;

import com.moolocker.R;

public class ProfileDrawHistoryTabFragment extends ExtendWebViewFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, BackgroundWorker.Callbacks {

    private View rootView;
    private WebView webView;

    public static ProfileDrawHistoryTabFragment newInstance(Bundle args) {
        ProfileDrawHistoryTabFragment instance = new ProfileDrawHistoryTabFragment();
        instance.setArguments(args == null ? new Bundle() : args);
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_redeem_webview, container, false);
        webView = (WebView) rootView.findViewById(R.id.web);

        // Written to the base class field currentUrl, which onViewCreated then passes to the
        // client.
        currentUrl = buildUrl();
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        webView.setWebViewClient(new HistoryWebViewClient(rootView, currentUrl, "history_tab_webview.init"));

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webView.addJavascriptInterface(new HistoryJavascriptInterface(), "history_cashback");
    }

    /**
     * The query is appended with no leading separator; with Config.debugHistory on the URL ends in
     * ty=history&htype=cashback&dbg=1, otherwise it ends without &dbg=1.
     */
    private String buildUrl() {
        String url = Link.profileUrl;
        url += "ty=history&htype=cashback";
        url += (Config.debugHistory ? "&dbg=1" : "");

        return url;
    }

    private class HistoryWebViewClient extends CustomWebViewClient {

        public HistoryWebViewClient(View rootView, String initUrl, String initString) {
            super(rootView, initUrl, initString);
        }
    }

    /**
     * Adds nothing, so page scripts get the base bridge's methods under the name history_cashback.
     */
    private class HistoryJavascriptInterface extends CustomJavascriptInterface {

    }
}
