/*
 * Hosts the profile screen and routes incoming intents to other screens. onCreate sends a user
 * without a stored profile to LoginActivity. Otherwise it passes the launch intent through
 * onNewIntent, adds ProfileFragment on a fresh start and, on API 26 and later, registers an
 * InstalledReceiver that onDestroy unregisters. onNewIntent acts on the extras in a fixed priority
 * order and either starts another activity or records a request in the static fields.
 * onBackPressed chooses between popping fragments, asking for lock-screen permission, showing a
 * promotion page or finishing, while the lock-screen setup and its permission callbacks keep
 * setting_enable_lockscreen in preferences.
 */
package torvito.activity;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;

import torvito.backend.InstalledBackend;
import torvito.backend.NoticeBackend;
import torvito.backend.ProfileBackend;
import torvito.backend.model.Ad;
import torvito.backend.model.ProfileResponse;
import torvito.common.AppUsageStateManager;
import torvito.common.Facebook;
import torvito.common.Update;
import torvito.core.Analytics;
import torvito.core.App;
import torvito.core.Config;
import torvito.core.Http;
import torvito.fragment.ProfileFragment;
import torvito.receiver.InstalledReceiver;
import moo.locker.util.AppResources;
import torvito.util.SharedPreferencesUtil;
import torvito.util.Utils;

import com.a.a.BillingHelper;
import com.moolocker.R;

import io.intercom.android.sdk.Intercom;

import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Locale;

import moo.locker.ScreenLockManager;

public class ProfileActivity extends AppCompatActivity implements ProfileFragment.Listener, ScreenLockManager.PermissionCallback {
    /**
     * These fields are static, so the requests outlive this instance. Nothing in this class sets
     * them back to false. showHistory is read in onCreate to pick the fragment's is_complete_page.
     */
    public static boolean showHistory, redeemRequested, inviteRequested;
    /**
     * Name of a page to open, such as history, offer or redeem, set by onNewIntent from the
     * extras. It starts empty.
     */
    public static String pendingPage = "";

