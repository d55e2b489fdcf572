/*
 * Shows the spin wheel page in a WebView, under a toolbar with up navigation and with coin and gem
 * counters. onCreate picks the url and onCreateView binds the toolbar and counters. onViewCreated
 * attaches a web client that copies each loaded page's title into the action bar, and onResume
 * refreshes the counters from the cached profile.
 */
package torvito.fragment;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import torvito.backend.Link;
import torvito.backend.ProfileBackend;
import torvito.backend.model.ProfileResponse;
import torvito.core.Analytics;

import com.moolocker.R;

public class SpinWheelWebViewFragment extends ExtendWebViewFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    private View rootView;
    private WebView webView;
    private String spinUrl;
    private AppCompatActivity activity;

    public static SpinWheelWebViewFragment newInstance(Bundle data) {
        SpinWheelWebViewFragment fragment = new SpinWheelWebViewFragment();
        fragment.setArguments(data == null ? new Bundle() : data);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle data = getArguments();
        if (data != null) {
            spinUrl = data.getString("spin_url");
        }

        // A spin_url argument overrides the default; when it is absent, including with empty
        // arguments, the wheel url from Link is used.
        if (spinUrl == null) {
            spinUrl = Link.wheelUrl;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_spin_webview, container, false);
        Analytics.trackScreen("SpinWheelWebViewFragment");

        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        // The activity is kept in a field because the web client reads its action bar after every
        // page load.
        activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            activity.setSupportActionBar(toolbar);
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle("");
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowHomeEnabled(true);
            }
        }

        webView = rootView.findViewById(R.id.web);

        // The coin and gem containers are shown here, and their text views are stored in the
        // inherited coinView and gemsView fields, which onResume fills.
        rootView.findViewById(R.id.coin_container).setVisibility(View.VISIBLE);
        coinView = rootView.findViewById(R.id.total_coin);
        rootView.findViewById(R.id.gem_container).setVisibility(View.VISIBLE);
        gemsView = rootView.findViewById(R.id.total_gem);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        webView.setWebViewClient(new PlayCustomWebViewClient(rootView, spinUrl, "SpinWheelWebViewFragment.init"));
        // Page scripts reach this interface under the name play.
        webView.addJavascriptInterface(new PlayJavascriptInterface(), "play");
    }

    private class PlayJavascriptInterface extends CustomJavascriptInterface {}

    private class PlayCustomWebViewClient extends CustomWebViewClient {
        PlayCustomWebViewClient(View rootView, String originUrl, String tag) {
            super(rootView, originUrl, tag);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // The title, blanked when the toolbar was set up, is replaced by the page's own title
            // once loading finishes.
            if (activity.getSupportActionBar() != null)
                activity.getSupportActionBar().setTitle(view.getTitle());
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_play, menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Counters refresh on each resume, so they pick up changes made while another screen was
        // on top; without a cached profile they keep their old text.
        ProfileResponse profileResponse = ProfileBackend.getProfile();
        if (profileResponse != null && profileResponse.profile != null) {
            if (coinView != null)
                coinView.setText(profileResponse.profile.coin);

            if (gemsView != null)
                gemsView.setText(profileResponse.profile.gems);
        }
    }
}
