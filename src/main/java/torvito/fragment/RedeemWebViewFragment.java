/*
 * Shows a redeem page in a WebView and reacts to a result the page exposes. onCreate reads the url
 * and toolbar flag, onCreateView builds the full url with buildUrl, and onViewCreated hands that
 * url to a web client. When a page finishes loading, that client reads a JavaScript value named
 * moolocker. A positive credit amount is stored through ProfileFragment.setRedeemData. A finished
 * redeem sends local broadcasts, then either closes a hosting WebviewActivity or reloads the page
 * with a freshly built url.
 */
package torvito.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import torvito.activity.WebviewActivity;
import torvito.backend.Link;
import torvito.backend.model.RedeemResponse;
import torvito.common.Countries;
import torvito.core.App;
import torvito.core.BackgroundWorker;
import torvito.core.Config;
import torvito.core.Logger;
import torvito.util.Utils;

import com.google.gson.JsonParseException;
import com.moolocker.R;

import java.util.HashMap;
import java.util.Map;

public class RedeemWebViewFragment extends ExtendWebViewFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, BackgroundWorker.Callbacks {

    public boolean enabled = false;

    private View rootView;
    private WebView webView;
    private boolean hideToolbar;
    private boolean loading = false;
    private String fullUrl;
    private String url;

    /**
     * A null bundle is swapped for an empty one, so onCreate always has arguments to read.
     */
    public static RedeemWebViewFragment newInstance(Bundle data) {
        RedeemWebViewFragment fragment = new RedeemWebViewFragment();
        fragment.setArguments(data == null ? new Bundle() : data);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle data = getArguments();
        if (data != null) {
            // When the url argument is missing, url stays null and buildUrl falls back to the
            // cashout page.
            url = data.getString("url");
            hideToolbar = data.getBoolean("is_hide_toolbar", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_redeem_webview, container, false);
        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        // With is_hide_toolbar set, the toolbar is hidden and the action bar is left untouched.
        if (hideToolbar) {
            toolbar.setVisibility(View.GONE);
        } else {
            toolbar.setVisibility(View.VISIBLE);
            AppCompatActivity activity = (AppCompatActivity) getActivity();
            if (activity != null) {
                activity.setSupportActionBar(toolbar);
                ActionBar actionBar = activity.getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setTitle("");
                    // Up navigation is offered only when a url argument was given.
                    if (url != null) {
                        actionBar.setDisplayHomeAsUpEnabled(true);
                        actionBar.setDisplayShowHomeEnabled(true);
                    }
                }
            }
        }

        webView = rootView.findViewById(R.id.web);
        Logger.debug("redeem:" + buildUrl());
        // fullUrl must be set here because onViewCreated, which runs after onCreateView, passes it
        // to the web client as the origin url.
        fullUrl = buildUrl();
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        webView.setWebViewClient(new CashoutCustomWebViewClient(rootView, fullUrl, "redeem_fragment.init"));
        webView.setWebChromeClient(new CustomWebChromeClient());
        // Page scripts reach this interface under the name cashout.
        webView.addJavascriptInterface(new CashoutCustomJavascriptInterface(), "cashout");
    }

    private class CashoutCustomJavascriptInterface extends CustomJavascriptInterface {}

    private class CashoutCustomWebViewClient extends ExtendWebViewFragment.CustomWebViewClient {
        public CashoutCustomWebViewClient(View rootView, String originUrl, String tag) {
            super(rootView, originUrl, tag);
        }

        @Override
        public void onPageFinished(WebView view, final String url) {
            super.onPageFinished(view, url);
            // Each finished page gets a new callback, so hasResult starts false on every load and
            // only that load's value is parsed.
            evaluateJavascript("moolocker", new EvalCallback() {
                boolean hasResult;

                @Override
                public void onResult(String result) {
                    // An empty result, one containing "undefined", or null means the page has not
                    // set the value, so nothing is parsed.
                    if (!result.isEmpty() && !result.contains("undefined") && !result.equals("null")) {
                        hasResult = true;
                    }
                    if (hasResult) {
                        Logger.debug("redeem:\n" + result);
                        RedeemResponse redeemResult;
                        try {
                            redeemResult = App.getGson().fromJson(result, RedeemResponse.class);
                        } catch (JsonParseException e) {
                            // A malformed value is left unread, as an unset one is.
                            return;
                        }
                        // Credits and the redeem flag are checked independently, so one result can
                        // both store cashout data and end the redeem.
                        if (redeemResult.credits > 0) {
                            Map<String, Object> cashoutData = new HashMap<>();
                            cashoutData.put("amount", redeemResult.credits);
                            // The type comes from the cty query parameter of the finished page's
                            // url, so a page ending in ?cty=x stores type x next to the amount.
                            Uri uri = Uri.parse(url);
                            cashoutData.put("type", uri.getQueryParameter("cty"));
                            ProfileFragment.setRedeemData(cashoutData);
                        }

                        if (redeemResult.redeem) {
                            Intent broadcast = new Intent("webview.receiver");

                            broadcast.putExtra("redeem_tab_scroll_top", true);

                            // Without an attached activity, nothing is broadcast and the page is
                            // neither closed nor reloaded.
                            if (getActivity() != null) {
                                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(broadcast);

                                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("luck_draw_finish"));

                                // Inside a WebviewActivity the redeem ends by closing the screen;
                                // elsewhere the page reloads with a rebuilt url and the fragment's
                                // request headers.
                                if (getActivity() instanceof WebviewActivity) {
                                    getActivity().finish();
                                } else {
                                    if (webView != null) {
                                        webView.loadUrl(buildUrl(), requestHeaders);
                                    }
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    // Appends device and app parameters that the url does not carry yet. Without a url argument
    // it is the cashout page, as in the other redeem pages.
    private String buildUrl() {
        String parameters = null;
        String url = this.url != null ? this.url : Link.cashoutUrl;

        Map<String, String> map = new HashMap<>();
        int index = Countries.indexOf(Utils.getCountryCode2());
        // dc, sp, dbg, imei and shw are each added only when their name occurs nowhere in the url
        // text. dc also needs the code from Utils.getCountryCode2 to be found in Countries, and
        // its value is that dial code with a leading plus.
        if (index >= 0 && !url.contains("dc")) {
            map.put("dc", "+" + Countries.dialCodes[index]);
        }
        if (!url.contains("sp")) {
            map.put("sp", Utils.getNetworkOperatorName());
        }
        if (Config.debug && !url.contains("dbg"))
            map.put("dbg", "1");

        if (!url.contains("imei")) {
            String imeiOrAppId = Utils.getImei();
            // A null identifier leaves imei out rather than sending an empty value.
            if (imeiOrAppId != null)
                map.put("imei", imeiOrAppId);
        }

        if (!url.contains("shw"))
            map.put("shw", Utils.getAppLabel().toLowerCase());

        // pms, coapp, tz and from are set on every call, whatever the url holds. coapp is the
        // package name with the version in brackets, and from is app for the thor or main flavor
        // and the flavor name otherwise.
        map.put("pms", Utils.getDeviceInfo());
        map.put("coapp", Utils.getPackageName() + "(" + Utils.getVersionName() + ")");
        map.put("tz", Utils.getTimeZoneName());
        map.put("from", Config.isThorOrMainFlavor ? "app" : Config.getFlavorName());

        parameters =  Utils.buildQueryString(map);
        // Parameters are joined with &, so the base url is expected to carry a query already; a
        // base ending in ?id=5 becomes ?id=5& followed by the built query string.
        return (url + "&" + parameters);
    }
}
