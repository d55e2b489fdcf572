/*
 * Shows a single gig's create or manage page in a WebView. It starts at gigs_link, or at the
 * manage base URL when no link is given. The edit menu item switches to the manage URL with the
 * task id. After each page finishes loading, the "gigs_result" value is read from the page, and
 * when it is JSON it is parsed into GigsCreatedResponse. The parsed result drives the title, the
 * coin display, profile coin updates and whether the edit menu shows. A submitted task id is
 * broadcast to the list tab before the activity finishes, while an automated result with back
 * history only triggers a refresh broadcast. Page scripts can also show a native popup or pass a
 * filter link on to GigsActivity.
 */
package torvito.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import torvito.activity.GigsActivity;
import torvito.backend.Link;
import torvito.backend.ProfileBackend;
import torvito.backend.model.GigsCreatedResponse;
import torvito.core.Analytics;
import torvito.core.App;
import torvito.core.Logger;
import torvito.dialog.MooDialog;
import moo.locker.util.AppResources;

import com.google.gson.JsonParseException;
import com.moolocker.R;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class GigsWebViewFragment extends ExtendWebViewFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, MooDialog.Listener {
    private ActionBar actionBar;
    private AppCompatActivity activity;
    private TextView titleText;
    private TextView coinText;
    private View coinContainer;
    /**
     * Greater than 0 means an existing task. That value shows the edit menu and lets buildUrl add
     * tid. It starts from the arguments and is replaced by each parsed page result.
     */
    private int gigsId;
    private String gigsLink;
    private String gigsTitle;
    /**
     * The most recent parsed page result.
     */
    private GigsCreatedResponse response;

    private WebView webView;
    private View rootView;

    /**
     * Selects gigsLink in buildUrl, while alternateMode selects the manage URL with tid.
     */
    private final int defaultMode = 0;
    private final int alternateMode = 1;
    /**
     * Sent with the edit-page load. Nothing in this class adds entries to it.
     */
    private Map<String, String> extraHeaders = new HashMap<>();

    public static GigsWebViewFragment newInstance(Bundle args) {
        if (args == null) {
            args = new Bundle();
        }

        GigsWebViewFragment fragment = new GigsWebViewFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();

        if (args != null) {
            this.gigsId = args.getInt("gigs_id");
            this.gigsLink = args.getString("gigs_link");
            this.gigsTitle = args.getString("gigs_title");
        }

        Logger.log("mGigsUrl:"+gigsLink);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_gigs_webview, container, false);

        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        // The cast requires the host to be an AppCompatActivity, because the fragment's toolbar
        // becomes its support action bar.
        activity = (AppCompatActivity) getActivity();
        activity.setSupportActionBar(toolbar);
        actionBar = activity.getSupportActionBar();
        webView = (WebView) rootView.findViewById(R.id.web);
        coinContainer = rootView.findViewById(R.id.coin_container);
        coinText = (TextView) rootView.findViewById(R.id.coin);
        titleText = (TextView) rootView.findViewById(common.R.id.title);

        if (actionBar != null) {
            // When a title is given, the custom title view shows it and the action bar's own title
            // is hidden. Otherwise both are cleared.
            if (gigsTitle != null && !gigsTitle.isEmpty()) {
                titleText.setText(gigsTitle);
                actionBar.setDisplayShowTitleEnabled(false);
            } else {
                actionBar.setTitle("");
                titleText.setText("");
            }
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Only runs once setHasOptionsMenu(true) has been called, which happens in the result
        // callback when gigsId is greater than 0.
        inflater.inflate(R.menu.menu_gigs, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // defaultMode gives gigsLink when it is non-empty, and the bare manageTaskUrl otherwise.
        webView.setWebViewClient(new GigsCustomWebViewClient(rootView, buildUrl(defaultMode), "gigs_webview_fragment.init"));
        webView.setWebChromeClient(new CustomWebChromeClient());
        webView.addJavascriptInterface(new GigsJavascriptInterface(), "gigs");
        WebSettings settings = webView.getSettings();
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        // Caching is off, so each load fetches the current task state.
        settings.setAppCacheEnabled(false);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDismiss() {

    }

    @Override
    public void onConfirm(String title) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_gigs_edit:
                // Hides the edit item while the edit page loads. It returns if that page's result
                // again reports a task id greater than 0.
                setHasOptionsMenu(false);
                // alternateMode with a gigsId of 15 loads manageTaskUrl plus "tid=15". With a
                // gigsId of 0 it loads the bare manageTaskUrl.
                webView.loadUrl(buildUrl(alternateMode), extraHeaders);
                return true;
        }

        return false;
    }

    private class GigsCustomWebViewClient extends CustomWebViewClient {
        public GigsCustomWebViewClient(View rootView, String url, String tag) {
            super(rootView, url, tag);
        }

        @Override
        public void onPageFinished(WebView view, final String url) {
            super.onPageFinished(view, url);
            // Runs after every finished page load, not only the first, so each page can report a
            // new result.
            evaluateJavascript("gigs_result", new EvalCallback() {
                @Override
                public void onResult(String result) {
                    // Only text that starts with "{" is parsed. Other non-empty results are
                    // reported by the check further down.
                    if(result != null && !result.isEmpty() && result.startsWith("{")) {
                        try {
                            response = App.getGson().fromJson(result, GigsCreatedResponse.class);
                            titleText.setText(response.title);
                            gigsId = response.task_id;
                            // An existing task hides the coin reward. Only a result with no task
                            // id can show coins.
                            if (gigsId > 0) {
                                coinContainer.setVisibility(View.GONE);
                            } else {
                                // A new task with a reward shows the "new" title and the coin
                                // count with US grouping, for example 12500 as "12,500". It also
                                // sends that number to the profile.
                                if (response.coin > 0) {
                                    titleText.setVisibility(View.VISIBLE);
                                    titleText.setText(AppResources.getString(R.string.gigs_new));
                                    coinContainer.setVisibility(View.VISIBLE);
                                    coinText.setText(NumberFormat.getNumberInstance(Locale.US).format(response.coin));
                                    ProfileBackend.updateCoin(NumberFormat.getNumberInstance(Locale.US).format(response.coin));
                                }

                                // This update runs after the coin update, so when both values are
                                // positive the profile is sent current_coin last.
                                if (response.current_coin > 0) {
                                    ProfileBackend.updateCoin(NumberFormat.getNumberInstance(Locale.US).format(response.current_coin));
                                }
                            }
                            // The edit menu shows or hides to match the task id from this result.
                            setHasOptionsMenu(gigsId > 0);

                            // Skips the broadcasts when the activity is gone or already closing.
                            if (getActivity() != null && !getActivity().isFinishing()) {
                                if (response.submitted_id != null && !response.submitted_id.isEmpty()) {
                                    StringBuilder taskIdValue = new StringBuilder();
                                    taskIdValue.append(String.valueOf(response.submitted_id));

                                    // The "-1" suffix marks an automated submission. A
                                    // submitted_id of "42" becomes "42-1", which the list tab
                                    // passes to setDraw.
                                    if (response.automated) {
                                        taskIdValue.append("-1");
                                    }

                                    Intent intent = new Intent("gigs_task_id_receiver");
                                    intent.putExtra("submitted_task_id", taskIdValue.toString());
                                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                                    // Closes this screen after the broadcast. The type 0 tab draws
                                    // the stored id on its next resume.
                                    getActivity().finish();
                                } else if (webView != null && webView.canGoBack() && response.automated) {
                                    Intent intent = new Intent("gigs_force_refresh_receiver");
                                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                                }
                            }
                        } catch (IllegalStateException | JsonParseException ise) {
                            Analytics.trackSecondaryEvent("GigsWebViewFragment", "onPageFinished", result);
                            if(getActivity() != null) {
                                getActivity().finish();
                            }
                        }
                    }
                    // Non-empty results that are not JSON are only reported, together with the
                    // page URL, and the screen stays as it is.
                    if(result != null && !result.isEmpty() && !result.startsWith("{")) {
                        Analytics.trackSecondaryEvent("GigsWebViewFragment", "onPageFinished", result + ", " + url);
                    }
                }
            });
        }
    }

    public class GigsJavascriptInterface extends CustomJavascriptInterface {
        @Override
        @JavascriptInterface
        public void popUp(String message) {
            // Shows the page's message in a native dialog with a single OK button.
            final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.AlertDialog));
            dialogBuilder.setMessage(message);
            dialogBuilder.setPositiveButton(R.string.ok, null);
            AlertDialog alertDialog = dialogBuilder.create();
            alertDialog.show();
        }

        @JavascriptInterface
        public void onActionComplete(String filterLink) {
            // Hands the page's filter link straight to GigsActivity.applyTabFilter.
            GigsActivity.applyTabFilter(filterLink);
        }
    }

    private String buildUrl(int mode) {
        String baseUrl = Link.manageTaskUrl;
        // The mode and the values work together. defaultMode with a non-empty link uses the link,
        // and alternateMode with an id greater than 0 adds tid. Every other combination, such as
        // defaultMode with no link, falls back to the bare manageTaskUrl.
        if (gigsLink != null && !gigsLink.isEmpty() && mode == defaultMode) {
            baseUrl = gigsLink;
        } else if (gigsId > 0 && mode == alternateMode) {
            baseUrl = baseUrl + "tid=" + gigsId;
        }
        return baseUrl;
    }
}
