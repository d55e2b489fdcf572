/*
 * Shows a url taken from the arguments in a WebView, under a toolbar with up navigation. onCreate
 * appends debug and rua flags to the url and onCreateView binds the views. onViewCreated attaches
 * the web client and a JavaScript interface, and onActivityCreated sets up the action bar once the
 * activity exists.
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

import torvito.core.BackgroundWorker;
import torvito.core.Config;
import moo.locker.util.AppResources;

import com.moolocker.R;

public class WebviewFragment extends ExtendWebViewFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, BackgroundWorker.Callbacks {

    private View rootView;

    private Toolbar toolbar;

    private WebView webView;

    private String url;

    public static WebviewFragment newInstance(Bundle data) {
        WebviewFragment fragment = new WebviewFragment();
        fragment.setArguments(data == null ? new Bundle() : data);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle data = getArguments();
        if (data != null) {
            url = data.getString("url");
            // Flags are appended with & only, so the given url must already carry a query for them
            // to read as parameters.
            if (Config.debug)
                url += "&dbg=1";
            if (Config.useGoogleRua)
                url += "&rua=google";
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_offer_webview, container, false);
        toolbar = rootView.findViewById(R.id.toolbar);
        webView = rootView.findViewById(R.id.web);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Here CustomWebViewClient resolves to the inner subclass below, which shadows the base
        // class name.
        webView.setWebViewClient(new CustomWebViewClient(rootView, url, "webview_fragment.init"));
        // Page scripts reach this interface under the name webview.
        webView.addJavascriptInterface(new OtherWebViewJavascriptInterface(), "webview");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.setSupportActionBar(toolbar);
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            // A pageTitle from the base class is shown when set; otherwise the title is hidden and
            // both title and subtitle are cleared.
            if (pageTitle != null) {
                actionBar.setTitle(pageTitle);
            } else {
                actionBar.setDisplayShowTitleEnabled(false);
                actionBar.setTitle("");
                actionBar.setSubtitle("");
            }
            actionBar.setBackgroundDrawable(new ColorDrawable(AppResources.getColor(R.color.primary)));
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
    }

    private class OtherWebViewJavascriptInterface extends CustomJavascriptInterface {}

    /**
     * Adds nothing to the base client, so page handling is exactly that of ExtendWebViewFragment.
     */
    public class CustomWebViewClient extends ExtendWebViewFragment.CustomWebViewClient {
        public CustomWebViewClient(View rootView, String originUrl, String tag) {
            super(rootView, originUrl, tag);
        }
    }
}
