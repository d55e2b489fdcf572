/*
 * Shows the help page in a WebView with its own toolbar. onCreate reads the focus flags and an
 * optional tracking_url from the arguments. onCreateView sets up the action bar and, when no
 * tracking_url was given, builds the URL from the profile base with ty=faq and an anchor picked by
 * the first set focus flag. onViewCreated then hands that URL and a tag to the CustomWebViewClient
 * subclass from ExtendWebViewFragment, and exposes a script object named "faq".
 */
package torvito.fragment;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import torvito.backend.Link;
import torvito.core.BackgroundWorker;
import moo.locker.util.AppResources;

import com.moolocker.R;

public class FaqWebViewFragment extends ExtendWebViewFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, BackgroundWorker.Callbacks {

    private String url;
    private boolean focusPendingCoin;
    private boolean focusReferral;
    private boolean focusInstall;
    private boolean focusRetention;
    private WebView webView;

    private View rootView;

    /**
     * A null bundle is replaced with an empty one, so onCreate always finds arguments and every
     * flag reads as false.
     */
    public static FaqWebViewFragment newInstance(Bundle args) {
        if (args == null) {
            args = new Bundle();
        }

        FaqWebViewFragment fragment = new FaqWebViewFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();

        if (args != null) {
            // Missing keys default to false. Any flag can be set, but buildUrl only uses the first
            // one in its order.
            this.focusPendingCoin = args.getBoolean("focus_pending_coin", false);
            this.focusReferral = args.getBoolean("focus_referral", false);
            this.focusInstall = args.getBoolean("focus_install", false);
            this.focusRetention = args.getBoolean("focus_retention", false);

            // A tracking_url takes the place of the built URL completely. When it is absent, url
            // stays null until onCreateView.
            if (args.getString("tracking_url", null) != null) {
                this.url = args.getString("tracking_url", null);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_faq_webview, container, false);
        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        // The cast requires the host activity to be an AppCompatActivity, so the fragment's
        // toolbar can become its support action bar.
        final AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.setSupportActionBar(toolbar);
        final ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.help);
            actionBar.setBackgroundDrawable(new ColorDrawable(AppResources.getColor(R.color.primary)));
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        webView = (WebView) rootView.findViewById(R.id.web);
        // The null check keeps a tracking_url from onCreate, and also keeps a URL built during an
        // earlier view creation.
        if (url == null) {
            url = buildUrl();
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // By this point url is never null, because onCreateView has set it from the arguments or
        // from buildUrl.
        webView.setWebViewClient(new FaqCustomWebViewClient(rootView, url, "faq_webview.init"));
        // Page scripts reach this interface under the name "faq".
        webView.addJavascriptInterface(new FaqCustomJavascriptInterface(), "faq");
    }

    private String buildUrl() {
        // The base is joined directly with "ty=faq", so Link.rewardsProfileUrl is expected to end
        // where a query parameter can follow.
        String newUrl = Link.rewardsProfileUrl + "ty=faq";
        // Only the first true flag in this order adds an anchor. For example, if focusReferral and
        // focusInstall are both set, the result is the base plus "ty=faq#referral".
        if (focusPendingCoin) {
            newUrl = newUrl + "#nocoin";
        } else if (focusReferral) {
            newUrl = newUrl + "#referral";
        } else if (focusInstall) {
            newUrl = newUrl + "#install";
        } else if (focusRetention) {
            newUrl = newUrl + "#retention";
        }

        return newUrl;
    }

    /**
     * Adds no behaviour beyond CustomWebViewClient.
     */
    private class FaqCustomWebViewClient extends CustomWebViewClient {
        public FaqCustomWebViewClient(View rootView, String url, String tag) {
            super(rootView, url, tag);
        }
    }

    private class FaqCustomJavascriptInterface extends CustomJavascriptInterface {

    }
}