    private SharedPreferencesUtil prefs;
    /**
     * lockscreenPrompted keeps the promotion page from opening after the permission dialog has
     * been shown once. firstLaunch mirrors profile.first as read in onCreate.
     */
    private boolean lockscreenPrompted = false, firstLaunch;
    private CoordinatorLayout snackbarLayout;
    private BroadcastReceiver installReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        // setStatusBarColor exists only from API 21, so the status bar is coloured only on those
        // versions.
        if (Build.VERSION.SDK_INT >= 21) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(AppResources.getColor(R.color.secondary));
        }

        setContentView(R.layout.activity_profile);

        // The instance must exist before onResume and onPause call CookieSyncManager.getInstance
        // to start and stop syncing.
        CookieSyncManager.createInstance(this);

        prefs = new SharedPreferencesUtil(this);
        firstLaunch = prefs.getBoolean("profile.first", true);
        snackbarLayout = (CoordinatorLayout) findViewById(R.id.snackbar);

        // Without a stored profile, LoginActivity is started in a cleared task. The return skips
        // the fragment, Intercom, package, analytics and receiver setup. onResume and onDestroy
        // still run, and unregisterInstalledReceiver tolerates a receiver that was never
        // registered.
        if (!ProfileBackend.isProfileExists()) {

            Intent intent = new Intent(this, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);

            return;
        } else {
            // The launch intent goes through the same routing as an intent delivered later.
            onNewIntent(getIntent());
        }

        FragmentManager fragmentManager = getSupportFragmentManager();

        // The fragment is added only on a fresh start; after recreation the fragment manager
        // restores the one tagged profile_tag. showHistory may have just been set by onNewIntent
        // above.
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            args.putBoolean("is_complete_page", showHistory);
            // First-time init; create fragment
            fragmentManager.beginTransaction().replace(R.id.profile_fragment_placeholder, ProfileFragment.newInstance(args), "profile_tag").commit();
        }

        // Intercom
        ProfileResponse profile = ProfileBackend.getProfile();
        // Only when the profile enables Intercom does it handle a pending push and hide its
        // launcher.
        if (profile != null && profile.profile.intercom) {
            Intercom.client().handlePushMessage();
            Intercom.client().setLauncherVisibility(Intercom.GONE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            Bundle extras = intent.getExtras();
            // A package extra in the launch intent is queued with InstalledBackend, passing 5.
            if (extras != null && extras.containsKey("package")) {
                InstalledBackend.queueAppById(this, extras.getString("package"), 5);
            }
        }

        // The lock-screen setting is reported only once, because profile.lockscreen.first turns
        // false after the first event.
        if (prefs.getBoolean("profile.lockscreen.first", true)) {
            Analytics.trackEvent("lockscreen", "enable", String.valueOf(prefs.getBoolean("setting_enable_lockscreen", true)));
            prefs.putBoolean("profile.lockscreen.first", false);
        }

        registerInstalledReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();

        CookieSyncManager.getInstance().startSync();

        // A promotion stored in preferences opens the promotion page once. The preference is
        // cleared straight away, so the next resume does not open it again.
        if (!prefs.getString("promotion", "").isEmpty()) {
            Intent intent = new Intent(this, WebviewActivity.class);
            intent.putExtra("webview.type.page", "promotion_page");
            intent.putExtra("promotion_type", prefs.getString("promotion", ""));
            startActivity(intent);
            prefs.putString("promotion", "");
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result goes to billing, to ScreenLockManager with this activity as its
        // PermissionCallback, and to Facebook, whatever its request code.
        super.onActivityResult(requestCode, resultCode, data);
        BillingHelper.forwardActivityResult(requestCode, resultCode, data);

		ScreenLockManager.onActivityResult(requestCode, resultCode, data, this);
        Facebook.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Permission results go to ScreenLockManager, with this activity passed as the callback.
		ScreenLockManager.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * shortcut_help and lockscreen_ad are checked first and exclude each other. After them, only
     * the first key found in this order is acted on: auto_video_page, auto_redirect_page,
     * profile.history, profile.invite, profile.redeem, package, app.usage.permission,
     * tracking_url, page together with other_url, other_url, and page. Several branches remove
     * their extra after starting an activity.
     */
    @Override
    public void onNewIntent(Intent intent) {
        Bundle bundle = intent.getExtras();

        if (bundle != null) {
            if (bundle.containsKey("shortcut_help")) {
                if (bundle.getBoolean("shortcut_help", false)) {
                    Utils.showMessenger(getApplicationContext());
                }

            } else if (bundle.containsKey("lockscreen_ad")) {
                // The ad arrives as a JSON string and is rebuilt as the backend model Ad with the
                // app's Gson. torvito.common.Ad then handles the click.
                Ad ad = App.getGson().fromJson(bundle.getString("lockscreen_ad"), Ad.class);
                String url = bundle.getString("lockscreen_url");
                torvito.common.Ad.handleAdClick(this, ad, url, false);
                // getExtras() is a copy, so the extras are removed from the intent itself.
                intent.removeExtra("lockscreen_ad");
                intent.removeExtra("lockscreen_url");
            }

            if (bundle.containsKey("auto_video_page")) {
                Intent newIntent = new Intent(ProfileActivity.this, YoutubeActivity.class);
                newIntent.putExtra("is_featured", true);
                startActivity(newIntent);

                intent.removeExtra("auto_video_page");
            } else if (bundle.containsKey("auto_redirect_page")) {
                Intent newIntent = new Intent(ProfileActivity.this, WebviewActivity.class);
                newIntent.putExtra("webview.type.page", "auto_redirect_page");
                // is_featured is false when the extra is missing, and true only when it is present
                // and true.
                newIntent.putExtra(
                        "is_featured",
                        bundle.containsKey("is_featured")
                                && bundle.getBoolean("is_featured")
                );

                startActivity(newIntent);
                intent.removeExtra("auto_redirect_page");
            } else if (bundle.containsKey("profile.history")) {
                // Only a true value sets the flag, but a false one still stops the checks that
                // follow.
                if (bundle.getBoolean("profile.history", false)) {
                    showHistory = true;
                }
            } else if (bundle.containsKey("profile.invite")) {
                if (bundle.getBoolean("profile.invite", false)) {
                    inviteRequested = true;
                }
            } else if (bundle.containsKey("profile.redeem")) {
                if (bundle.getBoolean("profile.redeem", false)) {
                    redeemRequested = true;
                }
            } else if (bundle.containsKey("package")) {
                String pkg = bundle.getString("package");
                if (pkg != null) {
                    // getLaunchIntentForPackage returns null for a package with no launch
                    // activity. Starting that null intent ends in the NullPointerException caught
                    // below, which shows package_not_found instead, and the app is then not
                    // queued.
                    Intent launchIntent = getPackageManager().getLaunchIntentForPackage(pkg);
                    try {
                        startActivity(launchIntent);
                        InstalledBackend.queueAppById(this, pkg, 5);

                        intent.setAction("");
                    } catch (NullPointerException e) {
                        if (getApplicationContext() != null) {
                            Utils.showSnackbarOnView(getApplicationContext().getString(R.string.package_not_found), snackbarLayout);
                        }
                    }
                }
            } else if (bundle.containsKey("app.usage.permission")) {
                if (bundle.getBoolean("app.usage.permission")) {
                    AppUsageStateManager.openUsageAccessSettings(getApplicationContext());
                }
                // pendingPage becomes history whether or not the usage settings were opened.
                pendingPage = "history";
            } else if (bundle.containsKey("tracking_url")) {

                // tracking_url opens after 1000 ms through DelayHandler. If the activity has been
                // collected by then, nothing opens.
                Handler handler = new DelayHandler(this, bundle);
                Message msg = handler.obtainMessage();
                msg.what = 0;
                handler.sendMessageDelayed(msg, 1000);
            } else if (bundle.containsKey("page") && bundle.containsKey("other_url")) {
                String page = bundle.getString("page");
                // Page names are compared without regard to case. Any other page that comes with
                // other_url does nothing here, and the plain other_url and page branches below are
                // skipped.
                if (page != null && page.equalsIgnoreCase("gigs")) {
                    Intent i = new Intent(this, GigsActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    String otherUrl = bundle.getString("other_url");
                    // A link containing tasks/ goes to GigsActivity as filter_link and any other
                    // link as other_url; for example, a URL ending in tasks/12 becomes
                    // filter_link.
                    if (otherUrl != null && otherUrl.contains("tasks/")) {
                        i.putExtra("filter_link", bundle.getString("other_url"));
                    } else {
                        i.putExtra("other_url", bundle.getString("other_url"));
                    }
                    getIntent().removeExtra("other_url");
                    startActivity(i);
                    pendingPage = "offer";
                } else if (page != null && page.equalsIgnoreCase("luckyDraw")) {
                    Intent i = new Intent(this, LuckyDrawActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    i.putExtra("other_url", bundle.getString("other_url"));
                    getIntent().removeExtra("other_url");
                    startActivity(i);
                    pendingPage = "redeem";
                } else if (page != null && page.equalsIgnoreCase("redeem")) {
                    Intent i = new Intent(this, WebviewActivity.class);
                    i.putExtra("webview.type.page", "redeem.type.page");
                    i.putExtra("tracking_url", bundle.getString("other_url"));
                    startActivity(i);

                    pendingPage = "redeem";
                }
            } else if (bundle.containsKey("other_url")) {
                openWebviewFromExtras(bundle);
            } else if (bundle.containsKey("page")) {
                pendingPage = bundle.getString("page");
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Every pause clears profile.first, so firstLaunch is true only until this screen is first
        // left.
        prefs.putBoolean("profile.first", false);
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Update.reset();
        unregisterInstalledReceiver();
    }

    /**
     * The activity finishes only when enableLockscreen ends up false: when it is already
     * finishing, when there is neither a permission request nor a promotion, or when permission is
     * needed and Config.isJazzFlavor is set. Otherwise the back press pops all fragments, opens
     * the permission dialog or starts the promotion page, and the activity stays open.
     * super.onBackPressed is never called.
     */
    @Override
    public void onBackPressed() {
        if (firstLaunch) {
            firstLaunch = false;
            prefs.putBoolean("profile.first", false);
        }

        boolean enableLockscreen = true;
        if (!isFinishing()) {
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                popFragmentBackStack();
            } else {
                boolean enabled = prefs.getBoolean("setting_enable_lockscreen", false);
                if (prefs == null) {
                    prefs = new SharedPreferencesUtil(this);
                }
                // Both alternatives require shouldShowPermissionDialog. A lock-screen setting that
                // is off is enough on its own, even when no permission is missing.
                boolean needsPermission = Utils.isNotKindleFire() &&
                        ((!isFinishing() && ScreenLockManager.needsPermission(this) &&
                                ScreenLockManager.shouldShowPermissionDialog(this, false)) ||
                                (!enabled && ScreenLockManager.shouldShowPermissionDialog(this, false)));

                ProfileResponse profile = ProfileBackend.getProfile();
                if (needsPermission && profile != null) {
                    // The setting is switched off and the lock screen stopped before any dialog.
                    // lockscreenPrompted then keeps the promotion branch out of later back
                    // presses.
                    onPermissionDenied();
                    if (!Config.isJazzFlavor) {
                        ScreenLockManager.showPermissionDialog(this, false);
                        lockscreenPrompted = true;
                    } else {
                        enableLockscreen = false;
                    }

                } else if (shouldShowPromotion() && !lockscreenPrompted) {
                    Intent intent = new Intent(this, WebviewActivity.class);
                    intent.putExtra("webview.type.page", "promotion_page");
                    // invite is the default. double_coin takes precedence over the coin count,
                    // which is checked only when no double bonus applies.
                    String promotionType = "invite";

                    if (profile != null && profile.profile != null) {
                        if (ProfileBackend.shouldShowDoubleBonusDialog()) {
                            promotionType = "double_coin";
                        } else {
                            try {
                                // The coin count is a string in US format; for example, "1,250"
                                // parses to 1250. A value of 20 or less selects no_earn, and a
                                // parse failure keeps invite.
                                int coins = NumberFormat.getNumberInstance(Locale.US).parse(profile.profile.coin).intValue();
                                if (coins <= 20) {
                                    promotionType = "no_earn";
                                }
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    intent.putExtra("promotion_type", promotionType);
                    startActivity(intent);

                } else {
                    enableLockscreen = false;
                }
            }
        } else {
            enableLockscreen = false;
        }

        if (!enableLockscreen) {
            finish();
        }
    }

    /**
     * True once the stored timestamp plus 432000 seconds, which is five days, lies before the
     * current time.
     */
    private boolean shouldShowPromotion() {
        if (prefs == null) {
            prefs = new SharedPreferencesUtil(getApplicationContext());
        }
        final int promotionShownAt = prefs.getInt("pref_promotion_invite_timestamp", 0);
        Calendar calendar = Utils.calendarFromUnixTime(promotionShownAt);
        calendar.add(Calendar.SECOND, 432000);
        return Calendar.getInstance().after(calendar);
    }

    private void popFragmentBackStack() {
        // Pops every entry at once, down to the bottom of the stack, not just the top one.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * tracking_url takes precedence over other_url. When Config.isJoyFlavor is set, other_url
     * opens as spin_page under spin_url. With neither key present, WebviewActivity still starts,
     * with no page type.
     */
    private void openWebviewFromExtras(Bundle extras) {
        Intent webview = new Intent(ProfileActivity.this, WebviewActivity.class);
        if (extras.containsKey("tracking_url")) {
            String url = extras.getString("tracking_url");
            webview.putExtra("webview.type.page", "offer.page");
            webview.putExtra("tracking_url", url);
            getIntent().removeExtra("tracking_url");
        } else if (extras.containsKey("other_url")) {
            String url = extras.getString("other_url");
            if (Config.isJoyFlavor) {
                webview.putExtra("webview.type.page", "spin_page");
                webview.putExtra("spin_url", url);
            } else {
                webview.putExtra("webview.type.page", "other_page");
                webview.putExtra("other_url", url);
            }
        }
        startActivity(webview);
    }

    @Override
    public void onProfileResumed() {
        invalidateOptionsMenu();
    }

    @Override
    public void onDialogCancelled() {
        finish();
    }

    /**
     * Configures the shared ScreenLockManager from App, Config, the profile uid and the cached
     * notice as JSON. If permission must be requested, the setting is switched off, and the dialog
     * is shown only when Config.isJazzFlavor is set. If the setting is on and no permission is
     * missing, the lock screen starts. Without an application context, or when
     * Utils.isNotKindleFire is false, the lock screen is stopped instead unless the activity is
     * finishing.
     */
    public void initLockScreen(int lockType, boolean allowPermission) {
        if (getApplicationContext() != null && Utils.isNotKindleFire()) {
            ScreenLockManager screenLockManager = App.getLockerManager();
            screenLockManager.setAllowPermission(allowPermission);
            screenLockManager.setDebugMode(false);
            screenLockManager.setLoggingEnabled(Config.uploadHubEnabled);
            screenLockManager.setLockType(lockType);
            screenLockManager.setUserId(ProfileBackend.getUid());
            screenLockManager.saveUpdateResponse(App.getGson().toJson(NoticeBackend.getCachedNotice()));
            screenLockManager.setServerUrl(Http.getServerUrl());
            screenLockManager.setGaId(Config.analyticsTrackingId);
            screenLockManager.setActive(true);
            screenLockManager.setAutoRedirectTest(Config.autoRedirectTest);

            if (prefs == null) {
                prefs = new SharedPreferencesUtil(this);
            }
            boolean enabled = prefs.getBoolean("setting_enable_lockscreen", false);
            // && binds tighter than ||, so this reads as (needsPermission && shouldShow) ||
            // (!enabled && shouldShow).
            boolean needsPermission = ScreenLockManager.needsPermission(this) &&
                    ScreenLockManager.shouldShowPermissionDialog(this, false)
                    || (!enabled && ScreenLockManager.shouldShowPermissionDialog(this, false));
            if (needsPermission) {
                onPermissionDenied();

                if (Config.isJazzFlavor) {
                    ScreenLockManager.showPermissionDialog(this, false);
                }
            } else if (enabled && !ScreenLockManager.needsPermission(this)) {
                onPermissionGranted();
                ScreenLockManager.startLockScreenAndNotify(this);
            }

        } else if (!isFinishing()) {
            ScreenLockManager.stopLockScreen(this);
        }
    }

    /**
     * Records a granted permission by turning setting_enable_lockscreen on. onBackPressed and
     * initLockScreen read this key.
     */
    @Override
    public void onPermissionGranted() {
        if (prefs == null) {
            prefs = new SharedPreferencesUtil(this);
        }
        prefs.putBoolean("setting_enable_lockscreen", true);
    }

    @Override
    public void onPermissionDenied() {
        if (prefs == null) {
            prefs = new SharedPreferencesUtil(this);
        }
        prefs.putBoolean("setting_enable_lockscreen", false);
        ScreenLockManager.stopLockScreen(this);
    }

    @Override
    public void onPermissionCancelled() {
        finish();
    }

    /**
     * The handler is static and holds a WeakReference, so a message still queued does not keep the
     * activity alive. The extras bundle is held strongly until the message runs, and any message
     * opens the webview whatever its what value.
     */
    private static class DelayHandler extends Handler {
        private final WeakReference<ProfileActivity> activityRef;
        private final Bundle extras;

        DelayHandler(ProfileActivity profileActivity, Bundle extras) {
            activityRef = new WeakReference<>(profileActivity);
            this.extras = extras;
        }

        @Override
        public void handleMessage(Message msg) {
            ProfileActivity activity = activityRef.get();
            if (activity != null) {
                activity.openWebviewFromExtras(extras);
            }
        }
    }

    /**
     * Package broadcasts carry a package: data URI, so the filter needs the package scheme to
     * match them. Registration happens only on API 26 and later, and the unregister call uses the
     * same version check.
     */
    private void registerInstalledReceiver() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            installReceiver = new InstalledReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_PACKAGE_ADDED);
            filter.addAction(Intent.ACTION_INSTALL_PACKAGE);
            filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            filter.addDataScheme("package");
            registerReceiver(installReceiver, filter);
        }
    }

    private void unregisterInstalledReceiver() {
        // The null check covers an onCreate that returned early, before the receiver was
        // registered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && installReceiver != null) {
            unregisterReceiver(installReceiver);
        }
    }
}
