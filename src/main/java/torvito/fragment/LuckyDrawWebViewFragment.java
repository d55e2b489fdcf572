/*
 * Hosts the lucky draw page in a web view with its own toolbar, taking the page address from the
 * lucky_draw_link argument and adding debug and rua query flags from Config. After every page load
 * the client reads a lucky_draw_result value from the page and shows a win dialog when it carries
 * content. It also stores the ticket total, payment flag and provably fair link in the base
 * fragment. The toolbar menu appears only while a provably fair link is known, and its item opens
 * that link in WebviewActivity. The page's script bridge broadcasts webview.receiver so attached
 * LuckyDrawTabFragment instances refresh, and a cashout click closes the host activity.
 */
package torvito.fragment;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import torvito.activity.WebviewActivity;
import torvito.backend.model.LuckDrawWonResponse;
import torvito.core.App;
import torvito.core.Config;
import torvito.dialog.MooDialog;
import moo.locker.util.AppResources;
import torvito.util.SharedPreferencesUtil;

import com.google.gson.JsonParseException;
import com.moolocker.R;

public class LuckyDrawWebViewFragment extends ExtendWebViewFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    private View rootView;
    private WebView webView;
    private String link;
    /**
     * True between onPause and onResume; while it is set, a finished page still updates the stored
     * values but shows no win dialog.
     */
    private boolean paused;

    private ActionBar actionBar;
    private AppCompatActivity activity;

    public static LuckyDrawWebViewFragment newInstance(Bundle arguments) {
        Bundle bundle = arguments == null ? new Bundle() : arguments;
        LuckyDrawWebViewFragment fragment = new LuckyDrawWebViewFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // A missing argument bundle or key leaves link null.
            link = bundle.getString("lucky_draw_link");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_lucky_draw_webview, container, false);
        webView = (WebView) rootView.findViewById(R.id.web);

        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        // The toolbar becomes the action bar only when a host is present, and the cast requires
        // that host to be an AppCompatActivity.
        activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            activity.setSupportActionBar(toolbar);
            actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle("");
                actionBar.setSubtitle("");
                actionBar.setBackgroundDrawable(new ColorDrawable(AppResources.getColor(R.color.primary)));
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowHomeEnabled(true);
            }
        }

        // Replaces the raw argument link with the flagged one, which onViewCreated passes to the
        // web view client as initUrl.
        link = buildLink();
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_lucky_draw, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        webView.setWebViewClient(new LuckDrawCustomWebViewClient(rootView, link, "lucky_draw_webview_fragment.init"));
        webView.setWebChromeClient(new CustomWebChromeClient());
        webView.addJavascriptInterface(new LuckyDrawJavascriptInterface(), "luckyDraw");
    }

    @Override
    public void onResume() {
        super.onResume();

        paused = false;

        SharedPreferencesUtil pref = new SharedPreferencesUtil(getContext());
        // This method only reads the flag, so the onboarding dialog shows on each resume until the
        // flag is true.
        if (!pref.getBoolean("dialog_ticket_on_boarding", false)) {
            Bundle args = new Bundle();
            args.putString("dialog_type", "dialog_ticket_on_boarding");
            MooDialog dialog = MooDialog.newInstance(this, args);
            dialog.show(getActivity().getSupportFragmentManager(), "dialog_ticket_on_boarding");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Other items, such as the home button, return false so they are handled elsewhere.
        if (id != R.id.menu_lucky_draw_link) return false;

        // The item is consumed even when no link is known, in which case nothing opens.
        if (provablyFairLink != null) openProvablyFairPage();

        return true;
    }

    private class LuckDrawCustomWebViewClient extends ExtendWebViewFragment.CustomWebViewClient {

        public LuckDrawCustomWebViewClient(View rootView, String initUrl, String initString) {
            super(rootView, initUrl, initString);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            evaluateJavascript("lucky_draw_result", new EvalCallback() {
                @Override
                public void onResult(String results) {
                    // A null, empty or malformed result changes nothing.
                    if (results == null || results.isEmpty() || results.equals("null")) return;

                    LuckDrawWonResponse response;
                    try {
                        response = App.getGson().fromJson(results, LuckDrawWonResponse.class);
                    } catch (JsonParseException e) {
                        return;
                    }
                    // The dialog needs non-empty content, a resumed fragment and a live activity;
                    // trackingUrl changes only when the dialog is shown.
                    if (response.content != null && !response.content.isEmpty() && !paused && getActivity() != null && !getActivity().isFinishing()) {
                        Bundle bundle = new Bundle();
                        bundle.putString("dialog_type", "dialog_ticket_win");
                        bundle.putString("dialog_content", response.content);
                        MooDialog dialog = MooDialog.newInstance(LuckyDrawWebViewFragment.this, bundle);
                        dialog.show(getActivity().getSupportFragmentManager(), "lucky_draw_win_dialog");

                        trackingUrl = response.link;
                    }

                    // These fields update on every parsed result, even when no dialog was shown,
                    // so a result without a provably fair link hides the menu again.
                    ticketTotal = response.totalTicket;
                    provablyFairLink = response.provablyFairLink;
                    paymentEnabled = response.enablePayment;
                    setHasOptionsMenu(provablyFairLink != null);
                }
            });
        }
    }

    private String buildLink() {
        String link = null;
        // A null or empty argument leaves link null at this point.
        if (this.link != null && !this.link.isEmpty()) link = this.link;

        // Flags are appended with an ampersand, so for a link x?a=1 with both flags on the result
        // is x?a=1&dbg=1&rua=google.
        if (Config.debugLuckyDraw) link += "&dbg=1";
        if (Config.useGoogleRua) link += "&rua=google";

        return link;
    }

    private void openProvablyFairPage() {
        Intent intent = new Intent(getContext(), WebviewActivity.class);
        // The page type and link travel as extras; lucky_draw_link is the same key onCreate reads.
        intent.putExtra("webview.type.page", "lucky_draw_page");
        intent.putExtra("lucky_draw_link", provablyFairLink);
        startActivity(intent);
    }

    /**
     * Returns true when the web view consumed the back press by going back one page, and false
     * when its history is empty or there is no view yet.
     */
    public boolean handleBack() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    public class LuckyDrawJavascriptInterface extends ExtendWebViewFragment.CustomJavascriptInterface {

        @Override
        @JavascriptInterface
        public void attachTag(String clickName, String color) {
            super.attachTag(clickName, color);

            // Each attached LuckyDrawTabFragment listens for this action and reloads through
            // onRefresh.
            Intent intent = new Intent("webview.receiver");
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        }

        @Override
        @JavascriptInterface
        public void performClick(String url) {
            // The host activity starts finishing before the base class handles the URL.
            if (url.contains("/cashout") && getActivity() != null) {
                getActivity().finish();
            }
            super.performClick(url);
        }
    }
}
