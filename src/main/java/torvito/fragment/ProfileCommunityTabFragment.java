/*
 * Shows the community chart page from Link.chartUrl in a web view with JavaScript and DOM storage
 * on and a script bridge named community. After each page load it may badge the parent
 * ProfileFragment's community tab, using the inherited isTimeExpired check on the community_chart
 * key.
 */
package torvito.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import torvito.backend.Link;

import com.moolocker.R;

public class ProfileCommunityTabFragment extends ExtendWebViewFragment {

    private View rootView;
    private WebView webView;
    private String url;

    public static ProfileCommunityTabFragment newInstance(Bundle args) {
        ProfileCommunityTabFragment instance = new ProfileCommunityTabFragment();
        instance.setArguments(args == null ? new Bundle() : args);
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_profile_redeem_tab, container, false);
        webView = (WebView) rootView.findViewById(R.id.web);
        url = buildUrl();
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The client gets the URL built in onCreateView, so that method must run first.
        webView.setWebViewClient(new CommunityCustomWebViewClient(rootView, url, "chart_webview.init"));
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webView.addJavascriptInterface(new CommunityJavascriptInterface(), "community");
    }

    private String buildUrl() {
        return Link.chartUrl;
    }

    private class CommunityCustomWebViewClient extends CustomWebViewClient {

        public CommunityCustomWebViewClient(View rootView, String initUrl, String initString) {
            super(rootView, initUrl, initString);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Stops when the activity is gone or finishing, or when the fragment is not nested in
            // a parent.
            if (getActivity() == null || getActivity().isFinishing()) return;
            if (getParentFragment() == null) return;

            // The parent must be a ProfileFragment or the cast fails; the badge is only turned on
            // here, never off.
            if (isTimeExpired("community_chart")) {
                ((ProfileFragment) getParentFragment()).setTabBadge("community", true, "community_chart");
            }
        }
    }

    /**
     * Adds nothing, so page scripts get the base bridge's methods under the name community.
     */
    private class CommunityJavascriptInterface extends CustomJavascriptInterface {

    }
}
