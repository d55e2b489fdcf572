/*
 * Hosts a WebView that shows reward pages and gives those pages a JavaScript bridge into the app.
 * A subclass builds a CustomWebViewClient from its inflated layout, which binds the views and
 * settings. Loading then runs in two steps: loadWithCookies starts a background notice task, and
 * onTaskFinished loads currentUrl with App-Key and App-Hash headers. The page drives the app
 * through CustomJavascriptInterface, which opens activities, shows dialogs, starts purchases and
 * runs encrypt requests. Results go back to the page as javascript: URLs, from activity results,
 * dialog confirmations, task results, broadcasts and the alert-based evaluateJavascript. The
 * CustomWebViewClient constructor must run before onActivityCreated and onResume, because both use
 * the views it assigns.
 */
package torvito.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.SparseArray;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import torvito.activity.LuckyDrawActivity;
import torvito.activity.VideoWebViewActivity;
import torvito.activity.WebviewActivity;
import torvito.activity.YoutubeActivity;
import torvito.backend.GamesBackend;
import torvito.backend.Link;
import torvito.backend.NoticeBackend;
import torvito.backend.ProfileBackend;
import torvito.backend.model.AppUsageResponse;
import torvito.backend.model.EncryptResponse;
import torvito.backend.model.NoticeResponse;
import torvito.backend.model.PlayParamResponse;
import torvito.backend.model.ProfileResponse;
import torvito.common.AppUsageStateManager;
import torvito.common.Update;
import torvito.core.Analytics;
import torvito.core.BackgroundWorker;
import torvito.core.Config;
import torvito.core.Logger;
import torvito.core.Result;
import torvito.dialog.DialogTemplate;
import torvito.dialog.MooDialog;
import torvito.dialog.PlayDialog;
import moo.locker.util.AppResources;
import torvito.util.SharedPreferencesUtil;
import torvito.util.Utils;

import com.a.a.BillingHelper;
import com.a.a.a.IabHelper;
import com.moolocker.R;
import com.onesignal.OneSignal;
import torvito.core.App;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Implements its own refresh, click, background-task, dialog and billing listeners, so every
 * callback lands on the same instance and can reach the WebView and the pending callback names
 * held in the fields below.
 */
