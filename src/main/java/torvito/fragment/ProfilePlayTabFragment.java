package torvito.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import torvito.backend.Link;

import com.moolocker.R;

/**
 * Play tab of the profile: the mooplay page. Pages report the balance through updateGem, which
 * keeps the last game page here, so the tab returns to it when rebuilt, or to the start page once
 * the gems run out.
 */
public class ProfilePlayTabFragment extends ExtendWebViewFragment {

    private static boolean noGems;
    private static String playUrl;

    private View rootView;
    private WebView webView;
    private String url;

    public static ProfilePlayTabFragment newInstance(Bundle args) {
        ProfilePlayTabFragment instance = new ProfilePlayTabFragment();
        instance.setArguments(args == null ? new Bundle() : args);
        return instance;
    }

    public static void updatePlayState(boolean noGems, String url) {
        ProfilePlayTabFragment.noGems = noGems;
        if (url != null || noGems) {
            playUrl = url;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_profile_redeem_tab, container, false);
        webView = (WebView) rootView.findViewById(R.id.web);
        url = buildUrl();
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        webView.setWebViewClient(new PlayCustomWebViewClient(rootView, url, "play_tab_webview.init"));
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webView.addJavascriptInterface(new PlayJavascriptInterface(), "play");
    }

    private String buildUrl() {
        return (!noGems && playUrl != null) ? playUrl : Link.mooplayUrl;
    }

    private class PlayCustomWebViewClient extends CustomWebViewClient {

        public PlayCustomWebViewClient(View rootView, String initUrl, String initString) {
            super(rootView, initUrl, initString);
        }
    }

    private class PlayJavascriptInterface extends CustomJavascriptInterface {

    }
}