public abstract class ExtendWebViewFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, BackgroundWorker.Callbacks,
        DialogTemplate.Listener, MooDialog.Listener, BillingHelper.BillingListener {
    /**
     * Assigned only in the CustomWebViewClient constructor; most methods dereference it without a
     * null check, so that constructor must already have run.
     */
    private WebView webView;
    private Button retryButton;
    /**
     * Page loaded once the notice task succeeds; the CustomWebViewClient constructor sets it
     * through string concatenation, so a null origin becomes the text "null", while an empty
     * string makes loadWithCookies skip loading altogether.
     */
    public String currentUrl;
    private SwipeRefreshLayout swipeRefresh;
    private TextView errorLabel;
    private View errorView;
    /**
     * Tag under which the notice request runs on the background worker; executeTask and
     * onTaskFinished compare against it before any fixed tag.
     */
    private String noticeRequestTag;
    /**
     * Becomes true when the first header-carrying load starts; reload then calls webView.reload
     * instead of repeating the notice step, and the retry button clears it to force the full path
     * again.
     */
    private boolean contentLoaded;
    /**
     * Passed to the ticket dialog as its enable_payment argument.
     */
    protected boolean paymentEnabled;

    private BackgroundWorker backgroundWorker;
    /**
     * loadingDialog covers the redirect check started by callFacebook; customLoadingDialog is
     * shown and dismissed by the page itself through the bridge.
     */
    private ProgressDialog loadingDialog, customLoadingDialog;
    /**
     * Name of a page function; for dialog types that onConfirm does not handle itself, it is
     * called with the type as its argument.
     */
    protected String ticketCallbackJs;
    /**
     * Kept between iap and onReady, because the purchase can only be launched once billing reports
     * it is ready.
     */
    private String iapSku;
    protected String provablyFairLink;
    /**
     * Page function that receives the picked image as Base64 text plus its size in kilobytes.
     */
    private String galleryCallbackJs;
    /**
     * Title and URL for the cashback page, saved while the consent dialog is open so that
     * onConfirm can open the page afterwards.
     */
    private String cashbackTitle;
    private String cashbackUrl;
    private GamesBackend gamesBackend;
    /**
     * Pending file-chooser answer from onShowFileChooser; it must be answered exactly once, either
     * in onActivityResult for request 1 or with null when a newer chooser replaces it.
     */
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * Arguments of the last encrypt request, kept so automatic and manual retries can restart the
     * same task.
     */
    private Bundle encryptArgs;
    /**
     * Either the reconnect progress dialog or the final retry dialog; onTaskFinished dismisses it
     * and sets it back to null before handling each encrypt result.
     */
    private AlertDialog encryptDialog;
    /**
     * Page script waiting for usage-access permission; onResume runs it once, and only if access
     * has been granted by then.
     */
    private String appUsageCallbackJs;

    /**
     * Created on first use by several methods; triggerCallbackListener reads it without creating
     * it, so one of the others must have run first.
     */
    private SharedPreferencesUtil prefs;
    /**
     * When true, onActivityCreated skips the first reload.
     */
    public boolean isLoaded;
    /**
     * Single-Uri chooser answer used by the older openFileChooser path; cameraUri is the file a
     * camera capture on that path is written to.
     */
    private ValueCallback<Uri> uploadCallback;
    private Uri cameraUri = null;
    /**
     * Stored with a "file:" prefix so that Uri.parse in onActivityResult gives a file URI for the
     * captured photo.
     */
    private String cameraPhotoPath;
    /**
     * False from onPageStarted until onPageFinished; confirmTicket ignores calls while a page is
     * still loading.
     */
    protected boolean pageFinished;
    /**
     * Set by the page and consumed after the next page finishes, so history is cleared once the
     * new page has become the current entry.
     */
    private boolean clearHistoryPending;
    /**
     * Total used by the four-argument confirmTicket, which passes the fragment's own fields
     * instead of taking values from the page.
     */
    protected int ticketTotal;
    private String snackBarMessage;
    /**
     * Read in the CustomWebViewClient constructor, so onCreate has to set it before that client is
     * built.
     */
    private boolean customUaEnabled;

    /**
     * The same key is also put on intents by openUrl, so a fragment started from those extras
     * shows the message as a snackbar rather than as a title.
     */
    private final String snackBarKey = "snack_bar_message";
    private final String customUaKey = "is_webview_custom_ua";
    /**
     * Callbacks waiting for evaluateJavascript results, keyed by the numeric id that comes back at
     * the start of the alert text.
     */
    public SparseArray<EvalCallback> evalCallbacks = new SparseArray<>();
    /**
     * Headers for the first load, rebuilt on each notice success; shouldOverrideUrlLoading reuses
     * them so in-app navigation keeps the same App-Key and App-Hash.
     */
    public Map<String, String> requestHeaders = new HashMap<>();
    /**
     * Read by onConfirm for the ticket-win dialog.
     */
    protected String trackingUrl;
    protected TextView gemsView;
    protected TextView coinView;
    protected String pageTitle;
    /**
     * Consecutive failed encrypt attempts; 0 through 2 retry by themselves, and 3 or more switch
     * to the dialog that asks the user.
     */
    private int encryptRetryCount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();

        if (bundle != null) {
            // Removing the message from the arguments shows it once, even if the fragment is later
            // recreated from the same argument bundle.
            if (bundle.containsKey(snackBarKey)) {
                snackBarMessage = bundle.getString(snackBarKey);
                bundle.remove(snackBarKey);
            }

            if (bundle.containsKey(customUaKey)) {
                customUaEnabled = bundle.getBoolean(customUaKey);
            }

            if (bundle.containsKey("extendWebViewFragment.title")) {
                pageTitle = bundle.getString("extendWebViewFragment.title");
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The WebView keeps its back/forward list and current page in the same bundle as the
        // fragment state, and onViewStateRestored reads them back.
        webView.saveState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        webView.restoreState(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The worker exists only from this point on; reload reaches backgroundWorker.execute
        // through loadWithCookies, so it cannot run any earlier.
        if (getActivity() != null) {
            backgroundWorker = new BackgroundWorker(getActivity());
        }

        if (!isLoaded) {
            reload();
        }
    }

    /**
     * The byte count is divided as a long before it becomes a double, so the fraction is lost:
     * 1536 bytes gives 1.0, and a path with no file behind it gives 0.
     */
    private double getFileSizeKb(String filePath) {
        return (new File(filePath).length() / 1024);
    }

    /**
     * Compresses to JPEG at quality 70 and returns the bytes as Base64 text in Android's DEFAULT
     * form, ready to pass as a string argument to the gallery callback.
     */
    public String encodeBitmap(Bitmap bitmap) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, bos);
        return Base64.encodeToString(bos.toByteArray(), Base64.DEFAULT);
    }


    /**
     * Request code 2 is the gallery picker started by openGallery; request code 1 comes from both
     * file-chooser paths in CustomWebChromeClient, and any other result goes to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 2 && resultCode == Activity.RESULT_OK && data != null) {
            Uri uri = data.getData();
            String filePath = uri.getPath();
            String[] parts = filePath.split("/");
            String fileName = parts[parts.length - 1];

            // The spinner stays on until the page calls onUploadComplete, setLoading or
            // showProgress.
            if (swipeRefresh != null) {
                swipeRefresh.setRefreshing(true);
            }

            try {
                // The image is read through the content resolver rather than from the path, so
                // content URIs work; the path is used only for the size argument.
                Bitmap bitmap = BitmapFactory.decodeStream(getContext().getContentResolver().openInputStream(uri));

                if (bitmap != null) {
                    final String encoded = encodeBitmap(bitmap);
                    // Calls the stored page function as name("base64", sizeKb), for example
                    // upload("...", 42.0).
                    webView.loadUrl("javascript:" + galleryCallbackJs + "(\"" + encoded + "\"," + getFileSizeKb(filePath) + ")");
                }
            } catch (FileNotFoundException | NullPointerException e) {
                e.printStackTrace();

                if (getActivity() != null && !getActivity().isFinishing()) {
                    Utils.showSnackbar("Failed to upload image", getActivity());
                }
            }
        } else {
            if (Build.VERSION.SDK_INT >= 21) {
                // On API 21 and above, a code-1 result with no pending Uri[] callback belongs to
                // someone else and is passed up unchanged.
                if (requestCode != 1 || this.filePathCallback == null) {
                    super.onActivityResult(requestCode, resultCode, data);
                    return;
                }

                // A null array tells the WebView the choice was cancelled, which is what a non-OK
                // result or a missing data string produces.
                Uri[] results = null;

                // Check that the response is a good one
                if (resultCode == Activity.RESULT_OK) {
                    Logger.debug("data == null:" + (data == null));

                    if (data == null) {
                        // If there is not data, then we may have taken a photo
                        Logger.debug("mCameraPhotoPath:" + cameraPhotoPath);
                        if (cameraPhotoPath != null) {
                            results = new Uri[]{Uri.parse(cameraPhotoPath)};
                        }
                    } else {
                        Logger.debug("Document:" + data.getDataString());
                        // Some pickers return an Intent whose data string is null; the prepared
                        // camera path is used in that case too.
                        String dataString = data.getDataString();
                        if (dataString == null) {
                            dataString = cameraPhotoPath;
                        }
                        if (dataString != null) {
                            results = new Uri[]{Uri.parse(dataString)};
                        }
                    }
                }
                // The callback is always answered and then cleared, so a later result cannot
                // answer it a second time.
                filePathCallback.onReceiveValue(results);
                filePathCallback = null;
            } else if (Build.VERSION.SDK_INT <= 19) {

                // The older single-Uri path keeps the same rule: answer once with the picked Uri,
                // the camera Uri, or null.
                if (requestCode != 1 || uploadCallback == null) {
                    super.onActivityResult(requestCode, resultCode, data);
                    return;
                }
                if (requestCode == 1) {
                    if (null == uploadCallback) {
                        return;
                    }

                    Uri result = null;

                    if (resultCode == Activity.RESULT_OK) {
                        try {

                            if (data == null) {

                                //data is null when the image was taken with the camera
                                result = cameraUri;

                            } else {

                                //data is not null when user selects image from gallery..
                                result = data.getData();
                            }
                        } catch (Exception e) {
                            Toast.makeText(getContext(), "activity :" + e, Toast.LENGTH_LONG).show();

                        }
                    }
                    uploadCallback.onReceiveValue(result);
                    uploadCallback = null;
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The swipe and retry listeners are attached here and removed in onPause, so gestures and
        // retries act only while the fragment is resumed.
        swipeRefresh.setOnRefreshListener(this);
        retryButton.setOnClickListener(this);

        // Shown once and cleared, so a later resume does not show the message again.
        if (snackBarMessage != null) {
            Utils.showSnackbar(snackBarMessage, getActivity());
            snackBarMessage = null;
        }
        if (getContext() != null) {
            // Registered here and unregistered in onPause, so script broadcasts sent while the
            // fragment is paused are not delivered to it.
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(callbackJsReceiver, new IntentFilter("extendWebViewFragment_callback_receiver"));
            // If user granted permission while in settings page, run the pending callback
            if (appUsageCallbackJs != null) {
                if (webView != null && AppUsageStateManager.isUsageAccessGranted(getContext())) {
                    webView.loadUrl("javascript:" + appUsageCallbackJs);
                }

                // The callback is dropped whether or not access was granted, so a refusal makes
                // the page ask again.
                appUsageCallbackJs = null;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        swipeRefresh.setOnRefreshListener(null);
        retryButton.setOnClickListener(null);
        // Stops the cookie syncing that onPageFinished triggers, so it does not carry on in the
        // background.
        CookieSyncManager.getInstance().stopSync();
        if (getContext() != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(callbackJsReceiver);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Utils.destroyWebView(webView);
        // Releases the shared billing helper together with this fragment's WebView.
        BillingHelper.dispose();
    }

    @Override
    public void onConfirm(String dialogType) {
        if (dialogType.equalsIgnoreCase("dialog_gem") && getContext() != null) {
            Update.openUrl(getContext(), "http://link.example/joy");
        } else if (dialogType.equalsIgnoreCase("dialog_cashback")) {
            final Intent intent = new Intent(getContext(), WebviewActivity.class);
            intent.putExtra("webview.type.page", "cashback_page");
            intent.putExtra("url", cashbackUrl);
            intent.putExtra("title", cashbackTitle);
            startActivity(intent);
        } else if (dialogType.equals("dialog_ticket_win") && trackingUrl != null) {
            final Intent intent = new Intent(getContext(), WebviewActivity.class);
            intent.putExtra("webview.type.page", "redeem.type.page");
            intent.putExtra("tracking_url", trackingUrl);
            if (getActivity() != null) {
                getActivity().finish();
            }
            startActivity(intent);
        } else if (dialogType.equals("dialog_ticket") && provablyFairLink != null) {
            final Intent intent = new Intent(getContext(), WebviewActivity.class);
            intent.putExtra("webview.type.page", "lucky_draw_page");
            intent.putExtra("lucky_draw_link", provablyFairLink);
            startActivity(intent);
        } else if (ticketCallbackJs != null) {
            webView.loadUrl("javascript:" + ticketCallbackJs + "(" + dialogType + ")");
        }
    }

    @Override
    public void onConsumed(String data, String dataSignature) {
        if (getContext() == null) {
            return;
        }

        if (prefs == null) {
            prefs = new SharedPreferencesUtil(getContext());
        }

        final String productId = prefs.getString("iap_pid", "");

        if (!productId.isEmpty()) {
            // Store the payment request for this product
            String params = webView.getUrl() + "&op=pay&pmt=googleplay&view=json&pck=" + productId + "&data=" + data + "&sign=" + dataSignature;
            prefs.putString(productId, params);
        }

        // Unless configuration turns it off, the page's validateSignature receives the purchase
        // data and signature as single-quoted strings.
        if (!Config.skipJsSignatureValidation) {
            webView.loadUrl("javascript:validateSignature('" + data + "', '" + dataSignature + "')");
        }
    }

    @Override
    public void onError(String message) {
        Analytics.trackSecondaryEvent("IAP", "payment failed", message);
        Utils.showSnackbarWithColor("Payment failed", getActivity(), 0);
    }

    @Override
    public void onReady() {
        try {
            BillingHelper.launchPurchase(getActivity(), iapSku);
        } catch (IabHelper.IabOperationException e) {
            onError(e.getMessage());
        }
    }

    @Override
    public void onCallback(final String script) {
        if (webView != null) {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl("javascript:" + script);
                }
            });
        }
    }

    @Override
    public Result executeTask(String tag, Bundle data) {
        if (tag.equals(noticeRequestTag)) {
            if (NoticeBackend.getCachedNotice() == null) {
                Result result = new NoticeBackend().fetchNotice();

                if (!result.isSuccess()) {
                    return result;
                }
            }

            return new Result(null);
        } else if (tag.equals("check_redirect_url")) {
            return Link.fetch(data.getString("redirect_url"));
        } else if (tag.equals("SpinWheelWebViewFragment.task_game_encrypt")) {
            if (data.containsKey("encrypted_link")) {
                // Created once and reused for every later encrypt attempt.
                if (gamesBackend == null) {
                    gamesBackend = new GamesBackend();
                }

                return gamesBackend.encrypt(data.getString("encrypted_link"), data.getString("encrypted_code"));
            }
        }

        return null;
    }

    @Override
    public void onTaskFinished(String tag, Result result) {
        if (tag.equals(noticeRequestTag)) {
            if (result.isSuccess()) {
                // Runs the first load only once; later notice successes, such as a second refresh,
                // do not load the page again while contentLoaded is true.
                if (!contentLoaded) {
                    contentLoaded = true;
                    requestHeaders = new HashMap<>();

                    NoticeResponse notice = NoticeBackend.getCachedNotice();

                    if (notice != null && notice.app_key != null) {
                        requestHeaders.put("App-Key", notice.app_key);
                    }

                    // A new App-Hash is computed for every first load, while App-Key is sent only
                    // when the cached notice has one.
                    requestHeaders.put("App-Hash", Utils.getEncryptedTimestamp());
                    webView.loadUrl(currentUrl, requestHeaders);
                }
            } else {
                swipeRefresh.setRefreshing(false);
                webView.setVisibility(View.GONE);
                errorLabel.setText(R.string.connection_problem);
                errorView.setVisibility(View.VISIBLE);
            }
        } else if (tag.equals("check_redirect_url")) {
            // A non-empty redirect URL is opened through Utils.openFacebookUrl, and then the
            // loading dialog from callFacebook is dismissed.
            if (result.isSuccess()) {
                String redirectUrl = (String) result.getData();

                if (redirectUrl != null && !redirectUrl.isEmpty()) {
                    Utils.openFacebookUrl(getContext(), redirectUrl);
                }

                hideFacebookDialog();
            }
        } else if (tag.equals("SpinWheelWebViewFragment.task_game_encrypt")) {
            EncryptResponse response = (EncryptResponse) result.getData();

            if (encryptDialog != null) {
                encryptDialog.dismiss();
                encryptDialog = null;
            }

            // On success the WebView is resumed, in case the first failure paused it, the returned
            // callback script runs, and the failure count goes back to 0. A response that is
            // present but unsuccessful only dismisses the dialog.
            if (response != null && response.success) {
                Logger.debug("Foucs webview:" + webView.hasFocus());
                webView.onResume();
                webView.loadUrl("javascript:" + response.callback);
                encryptRetryCount = 0;
            } else if (response == null && encryptArgs != null) {
                if (encryptRetryCount == 0) {
                    Logger.debug("clearFocus webview");
                    webView.onPause();
                }

                // Retry automatically up to 3 times, then ask the user
                if (encryptRetryCount < 3) {
                    backgroundWorker.restart("SpinWheelWebViewFragment.task_game_encrypt", encryptArgs, this);
                }

                showRetryDialog();

                if (encryptDialog != null && !encryptDialog.isShowing()) {
                    encryptDialog.show();
                }

                encryptRetryCount++;
            }
        }
    }

    private void hideFacebookDialog() {
        dismissLoadingDialog();
    }

    /**
     * Builds the dialog and leaves it to the caller to show. From the third failure on it is an
     * alert with Retry, which resets the count and restarts, and Cancel, which finishes the
     * activity; before that it is a progress view labelled with the attempt number.
     */
    private void showRetryDialog() {
        if (encryptRetryCount >= 3) {
            AlertDialog.Builder builder = new AlertDialog.Builder(new android.support.v7.view.ContextThemeWrapper(getContext(), R.style.AlertDialog));
            builder.setCancelable(false);
            builder.setTitle(R.string.no_internet_connection);
            builder.setMessage(R.string.no_internet_connection_try_again);

            builder.setPositiveButton(common.R.string.retry, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    encryptRetryCount = 0;
                    backgroundWorker.restart("SpinWheelWebViewFragment.task_game_encrypt", encryptArgs, ExtendWebViewFragment.this);
                }
            });

            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                }
            });

            encryptDialog = builder.create();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setCancelable(false);

            View view = getLayoutInflater().inflate(R.layout.layout_progress_dialog, null);
            TextView title = (TextView) view.findViewById(common.R.id.title);
            title.setText(AppResources.getString(R.string.reconnect_server) + " (" + encryptRetryCount + ")");
            builder.setView(view);

            encryptDialog = builder.create();
        }
    }

    @Override
    public void onDismiss() {

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.retry) {
            contentLoaded = false;
            reload();
        }
    }

    /**
     * Receives the text that followed the id in the alert, with any '|' inside the value put back.
     */
    public interface EvalCallback {
        void onResult(String resultJson);
    }

    // The result comes back through onJsAlert as "id|value"
    public void evaluateJavascript(String script, EvalCallback callback) {
        int id = evalIdCounter.incrementAndGet();
        evalCallbacks.put(id, callback);
        webView.loadUrl("javascript:alert((function(){return '" + id + "|' + " + script + "})())");
    }

    /**
     * Cookies are switched on and the notice task is started; the page itself loads only when that
     * task finishes, and an empty currentUrl starts nothing. Below API 21 the sync manager is
     * created first, because onPause and onPageFinished use its instance.
     */
    private void loadWithCookies() {
        CookieManager cookieManager = CookieManager.getInstance();

        if (android.os.Build.VERSION.SDK_INT < 21) {
            CookieSyncManager.createInstance(getContext());
        }

        cookieManager.setAcceptCookie(true);
        if (!currentUrl.isEmpty()) {
            backgroundWorker.execute(noticeRequestTag, null, this);
        }
    }

    @Override
    public void onRefresh() {
        reload();
    }

    /**
     * Starts the full load only if no first load has begun yet.
     */
    public void loadIfNotLoaded() {
        if (!contentLoaded) {
            loadWithCookies();
        }
    }

    /**
     * Hides any error view and shows the spinner, then either reloads the page already loaded or
     * runs the full notice-then-load path. Both posts run on the UI thread after the WebView is
     * attached.
     */
    public void reload() {
        if (errorView != null) {
            errorView.setVisibility(View.GONE);
        }

        if (webView != null) {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefresh.setRefreshing(true);
                }
            });
        }

        if (contentLoaded) {
            if (webView != null) {
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefresh.setRefreshing(true);
                        webView.reload();
                    }
                });
            }
        } else {
            loadWithCookies();
        }
    }

    // for image upload
    private File createImageFile() {
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Gigs");
        if (!mediaStorageDir.exists()) {
            mediaStorageDir.mkdirs();
        }
        File mediaFile = new File(mediaStorageDir + File.separator + "IMG_" + String.valueOf(System.currentTimeMillis()) + ".jpg");

        return mediaFile;
    }

    /**
     * True when the time now is later than the millisecond time stored under key; a missing key
     * reads as 0, which is always in the past, so it counts as expired.
     */
    boolean isTimeExpired(String key) {
        if (prefs == null) {
            prefs = new SharedPreferencesUtil(getContext());
        }

        Calendar iDate = Calendar.getInstance();
        Calendar oDate = Calendar.getInstance();
        oDate.setTimeInMillis(prefs.getLong(key, 0L));

        return iDate.after(oDate);
    }

    private void dismissLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * One dialog is reused until dismissLoadingDialog clears it; it cannot be cancelled, so only
     * the redirect task result removes it.
     */
    private void showLoadingDialog() {
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(getContext());
            loadingDialog.setIndeterminate(true);
            loadingDialog.setCancelable(false);
            loadingDialog.setMessage(getString(R.string.redirect_facebook));
        }

        loadingDialog.show();
    }

    /**
     * Returns the string for the first matching Config flag, checked in the order listed, with the
     * last one as the default; iap passes it through Utils.decryptString before initializing
     * billing.
     */
    private String getPublicKey() {
        if (Config.isPrepaidApp) {
            return "30d8690f1c34d1854e81caae591ee534da07932e55f848f4bb6a8227c0f349c390add00304f30181887ebdd3eef3c74c41f232ec319bedcbe7c3f68a3722f0a16eac36c986fdf1bf43b30e2b23424f0e39e96dd20ad388e9a19553ed8ff1bbe3f019fe05d7af253f315ebac3936fd602ada2db931aa691b8273f01c97697dcb45daa8632992e7329a5380de8db68c5724581c0e8c2d962b39e46dac0b88ef1160f80a4248120123c4aa14fb54f9afaae6982fed2bc650e1ed651b5d70fc250ed9986a64b5ba69d5a7ee4ace1a962a33517c55f94685139f02e339fce7bdd39838b57366413a329fc39a5a9fcd0601a66a823135e8e40ccc0792bcf1d3286d825eb10e80ab20e87c9b02df26e24fbb09c4563d17270bbd2b0ae9bd0f8c3b9075ce3dbe67adc0dbf74e46928d2bc5cfa8388a53919e097da0c8758c402fda9e67d8e741bae8cb9ae04698112e078df77165aa7bfb94eea142d369655c782e92c45e75a9a924913f0d93c8ce68ed31d5c64b325f1872d1820ff9905a1234c31333b4338a745ce73d29abcd72ecc2da280c1";
        } else if (Config.isFameApp) {
            return "30d8690f1c34d1854e81caae591ee534da07932e55f848f4bb6a8227c0f349c33376bdf40b42dfbce12d05667098ccb6ad375d1a9bf2a8b73472539458d479ffb7fd1e235ffb405f2fc9bd7ae9c163f5180bccc590923f226db4f79b0c98ad3d4cd93ac5f44fcd6afe4f74043bac38d7e0f648727cdeca4d00021c776927636a225790c4d65e5da49498065d4310243cf10e9a2c5297491b518c086e3522da3408e7019e78ffa7a5f5049a3551d009b829b1cd8bd3598a9a632f943a453e1ee8c92c6ecf42409e368fb892b036d1178ea9db96d7f1d658ecf7ac56787a29aa2e1b048185a1a29405592789b0fc53be515d8873bb46cdfee79c1a8db29a35558c981376f5ff975c2ce2c409f8843f82d1aa1f6009955083318cf0d8e1a827ae8bee194edb98bab0bbc4ddf3a6e8eb06028ae8280a79c77193f8abcbe18e3a578e44effb50452f713b6120a6a0ab00918a614a7ed48639825f2bb5adbea990b4f5e3ded00bc76fdd60a08ac817bf6201a6c788d3020feee88f3e529f0f83d52204d4bcc2027b2601109ec166831f613a7a";
        } else if (Config.isBtcApp) {
            return "30d8690f1c34d1854e81caae591ee534da07932e55f848f4bb6a8227c0f349c3325a4d9db5683ef18d609140794a447f7b2ec3bf073553b1dd9a34033c02a3575be50da8aad4898f35f18c0e1ddd6991b5c97f2c4054aa56c5489df30a70d8387fd011a5ec4f7a0a4a822726e56a2d87d22438e86c343220581914bfb140444a70b68d65072f0aa746ef4883736ae48125fe88fedfb55881705e7cd4e2ee4ccf7d85723bb40d51b785bbfbc7fe47247dcd934d60a90fb6476e4b395f68d1a17f6c63aaaae2431a61c15b82a8052295a1580229eba6a84e0706cdb8b99b5b987f5e546df8ef15651eb559a91edd130246dd727ea9318922b37d7eb58752b803f97e625a5dc9d5ca2af8fe85c2191c88125c6719e50b5ec92bde3cc596e86fa13344eec87266ff3e62be51339bbaf6e1703913813f5e18d1d39bdff9d70b07a049e0312443eec2d01997a2abc8da75cb9e7a9fa4e573ba03c1f6f99aff82d72647668bbd4b82dd1becc5bfe4a729b8c40f4da57cc76db580a0e8b5212262c54e7b4c05cdb344b4d2a98f8ad47dcd15b0f5";
        } else if (Config.isDonateApp) {
            return "30d8690f1c34d1854e81caae591ee534da07932e55f848f4bb6a8227c0f349c3db695ddb1e13cdf528b96a27ff5e09b84f6d0bdcda0c14ff7349a9630d8399b52b4b10e53e0973bf4cfe515354c41e58c0c01f1fa6eddfe77164b218bac7de8dfdf794242108ed2abb19801f9e0faf3c64c4f8d8eb54cd86fdbb40db2a22a5d7f2684576ccddea03a8c41cecbf9e9a98149833b615b2529feb1eebc475d23e94d9d98f34ead7cfb4bc75c754559d15ba8473c9223723b9f46e81c3bebebba63f93c3cd1612fa55ecdfd41a8f124ea920e6f41e7309f2d561069b1e60bee1403987d036ed33f31eddf659d5f4be5f7a80b8876506a738591b4acd10e1489331ca7471c5c54ca82b892acad2a83d024e4ab5e801c3cde9e1779aca611e4f0e6db70d2a7e828b670a9202456a86644b01f7fb7f120b80e13af6e48811c337a40ab3a74b33119eba72580e286c3caa05ab9617e30ff6a5afd09dd77cde85efc6bdae3d8a249c4573a247690d1b351018fa957dfeacb6c2c1e081b5b5fb96fd04a16fe5c666e91b87dc512db6146153f4c623";
        } else if (Config.isLuckFlavor) {
            return "30d8690f1c34d1854e81caae591ee534da07932e55f848f4bb6a8227c0f349c363668eb830e3b9ff1d80798653cb3d2a7e7745e740dc631ccd3a834959f195504d3d5056d6f7b2f38eeef1dca417a9e0445272381ddb578344dff65f0d60125b83d52ae46ababec3099ab853f61d191c22ed2400d7542a705a0f519b1c4e9dbfff17c69ef48b0f69783574aadbabc4797888e8c8a43d223b4b1d45643edd1fe1977d3a13d9899cffa3ddf8f8c0af9ff73cae5267e4ddf96e2f38788cc027069dd329dfd432264b6e0a7cb570455dc17b8ead7f7a7682fbe4b4d0af2d552d2c2d7870844800dc09b3c2f11046e683e633d2b90af52d670c46f5de79c07b433c5f81ab2cc448bf6768785b25d5c47fa45a01ceec42f98c1d4bd74a2abe48aa5cbb887b69cce313bbf374ae8212db0399b3d182b65345419631ed56533bbcbf5bb6071645409641fda97efe8fd6c6f47b43282dd1e021c187d856b90e5e22768885854a7d011376548885f2c04c79184c0e6720179cd149626eefbc824b8c98060b88801e6ca8bd126ed2715107e9694ef1";
        } else if (Config.isBucksFlavor) {
            return "30d8690f1c34d1854e81caae591ee534da07932e55f848f4bb6a8227c0f349c395297c0e3901cf37ae1aff704e7d36ca90b04e9caabef7ba1d3f62583e604047a7fce05ab24c48f16d309cc08960b4d537d975b64fc999afb11e13d0d425dc13b4e0ce889bc79dfabb27f6104185d02d5ee1665340af95446f887d1d1f50bd98f0c3fbb67b16288efd8d6450c764873b264a631ec98f4356280e6274babd69b63c75000262f54b3f44ed535684ccb5b0ebfad1730ec5f913d277caa0c6860bb08c2126cf0ad42b87eb51d584840727ba80bcca1c394245470632c449f8c3d57508c3a0563844692deff39ddcad3e907056284fc344c2120216f9a5d95a3ddbe14d6701bf88c2e7d7e926c381414ed112a118ae509db170a3555fdc952cd5b134f8612ac3501e6d7bfee64a648d6bfdbb6e37a9c5523a1130376b718aceaffd9e7ca1e610a2ccdb0bbc269a673e0df8f16f2625169ac42f5d0d7d6c8bab91e916b1f0787b8d782894b63dc4e870d6bee7de122b49e7a9541a3df33a941d5f6380f958f8c63e14f22951777312c19ca0b8";
        } else if (Config.isJoyFlavor) {
            return "30d8690f1c34d1854e81caae591ee534da07932e55f848f4bb6a8227c0f349c3f756c42b10f9b50c2eff467b3359f190a49cf20ba9b7b932ce9c389bc919f7e8707fb5819ec0c254060ee63560e3abd0e86c6d209b4f31d2a2d7188f40532fcd2fa530ce0f33e62e60ff481353c5e1167c703317dcc42c7b72e67d152572a5db56a586652bda81897572ffdfdb87ec38c4e5409ccda74d4d4dd39611fde82768b028ad14220bb50da0b5cc9fa470aea6c42d5e4b8a3a8096b6bb7737bf32c2e9060d154d370128eb3fbd2e07f6924736e515bb0d95126fe820ba26d904d619ce93762b5d3b78c4da9014a53a6a4538f7c1556e6c43d12ed5935bc2e37ebbb54e1e50eb5f5b88f8d6caccc4f9f1df14e94a44e666fe026344bfaccdd74b9443a103ccc4bdeb99ddf47316486b3a4a8721bbc2dafafc44bac699f756a1ab816c323ad677f93375cebda5da6e46ad4130f60e494b9d635237155e7b67faaeeee69f6eca4a97d627a39043fdce0a14e66ed1c9db29a62f87efc5fe656d9895e2208184cc16d4e22ec6cfcad8d3a48b3489e1";
        } else {
            return "30d8690f1c34d1854e81caae591ee534da07932e55f848f4bb6a8227c0f349c3dcca7fa1b50f22dbb9c8a7d7f5b507a98092684c69a72fe738426ab7dbcb8274db23b8ed84e9fb7ae98506bbf4ffb7ffa7c0215031d33b4dab72c50824af7c3c016b6784186009e97d204b9116aa9b78f0aaf72e5a5acd54d8511612f8699e2711e3ce31cc4eae5ac484ec5a9fe09fb9354067e843f562281fb36a503b9567d16d16f5c6b3eb0920bef18c8abd35620fca2ffd6793bb2c3f8dc4f347351588bf1868f5dcdcae923d5cecc315ee4ffffa0e51979cf181b726fbbd7a55910f86d334d5fd3fad2f7e26f65c5740e0c7242902333a5d8ddf6a879058a623c15266af2192659436a90a63de045e9828f9498ee7dd434fdfac7b1191c8dc2af3f4629e996ff005e9b597f32dba3b339f55de51fba616e293f02287b1f27d3843c34697a917e6e3b928b01372c2865b95b0ee868fca8a525319f4962a06aea325ac7827e31759a0099f3396579d70f82f121ec457d6342afa18d2ddb1454f3f33ff73090ac84c803221e0e8e7c42e522a6d1b17";
        }
    }

    /**
     * incrementAndGet hands out 1 first, so 0 is never used as an id, and the 0 that onJsAlert
     * uses for unnumbered alerts can never match a callback.
     */
    private final AtomicInteger evalIdCounter = new AtomicInteger(0);

    /**
     * Switches to a new URL and forces the full notice-then-load path even if a page was loaded
     * before.
     */
    void setUrlAndLoad(String url) {
        currentUrl = url;
        contentLoaded = false;
        loadWithCookies();
    }

    /**
     * Building this client binds the fragment's views, URL and task tag and sets up the WebView,
     * so a subclass must create it from the inflated layout before the fragment resumes.
     */
    protected abstract class CustomWebViewClient extends WebViewClient {
        public CustomWebViewClient(View layout, String originUrl, String tag) {
            noticeRequestTag = tag;
            webView = (WebView) layout.findViewById(R.id.web);
            webView.setBackgroundColor(AppResources.getColor(R.color.webview_background));
            errorView = layout.findViewById(R.id.error);
            errorLabel = (TextView) layout.findViewById(R.id.error_label);
            retryButton = (Button) layout.findViewById(R.id.retry);
            swipeRefresh = (SwipeRefreshLayout) layout.findViewById(R.id.swipeContainer);
            swipeRefresh.setColorSchemeResources(R.color.primary);
            // Concatenating with an empty string turns a null origin into the text "null", so
            // currentUrl is never null afterwards.
            currentUrl = "" + originUrl;
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDomStorageEnabled(true);

            // Hardware layers from KitKat onward, software layers before.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            } else {
                webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }

            // From API 20 the "; wv" token is removed from the agent; on older versions the
            // "Version/..." token is removed, so "... Version/4.0 Chrome/..." becomes "...
            // Chrome/...".
            if (customUaEnabled) {
                String userAgent = webView.getSettings().getUserAgentString();

                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                    userAgent = userAgent.replace("; wv", "");
                } else {
                    userAgent = userAgent.replaceAll("(Version\\/\\S+)", "");
                }

                webView.getSettings().setUserAgentString(userAgent);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            swipeRefresh.setRefreshing(true);
            pageFinished = false;
            webView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            pageFinished = true;

            if (Utils.isNetworkConnected()) {
                CookieSyncManager.getInstance().sync();
                webView.setVisibility(View.VISIBLE);
            } else {
                webView.setVisibility(View.GONE);
                errorLabel.setText(R.string.connection_problem);
                errorView.setVisibility(View.VISIBLE);
            }

            swipeRefresh.setRefreshing(false);

            if (clearHistoryPending) {
                webView.clearHistory();
                clearHistoryPending = false;
            }

            // On pages whose URL contains "redeem_draws", the action bar shows the page's own
            // title, or pageTitle when the page has none; nothing is set unless pageTitle was
            // given.
            if (url.contains("redeem_draws")) {
                AppCompatActivity activity = (AppCompatActivity) getActivity();

                if (activity != null && !activity.isFinishing()) {
                    ActionBar actionBar = activity.getSupportActionBar();

                    if (pageTitle != null && actionBar != null) {
                        if (view.getTitle() == null || view.getTitle().isEmpty()) {
                            actionBar.setTitle(pageTitle);
                        } else {
                            actionBar.setTitle(view.getTitle());
                        }
                    }
                }
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, final String url) {
            // Only the app's own hosts load inside, with the app headers and the bridge; any other
            // site opens outside the app.
            String host = Uri.parse(url).getHost();
            if (url.contains("link.example/") || host == null || !(host.equals(Uri.parse(Link.rewardsBaseUrl).getHost()) || host.equals(Uri.parse(Link.adsBaseUrl).getHost()))) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } else {
                ProfileResponse profile = ProfileBackend.getProfile();

                // The profile's terms page opens outside the app even when it sits on an app host.
                if (profile != null && url.equals(profile.tos)) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } else {
                    view.loadUrl(url, requestHeaders);
                }
            }

            return true;
        }
    }

    /**
     * Handles file choosing for both WebView generations and receives the alerts that
     * evaluateJavascript uses to return results.
     */
    public class CustomWebChromeClient extends WebChromeClient {
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> valueCallback, FileChooserParams fileChooserParams) {
            // Only one chooser can be pending; an older one is cancelled with null before the new
            // callback is stored.
            if (filePathCallback != null) {
                filePathCallback.onReceiveValue(null);
            }

            filePathCallback = valueCallback;

            // take photo
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // create image file
            if (takePictureIntent.resolveActivity(getContext().getPackageManager()) != null) {
                File photoFile;
                try {
                    // A failure to prepare the photo file drops the camera option, and the chooser
                    // then offers only the gallery.
                    photoFile = createImageFile();
                    takePictureIntent.putExtra("PhotoPath", cameraPhotoPath);
                } catch (Exception e) {
                    photoFile = null;
                }

                if (photoFile != null) {
                    cameraPhotoPath = "file:" + photoFile.getAbsolutePath();
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                } else {
                    takePictureIntent = null;
                }
            }

            // take photo or choose from gallery
            Intent contentIntent = new Intent(Intent.ACTION_GET_CONTENT);
            contentIntent.addCategory(Intent.CATEGORY_OPENABLE);
            contentIntent.setType("image/*");

            Intent[] intentArray;
            if (takePictureIntent != null) {
                intentArray = new Intent[]{takePictureIntent};
            } else {
                intentArray = new Intent[0];
            }

            // show chooser alert dialog
            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
            chooserIntent.putExtra(Intent.EXTRA_INTENT, contentIntent);
            chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
            //Chooser of filesystem options.
            startActivityForResult(chooserIntent, 1);
            return true;
        }

        // File chooser callback used by older WebView versions
        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            uploadCallback = uploadMsg;
            File imageStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "AndroidExampleFolder");

            if (!imageStorageDir.exists()) {
                imageStorageDir.mkdirs();
            }

            File file = new File(imageStorageDir + File.separator + "IMG_" + String.valueOf(System.currentTimeMillis()) + ".jpg");
            cameraUri = Uri.fromFile(file);

            // create camera intent
            final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
            // create file browser intent
            final Intent contentIntent = new Intent(Intent.ACTION_GET_CONTENT);
            contentIntent.addCategory(Intent.CATEGORY_OPENABLE);
            contentIntent.setType("image/*");
            // create chooser intent
            Intent chooserIntent = Intent.createChooser(contentIntent, "Image Chooser");
            // add camera intent in chooser
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{captureIntent});
            startActivityForResult(chooserIntent, 1);
        }

        /**
         * Both overloads ignore the accept type and capture hint and end in the one-argument form.
         */
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
            openFileChooser(uploadMsg);
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            openFileChooser(uploadMsg, acceptType);
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            result.confirm();

            String[] tokens = message.split("\\|");
            // A page's own alert has no numeric id and matches no callback.
            int id = tokens[0].matches("\\d{1,9}") ? Integer.parseInt(tokens[0]) : 0;

            EvalCallback callback = evalCallbacks.get(id);

            if (callback != null) {
                // Each id is answered once; removing it first means a repeated alert with the same
                // id is ignored.
                evalCallbacks.remove(id);
                StringBuilder res = new StringBuilder();

                // Joins the tokens after the id with '|', so "7|a|b" gives "a|b". split drops
                // trailing empty tokens, so "7|" gives "".
                for (int i = 1; i < tokens.length; i++) {
                    if (i > 1) {
                        res.append("|");
                    }

                    res.append(tokens[i]);
                }

                callback.onResult(res.toString());
            }

            return true;
        }
    }

    protected abstract class CustomJavascriptInterface {
        /**
         * Set for one navigation: the next intent built by performClick or openUrl takes it as the
         * custom user-agent extra and clears it.
         */
        private boolean customUaRequested = false;


        @JavascriptInterface
        public void performClick(String url) {
            openUrl(url, null);
        }

        @JavascriptInterface
        public void performClickCustomUA(String url) {
            customUaRequested = true;
            openUrl(url, null);
        }

        @JavascriptInterface
        public void performClickCustomUA(String url, String title) {
            customUaRequested = true;
            performClick(url, title);
        }

        @JavascriptInterface
        public void performClick(String what, final String extra) {
            Intent intent = null;

            switch (what) {
                case "refresh":
                    SharedPreferencesUtil prefs = new SharedPreferencesUtil(getContext());
                    boolean dialogShown = prefs.getBoolean("dialog_gem", false);

                    // Show dialog if user still hasn't see it
                    if (!dialogShown) {
                        Bundle data = new Bundle();
                        NoticeResponse notice = NoticeBackend.getCachedNotice();

                        if (notice != null && !notice.allow_daily_gem) {
                            data.putBoolean("dialog_gem_ready", false);
                        }

                        data.putString("dialog_type", "dialog_gem");
                        MooDialog moodialog = MooDialog.newInstance(ExtendWebViewFragment.this, data);
                        moodialog.show(getActivity().getSupportFragmentManager(), "gem_dialog");
                    }

                    // Reloads currentUrl without requestHeaders and asks the parent fragment for a
                    // new profile; the parent must be a ProfileFragment, or the cast fails.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            webView.loadUrl(currentUrl);
                            ((ProfileFragment) getParentFragment()).fetchProfile();
                        }
                    });

                    break;
                case "redeem":
                    intent = new Intent(getContext(), WebviewActivity.class);
                    intent.putExtra("webview.type.page", "redeem.type.page");
                    intent.putExtra("tracking_url", extra);
                    break;
                case "luckyDraw":
                    intent = new Intent(getContext(), WebviewActivity.class);
                    intent.putExtra("webview.type.page", "lucky_draw_page");
                    intent.putExtra("lucky_draw_link", extra);
                    break;
                case "share":
                    ProfileResponse profile = ProfileBackend.getProfile();

                    if (profile != null) {
                        Utils.shareProfile(getContext(), profile);
                    }
                    break;
                default:
                    if (URLUtil.isValidUrl(what)) {
                        openUrl(what, extra);
                    } else {
                        openUrl(extra, what);
                    }
                    break;
            }

            // Only the keyword branches reach this point with an intent; share and the default
            // branch either start nothing or start their activity in openUrl.
            if (intent != null) {
                if (customUaRequested) {
                    customUaRequested = false;
                    intent.putExtra("is_webview_custom_ua", true);
                }

                startActivity(intent);
            }
        }

        @JavascriptInterface
        public void showDialog(String dialogType, String extra) {
            if (getContext() != null && getActivity() != null) {
                if (dialogType.equals("free_vip")) {
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("force_refresh"));
                }

                SharedPreferencesUtil prefs = new SharedPreferencesUtil(getContext());

                if (!prefs.getBoolean(dialogType, false) || dialogType.isEmpty()) {
                    Bundle data = new Bundle();
                    data.putString("dialog_data", extra);
                    DialogTemplate dialog = DialogTemplate.newInstance(data, ExtendWebViewFragment.this);
                    dialog.show(getActivity().getSupportFragmentManager(), "dialog_template");

                    if (!dialogType.isEmpty()) {
                        prefs.putBoolean(dialogType, true);
                    }
                }
            }
        }

        @JavascriptInterface
        public void showCustomLoadingDialog(String msg) {
            // The message is set only when the dialog is created, so a second call before the
            // dismiss keeps the first text.
            if (customLoadingDialog == null) {
                customLoadingDialog = new ProgressDialog(getContext());
                customLoadingDialog.setIndeterminate(true);
                customLoadingDialog.setCancelable(false);
                customLoadingDialog.setMessage(msg);
            }

            customLoadingDialog.show();
        }

        @JavascriptInterface
        public void dismissCustomLoadingDialog() {
            if (customLoadingDialog != null) {
                customLoadingDialog.dismiss();
                customLoadingDialog = null;
            }
        }

        @JavascriptInterface
        public void showDialog(String dialogType, String extra, int duration) {
            SharedPreferencesUtil prefs = new SharedPreferencesUtil(getContext());
            int timestamp = prefs.getInt(dialogType + "_TIMESTAMP", 0);
            Calendar date = Utils.calendarFromUnixTime(timestamp);
            date.add(Calendar.SECOND, duration);
            Calendar now = Calendar.getInstance();

            if (now.after(date)) {
                showDialog("", extra);
                prefs.putInt(dialogType + "_TIMESTAMP", Utils.currentUnixTime());
            }
        }

        @JavascriptInterface
        public void showSnackbar(String msg) {
            Utils.showSnackbar(msg, getActivity());
        }

        @JavascriptInterface
        public void openExternalApp(String fallbackUrl, String facebookUrl) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(facebookUrl));
                startActivity(intent);
            } catch (android.content.ActivityNotFoundException anfe) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl));
                startActivity(intent);
            }
        }

        @JavascriptInterface
        public void callFacebook(String redirectUrl) {
            Bundle data = new Bundle();
            data.putString("redirect_url", redirectUrl);
            backgroundWorker.restart("check_redirect_url", data, ExtendWebViewFragment.this);
            showLoadingDialog();
        }

        @JavascriptInterface
        public void openVideo(String url, String title) {
            Intent intent = new Intent(getActivity(), VideoWebViewActivity.class);
            intent.putExtra("videoWebviewActivity_video_url", url);
            startActivity(intent);
        }

        @JavascriptInterface
        public void callIntercom() {
            Utils.showMessenger(getContext());
        }

        @JavascriptInterface
        public void popUp(String msg) {
            Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface
        public void attachTag(String key, String value) {
            OneSignal.setSubscription(true);
            OneSignal.sendTag(key, value);
        }

        @JavascriptInterface
        public void attachTag(String key, String value, String msg) {
            attachTag(key, value);

            if (msg != null) {
                Utils.showSnackbar(msg, getActivity());
            }
        }

        @JavascriptInterface
        public void noGem(int pid) {
            if (pid == 0 && Config.isJoyFlavor && getActivity() != null) {
                ProfileResponse profile = ProfileBackend.getProfile();

                if (profile != null) {
                    NumberFormat format = NumberFormat.getNumberInstance(Locale.UK);
                    int userCoin = 0;

                    try {
                        userCoin = format.parse(profile.profile.coin).intValue();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    if (userCoin >= 1000) {
                        String url;

                        if (Config.isUploadHubEnabled()) {
                            url = "http://www.staging.example/rewards/cashout/?ty=moolocker&cty=moojoy_gem&shw=options";
                        } else {
                            url = "http://app.rewards.example/cashout/?ty=moolocker&cty=moojoy_gem&shw=options";
                        }

                        openUrl(url, AppResources.getString(R.string.no_gem_redeem));
                        return;
                    }

                    if (userCoin >= 100) {
                        String url;

                        if (Config.isUploadHubEnabled()) {
                            url = "http://www.staging.example/rewards/redeem_draw/?pid=15&op=redirect";
                        } else {
                            url = "http://app.rewards.example/redeem_draw/?pid=7&op=redirect";
                        }

                        // The time is appended in unix seconds.
                        url += "&time=" + Utils.currentUnixTime();
                        openUrl(url, AppResources.getString(R.string.no_gem_lucky_draw));
                        return;
                    }
                }

                PlayDialog dialog = PlayDialog.newInstance(new Bundle());
                dialog.show(getActivity().getSupportFragmentManager(), "play_dialog");
            }
        }

        void openUrl(String url, final String title) {
            // Picks the screen by substring, and the first match wins, so a URL containing both
            // "/task" and "/cashout" opens the gigs page. URLs that match nothing open in an
            // outside app. title, a snackbar message and the custom-agent flag go on the intent as
            // extras.
            Intent intent = null;

            if (url.equalsIgnoreCase("luckyDraw")) {
                intent = new Intent(getContext(), LuckyDrawActivity.class);
            } else if (url.contains("/redeem_draw") && getActivity() != null) {
                // Inside LuckyDrawActivity, or when a title is given, the draw opens as a plain
                // web page; otherwise LuckyDrawActivity is started with the URL.
                if (getActivity() instanceof LuckyDrawActivity || title != null) {
                    intent = new Intent(getContext(), WebviewActivity.class);
                    intent.putExtra("webview.type.page", "lucky_draw_page");
                    intent.putExtra("lucky_draw_link", url);
                } else {
                    intent = new Intent(getContext(), LuckyDrawActivity.class);
                    intent.putExtra("other_url", url);
                }
            } else if (url.contains("/task")) {
                intent = new Intent(getContext(), WebviewActivity.class);
                intent.putExtra("webview.type.page", "gigs_page");
                intent.putExtra("gigs_link", url);
            } else if (url.contains("/cashout")) {
                intent = new Intent(getContext(), WebviewActivity.class);
                intent.putExtra("webview.type.page", "redeem.type.page");
                intent.putExtra("tracking_url", url);
            } else if (url.contains("/cashback")) {
                // Affiliate-click URLs open outside the app; other cashback URLs are kept so
                // onConfirm can open them once the user accepts the dialog.
                if (url.contains("op=affiliate_click")) {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                } else {
                    cashbackTitle = title;
                    cashbackUrl = url;
                    SharedPreferencesUtil prefs = new SharedPreferencesUtil(getContext());

                    // Show dialog cashback if user still hasn't see or does not accept it
                    if (!prefs.getBoolean("dialog_cashback", false)) {
                        Bundle data = new Bundle();
                        data.putString("dialog_type", "dialog_cashback");
                        MooDialog moodialog = MooDialog.newInstance(ExtendWebViewFragment.this, data);
                        moodialog.show(getActivity().getSupportFragmentManager(), "cashback_dialog");
                        return;
                    } else {
                        intent = new Intent(getContext(), WebviewActivity.class);
                        intent.putExtra("webview.type.page", "cashback_page");
                        intent.putExtra("url", url);
                        intent.putExtra("title", title);
                    }
                }
            } else if (url.contains("?play=1")) {
                intent = new Intent(getContext(), WebviewActivity.class);
                intent.putExtra("webview.type.page", "spin_page");
                intent.putExtra("spin_url", url);
            } else if (url.contains("?ty=faq")) {
                intent = new Intent(getContext(), WebviewActivity.class);
                intent.putExtra("webview.type.page", "faq.page");
                intent.putExtra("tracking_url", url);
            } else if (url.contains("rewards.example/") || url.contains("staging.example/")) {
                intent = new Intent(getActivity(), WebviewActivity.class);
                intent.putExtra("webview.type.page", "other_page");
                intent.putExtra("tracking_url", url);
            } else {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            }

            // The two no-gem titles go under the snackbar key; any other title goes under the
            // title key that onCreate reads from its arguments.
            if (title != null) {
                if (title.contains(AppResources.getString(R.string.no_gem_lucky_draw)) || title.equals(AppResources.getString(R.string.no_gem_redeem))) {
                    intent.putExtra(snackBarKey, title);
                } else {
                    intent.putExtra("extendWebViewFragment.title", title);
                }
            }

            if (customUaRequested) {
                customUaRequested = false;
                intent.putExtra("is_webview_custom_ua", true);
            }

            startActivity(intent);
        }

        @JavascriptInterface
        public void confirmDialog(String title, String message, final String callbackJs) {
            new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.AlertDialog))
                    .setCancelable(false)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            webView.post(new Runnable() {
                                @Override
                                public void run() {
                                    webView.loadUrl("javascript:" + callbackJs);
                                }
                            });
                        }
                    })
                    .setNegativeButton(android.R.string.no, null).show();
        }

        @JavascriptInterface
        public void prompt(final String callbackName) {
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.AlertDialog));
            builder.setTitle(R.string.reject_dialog_title);

            LayoutInflater factory = LayoutInflater.from(getActivity());
            final View layout = factory.inflate(R.layout.dialog_edit_text, null);
            final TextInputLayout inputLayout = (TextInputLayout) layout.findViewById(R.id.input_container);
            final TextInputEditText editText = (TextInputEditText) layout.findViewById(common.R.id.input);

            builder.setView(layout);
            builder.setPositiveButton(R.string.reject_dialog_title, null);
            builder.setNegativeButton(R.string.cancel, null);

            final AlertDialog dialog = builder.create();
            dialog.show();

            Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.debug("editText.getText().toString().trim().isEmpty():" + editText.getText().toString().trim().isEmpty());
                    if (editText.getText().toString().trim().isEmpty()) {
                        inputLayout.setError(AppResources.getString(R.string.reject_dialog_error));
                    } else {
                        inputLayout.setErrorEnabled(false);
                        webView.post(new Runnable() {
                            @Override
                            public void run() {
                                // Quote the typed text so it stays a JS string literal
                                webView.loadUrl("javascript:" + callbackName + "(" + JSONObject.quote(editText.getText().toString()) + ")");
                                dialog.dismiss();
                            }
                        });
                    }
                }
            });
        }

        @JavascriptInterface
        public void viewImage(String imageUrl) {
            Intent intent = new Intent(getContext(), WebviewActivity.class);
            intent.putExtra("webview.type.page", "image_viewer");
            intent.putExtra("image_url", imageUrl);
            startActivity(intent);
        }

        @JavascriptInterface
        public void openGallery(String galleryCallback) {
            galleryCallbackJs = galleryCallback;
            Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            galleryIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            startActivityForResult(galleryIntent, 2);
        }

        @JavascriptInterface
        public void onUploadComplete() {
            if (swipeRefresh != null) {
                swipeRefresh.setRefreshing(false);
            }
        }

        @JavascriptInterface
        public void openLink(String urlString) {
            if (urlString != null) {
                Uri pageUri = Uri.parse(urlString);

                if (pageUri != null) {
                    Logger.debug("webview :url" + urlString);
                    if (pageUri.getScheme().equals("http") || pageUri.getScheme().equals("https")) {
                        if (pageUri.getHost() != null && pageUri.getHost().equals("play.google.com")) {
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                String uriString = "market://details?" + pageUri.getQuery();
                                intent.setData(Uri.parse(uriString));
                                startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(urlString));
                                startActivity(intent);
                            }
                        } else {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(urlString));
                            startActivity(intent);
                        }
                    } else if (pageUri.getScheme().equals("market")) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setData(Uri.parse(urlString));
                            getActivity().startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(urlString));
                            startActivity(intent);
                        }
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(urlString));
                        startActivity(intent);
                    }
                }
            }
        }

        @JavascriptInterface
        public void setLoading(final boolean loading) {
            if (webView != null) {
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (swipeRefresh != null) {
                            swipeRefresh.setRefreshing(loading);
                        }
                    }
                });
            }
        }

        @JavascriptInterface
        public void refreshProfile() {
            if (getContext() != null) {
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("force_refresh"));
            }
        }

        @JavascriptInterface
        public void createCallbackListener(String action) {
            if (getContext() != null) {
                LocalBroadcastManager.getInstance(getContext()).registerReceiver(callbackReceiver, new IntentFilter(action));
            }
        }

        @JavascriptInterface
        public void triggerCallbackListener(String param, String action) {
            final Intent intent = new Intent(action);
            intent.putExtra("callback_param", param);

            if (action.equalsIgnoreCase("moopay")) {
                String productId = prefs.getString("iap_pid", "");
                prefs.remove(productId);
                prefs.remove("iap_pid");
            }

            if (getContext() != null) {
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
            }

            if (getActivity() != null && !getActivity().isFinishing()) {
                getActivity().finish();
            }
        }

        // Start Video Web view play youtube
        @JavascriptInterface
        public void openYoutubeVideo() {
            Logger.debug("openYoutubeVideo");
            Intent intent = new Intent(getContext(), YoutubeActivity.class);
            startActivity(intent);
        }

        @JavascriptInterface
        public void openAutoRedirectPage(boolean isFeatured) {
            final Intent intent = new Intent(getActivity(), WebviewActivity.class);
            intent.putExtra("webview.type.page", "auto_redirect_page");
            intent.putExtra("is_featured", isFeatured);
            startActivity(intent);
        }

        @JavascriptInterface
        public void openYoutubeVideo(boolean isFeatured) {
            Logger.debug("openYoutubeVideo:" + isFeatured);

            Intent intent = new Intent(getContext(), YoutubeActivity.class);
            intent.putExtra("is_featured", isFeatured);
            startActivity(intent);
        }

        @JavascriptInterface
        public void openAutoRedirectPage() {
            final Intent intent = new Intent(getContext(), WebviewActivity.class);
            intent.putExtra("webview.type.page", "auto_redirect_page");
            startActivity(intent);
        }

        @JavascriptInterface
        public void showProgress(final boolean show) {
            Logger.debug("showProgress:" + show);
            if (swipeRefresh != null && getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefresh.setRefreshing(show);
                    }
                });
            }
        }

        @JavascriptInterface
        public void confirmTicket(int userCoin, int ticketLeft, int coinPerTicket, String callbackJs, String provablyFairLink) {
            if (pageFinished) {
                showTicketDialog(userCoin, ticketLeft, coinPerTicket, callbackJs, provablyFairLink, 0);
            }
        }

        @JavascriptInterface
        public void confirmTicket(int userCoin, int ticketLeft, int coinPerTicket, String callbackJs, String provablyFairLink, int ticketTotal) {
            if (pageFinished) {
                showTicketDialog(userCoin, ticketLeft, coinPerTicket, callbackJs, provablyFairLink, ticketTotal);
            }
        }

        @JavascriptInterface
        public void confirmTicket(int userCoin, int ticketLeft, int coinPerTicket, String callbackJs) {
            Logger.debug("confirmTicket:" + ticketTotal);
            if (pageFinished) {
                showTicketDialog(userCoin, ticketLeft, coinPerTicket, callbackJs, provablyFairLink, ticketTotal);
            }
        }

        @JavascriptInterface
        public void clearReferralCache() {
            Logger.debug("clearReferralCache");
            new SharedPreferencesUtil(getContext()).remove("enable_referral");
        }

        /**
         * Shows the ticket dialog, then keeps the callback and link that onConfirm needs when the
         * user confirms.
         */
        private void showTicketDialog(int userCoin, int ticketLeft, int coinPerTicket, String callbackJs, String provablyFairLink, int ticketTotal) {
            Bundle arguments = new Bundle();
            arguments.putString("dialog_type", "dialog_ticket");
            arguments.putInt("lucky_draw_user_coin", userCoin);
            arguments.putInt("lucky_draw_ticket_left", ticketLeft);
            arguments.putInt("lucky_draw_cost_per_ticket", coinPerTicket);
            arguments.putBoolean("enable_payment", paymentEnabled);
            arguments.putString("provably_fair_link", provablyFairLink);

            // A total of 0 or less is left out, so the dialog gets no total argument.
            if (ticketTotal > 0) {
                arguments.putInt("lucky_draw_total_ticket", ticketTotal);
            }

            final MooDialog moodialog = MooDialog.newInstance(ExtendWebViewFragment.this, arguments);
            moodialog.show(getActivity().getSupportFragmentManager(), "lucky_draw_dialog");

            ticketCallbackJs = callbackJs;
            // The parameter hides the field of the same name, so the outer instance is named
            // explicitly.
            ExtendWebViewFragment.this.provablyFairLink = provablyFairLink;
        }

        @JavascriptInterface
        public void iap(String sku) {
            iapSku = sku;
            BillingHelper.initialize(getContext(), ExtendWebViewFragment.this, Utils.decryptString(getPublicKey()), false);
        }

        @JavascriptInterface
        public void iap(String sku, String productId) {
            if (getContext() == null) {
                return;
            }

            if (prefs == null) {
                prefs = new SharedPreferencesUtil(getContext());
            }

            prefs.putString("iap_pid", productId);
            iap(sku);
        }

        @JavascriptInterface
        public void updateGem(final int gems, final int coins) {
            if (gems == 0) {
                ProfilePlayTabFragment.updatePlayState(true, null);
            }

            if (gemsView != null && getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ProfilePlayTabFragment.updatePlayState(false, webView.getUrl());

                        gemsView.setText(NumberFormat.getNumberInstance(Locale.US).format(gems));
                        coinView.setText(NumberFormat.getNumberInstance(Locale.US).format(coins));
                        ProfileResponse profile = ProfileBackend.getProfile();

                        if (profile != null) {
                            profile.profile.gems = NumberFormat.getNumberInstance(Locale.US).format(gems);
                            profile.profile.coin = NumberFormat.getNumberInstance(Locale.US).format(coins);
                        }

                        ProfileBackend.saveProfile(App.getGson().toJson(profile), Integer.parseInt(ProfileBackend.getUid()));
                    }
                });
            }
        }

        @JavascriptInterface
        public void encrypt(String url, String data) {
            if (data != null && !data.isEmpty()) {
                PlayParamResponse playParam = new PlayParamResponse();
                playParam.t = Utils.currentUnixTime();
                playParam.v = data;
                String result = Utils.encryptString(App.getGson().toJson(playParam));

                encryptArgs = new Bundle();
                encryptArgs.putString("encrypted_link", url);
                encryptArgs.putString("encrypted_code", result);
                backgroundWorker.restart("SpinWheelWebViewFragment.task_game_encrypt", encryptArgs, ExtendWebViewFragment.this);
            }
        }

        @JavascriptInterface
        public void enableAppUsagePermission(String callbackJs) {
            if (getActivity() != null && !getActivity().isFinishing()) {
                AppUsageStateManager.openUsageAccessSettings(getActivity());
                appUsageCallbackJs = callbackJs;
            }
        }

        @JavascriptInterface
        public String checkAppUsage(String packageName) {
            AppUsageResponse response = new AppUsageResponse();
            response.enabled = AppUsageStateManager.isUsageAccessGranted(getContext());

            AppUsageStateManager manager = new AppUsageStateManager(getContext());
            response.appUsageTime = manager.getForegroundTime(packageName);
            response.appInstalledTime = manager.getFirstInstallTime(getContext(), packageName);

            return App.getGson().toJson(response);
        }

        @JavascriptInterface
        public void clearHistory() {
            clearHistoryPending = true;
        }
    }

    // Callback triggered from js
    BroadcastReceiver callbackReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (context != null) {
                webView.loadUrl("javascript:" + intent.getStringExtra("callback_param"));
                LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
            }
        }
    };

    /**
     * Runs the script from the extendWebViewFragment_js_callback extra on the UI thread; it is
     * live only between onResume and onPause.
     */
    private BroadcastReceiver callbackJsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            if (webView != null) {
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl("javascript:" + intent.getStringExtra("extendWebViewFragment_js_callback"));
                    }
                });
            }
        }
    };
}
