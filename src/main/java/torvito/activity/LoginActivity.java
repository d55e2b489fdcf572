/*
 * Runs the sign-in screen. On creation it either builds the onboarding pager at once, when a
 * profile already exists, or first fetches a notice through the worker and builds the pager once
 * that task finishes. Facebook and Account Kit phone logins both put their details into the
 * loginParams bundle and start worker tasks named by action strings; executeTask does the backend
 * call for each action and onTaskFinished branches on the same string. A login the backend does
 * not accept falls back to registration, sometimes after an email prompt, and a successful login
 * or registration stores a member row and replaces the task with ProfileActivity. Permission
 * checks in onStart gate a background check and the pager's one-time auto-scroll, while the
 * noticePending flag holds back lifecycle work until the layout exists.
 */
package torvito.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import torvito.adapter.BoardingAdapter;
import torvito.animation.LoginPageTransformer;
import torvito.backend.Link;
import torvito.backend.LoginBackend;
import torvito.backend.NoticeBackend;
import torvito.backend.ProfileBackend;
import torvito.backend.model.InviteResponse;
import torvito.backend.model.LoginResponse;
import torvito.backend.model.NoticeResponse;
import torvito.backend.model.Response;
import torvito.common.Facebook;
import torvito.common.Update;
import torvito.core.Analytics;
import torvito.core.BackgroundWorker;
import torvito.core.Config;
import torvito.core.Http;
import torvito.core.Logger;
import torvito.core.Result;
import torvito.database.MemberTable;
import torvito.fragment.WelcomeFragment;
import moo.locker.util.AppResources;
import torvito.util.SharedPreferencesUtil;
import torvito.util.Utils;
import torvito.view.CirclePageIndicator;

import com.facebook.accountkit.AccessToken;
import com.facebook.accountkit.Account;
import com.facebook.accountkit.AccountKit;
import com.facebook.accountkit.AccountKitCallback;
import com.facebook.accountkit.AccountKitError;
import com.facebook.accountkit.AccountKitLoginResult;
import com.facebook.accountkit.ui.AccountKitActivity;
import com.facebook.accountkit.ui.AccountKitConfiguration;
import com.facebook.accountkit.ui.LoginType;
import com.moolocker.R;
import com.onesignal.OneSignal;
import com.orm.query.Condition;
import com.orm.query.Select;

import io.intercom.android.sdk.Intercom;

public class LoginActivity extends FragmentActivity implements ViewPager.OnPageChangeListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener, Facebook.Listener, BackgroundWorker.Callbacks, WelcomeFragment.Listener {
    /**
     * Request codes are matched in onRequestPermissionsResult and onActivityResult, so each value
     * must stay distinct from the others.
     */
    private static final int REQUEST_CODE_PERMISSION = 1000;
    private static final int REQUEST_CODE_ACCOUNT_KIT = 1002;
    private static final int REQUEST_CODE_GPS = 1003;
    /**
     * Action names passed to worker.restart; executeTask and onTaskFinished both branch on these
     * exact strings, so a renamed action must change on both sides. The login action is compared
     * with equals, the rest case-insensitively.
     */
    private static final String TASK_LOGIN = "login_backend.login";
    private static final String TASK_POLICE = "login_backend.check.location";
    private static final String TASK_LOGOUT = "login_backend.logout";
    private static final String TASK_REGISTER = "login_backend.register";
    private static final String TASK_CHECK_INVITE = "profile_backend.check_invite";
    /**
     * Keys under which the backend instances are stored in the worker, so getValue can return an
     * instance that is already stored instead of creating a new one.
     */
    private static final String KEY_BACKEND_NOTICE = "profile_notice_backend";
    private static final String TASK_NOTICE = "profile_backend.get_notice";
    private static final String KEY_BACKEND_LOGIN = "login_backend";
    /**
     * Pager index of the welcome page, jumped to for returning users and by the redirect button;
     * it must stay a valid adapter index.
     */
    private static final int WELCOME_INDEX = 4;
    /**
     * Delay in milliseconds between auto-scroll steps, passed to postDelayed.
     */
    private static final int AUTO_SCROLL_DELAY = 5000;
    /**
     * Requested together as one batch; the result handler treats the batch as granted only if
     * every entry was granted.
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_PHONE_STATE
    };

    /**
     * Set when page 1 is selected; read after a successful registration to decide whether the
     * tutorial-completion event is logged.
     */
    private boolean tutorialViewed;

    private BoardingAdapter adapter;
    private BackgroundWorker worker;
    private ViewPager viewPager;
    private View redirectLoginButton;
    private SharedPreferencesUtil prefs;
    /**
     * Registered in onCreate and unregistered in onDestroy, so it lives exactly as long as the
     * activity.
     */
    private BroadcastReceiver inviteReceiver;

    /**
     * Set by the referral broadcast or the invite dialog, reset to null when the backend rejects
     * it, and copied into the registration params when non-empty.
     */
    private String invitationCode;
    /**
     * Once true, startAutoScroll no longer starts scrolling, so the pager stays on the page the
     * invite flow moved it to.
     */
    private boolean inviteSucceeded;
    /**
     * Read from the "login.first" preference, which defaults to true; startAutoScroll sets it to
     * false so auto-scroll starts at most once per activity instance.
     */
    private boolean firstTime;
    private LoginBackend loginBackend;
    private ProgressDialog progressDialog;
    /**
     * Bundle from the latest login attempt. It is reused for registration and the email prompt,
     * and gets email and invitation_code written into it in place.
     */
    private Bundle loginParams;
    /**
     * Snapshot taken in setupBoarding; onResume reads it to decide between going straight to
     * ProfileActivity and waiting for a login.
     */
    private boolean profileExists;
    /**
     * True while the first notice fetch runs before any layout exists; onStart and onResume skip
     * their work while it is set.
     */
    private boolean noticePending;
    private NoticeBackend noticeBackend;
    /**
     * Written by the notice task in executeTask and again in onTaskFinished; setupBoarding reads
     * null here the same as a police notice.
     */
    private NoticeResponse noticeResponse;

    /**
     * Both dialogs are kept so showPermissionRationale can refuse to open a second dialog while
     * either one is showing.
     */
    private AlertDialog denyDialog;
    private AlertDialog permissionDialog;
    /**
     * Created only in startAutoScroll, so it stays null until auto-scroll has run once;
     * stopAutoScroll checks for that.
     */
    private Handler handler;
    /**
     * autoScrollIndex is the next page the runnable will show; lastScrollState holds the previous
     * pager scroll state so a user drag can be told apart from a programmatic move.
     */
    private int autoScrollIndex = 0,
            lastScrollState;


    /**
     * Shows page autoScrollIndex and posts itself again after AUTO_SCROLL_DELAY until the index
     * passes the last page. With five pages, pages 0 to 4 appear at 0, 5, 10, 15 and 20 seconds;
     * at 25 seconds the index is 5, which is greater than 4, so it stops posting.
     */
    Runnable autoScrollRunnable = new Runnable() {
        @Override
        public void run() {
            // Uses adapter and viewPager, so it must only be posted after setupBoarding has built
            // them.
            if (autoScrollIndex <= adapter.getCount() - 1) {
                viewPager.setCurrentItem(autoScrollIndex, true);
                handler.postDelayed(this, AUTO_SCROLL_DELAY);
                // Incremented after the repost, so the check on the next run sees the page that
                // comes next.
                autoScrollIndex++;
            }
        }
    };

    private ImageView guideImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Creates the sync manager that onResume and onPause later fetch with getInstance, so it
        // must exist before either one runs.
        CookieSyncManager.createInstance(this);

        // The worker runs the tasks and stores shared values. Each backend is looked up in it
        // first and created and stored only when absent, so every task uses the same instance.
        worker = new BackgroundWorker(this);
        noticeBackend = (NoticeBackend) worker.getValue(KEY_BACKEND_NOTICE);

        if (noticeBackend == null) {
            noticeBackend = new NoticeBackend();
            worker.putValue(KEY_BACKEND_NOTICE, noticeBackend);
        }

        loginBackend = (LoginBackend) worker.getValue(KEY_BACKEND_LOGIN);

        if (loginBackend == null) {
            loginBackend = new LoginBackend();
            worker.putValue(KEY_BACKEND_LOGIN, loginBackend);
        }

        // The broadcast carries the code under "ivc". A non-empty code starts the invite check
        // behind the progress dialog, and the field keeps the received value either way.
        inviteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                invitationCode = intent.getStringExtra("ivc");

                if (!invitationCode.isEmpty()) {
                    Bundle bundle = new Bundle();
                    bundle.putString("invitation_code", invitationCode);
                    worker.restart(TASK_CHECK_INVITE, bundle, LoginActivity.this);
                    showProgress();
                }

            }
        };

        registerReceiver(inviteReceiver, new IntentFilter("login.referral.received"));

        // With a profile the pager is built at once. Without one, onTaskFinished builds it after
        // the notice task ends, and until then the progress dialog covers the empty window.
        if (ProfileBackend.isProfileExists()) {
            setupBoarding();
        } else {
            noticePending = true;
            worker.restart(TASK_NOTICE, null, this);
            showProgress();
        }
    }

    /**
     * Called from onCreate, or from onTaskFinished once the notice fetch ends. In the second case
     * it also re-runs the onStart and onResume work that was skipped while noticePending was set.
     */
    private void setupBoarding() {
        setContentView(R.layout.activity_boarding);

        getWindow().setBackgroundDrawable(null);
        // A WebView is created only to read its user agent string, which is kept in Http.userAgent
        // for later requests.
        Http.userAgent = new WebView(this).getSettings().getUserAgentString();

        View container = findViewById(R.id.container);

        redirectLoginButton = findViewById(R.id.redirect_login_button);
        guideImage = (ImageView) findViewById(R.id.guide_image);

        viewPager = (ViewPager) findViewById(R.id.onboarding_view_pager);

        LoginPageTransformer transformer = new LoginPageTransformer(container);
        viewPager.setPageTransformer(false, transformer);
        // Keeps up to four pages on each side of the current one attached, so the pages the
        // transformer animates are not torn down while the user swipes.
        viewPager.setOffscreenPageLimit(4);

        adapter = new BoardingAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(this);

        // Status bar colouring needs Lollipop or later; onPageSelected repeats the same steps with
        // a colour for each page.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(AppResources.getColor(R.color.green));
        }

        CirclePageIndicator circlePageIndicator = (CirclePageIndicator) findViewById(R.id.indicator);

        // The indicator is optional in the layout, so every use of it is guarded by a null check.
        if (circlePageIndicator != null) {
            circlePageIndicator.setViewPager(viewPager);
        }

        prefs = new SharedPreferencesUtil(this);
        // "login.first" stays true until showPermissionRationale writes false, so a returning user
        // starts on the welcome page below.
        firstTime = prefs.getBoolean("login.first", true);
        Logger.log("mIsFirstTime:" + firstTime);

        if (!firstTime) {
            viewPager.setCurrentItem(WELCOME_INDEX);
        }

        // Read here and not in onCreate, so it reflects any profile state set before the pager was
        // built.
        profileExists = ProfileBackend.isProfileExists();

        // Only runs on the deferred path. When the fetch failed (response still null) or the
        // notice is police, page 2 styling is applied. Calling onPageSelected(2) only sets that
        // page's status bar colour and stops the guide animation; it does not move the pager.
        if (noticePending) {

            if (noticeResponse == null || noticeResponse.is_police) {
                onPageSelected(2);

                if (circlePageIndicator != null)
                    circlePageIndicator.setVisibility(View.INVISIBLE);

                transformer.applyPoliceMode();
            }

            // The flag is cleared before onStart and onResume are called again, so this time they
            // run their permission check and redirect logic, which they skipped on the real
            // lifecycle pass.
            dismissProgress();
            noticePending = false;
            onStart();
            onResume();
        }

    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case REQUEST_CODE_GPS:
                // When the location permission is granted, the phone login is resumed.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    onMobileClicked();
                }
                break;

            case REQUEST_CODE_PERMISSION:

                // Any denial shows the deny dialog, whose OK button reopens the rationale. An
                // empty result array, as from an interrupted request, or a fully granted batch
                // goes on to requestPermissions.
                if (grantResults.length > 0) {
                    boolean result = true;
                    for (int grantResult : grantResults) {
                        // ANDs every grant: for example GRANTED, DENIED, GRANTED gives false, and
                        // the deny dialog is shown.
                        result &= grantResult == PackageManager.PERMISSION_GRANTED;
                    }

                    if (!result) {
                        denyDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialog))
                                .setMessage(AppResources.getString(R.string.permission_deny_content))
                                .setCancelable(false)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        denyDialog.dismiss();
                                        showPermissionRationale();
                                    }
                                }).create();
                        denyDialog.show();

                        // Returning here keeps requestPermissions from asking again straight after
                        // a denial.
                        return;
                    }
                }
                requestPermissions();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // While the notice is pending there is no layout yet; setupBoarding calls onStart again
        // once it is built.
        if (!noticePending)
            checkPermissions();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cookie syncing runs only while the activity is in the foreground; onPause stops it.
        CookieSyncManager.getInstance().startSync();
        Analytics.getFacebookLogger().logEvent("fb_mobile_activate_app");

        if (!noticePending) {

            if (guideImage != null) {
                Animation translate = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.translate);
                guideImage.startAnimation(translate);
            }
            Intent intent = getIntent();

            String otherUrl = null,
                    page = null;

            // A VIEW intent supplies a deep link: its host becomes page and its url query
            // parameter becomes otherUrl. For a URI with host settings and url=abc,
            // ProfileActivity gets page "settings" and other_url "abc", but only if both are
            // non-empty.
            if (intent != null) {
                if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                    Uri data = intent.getData();

                    if (data != null) {

                        Logger.log("scheme:" + data.toString());
                        otherUrl = data.getQueryParameter("url");
                        page = data.getHost();
                    }
                } else {
                    // The "from_hydra" extra shows the uninstall dialog. The extra is removed so a
                    // later resume does not show it again, and the return skips the profile
                    // redirect for this pass.
                    String url = intent.getStringExtra("from_hydra");

                    if (url != null) {

                        Update.showUninstallDialog(this, url);
                        intent.removeExtra("from_hydra");

                        return;
                    }
                }
            }

            // Returning users go to ProfileActivity in a new, cleared task. Otherwise the redirect
            // button gets its listener, which onPause removes again.
            if (profileExists) {
                dismissProgress();
                Intent profileIntent = new Intent(getApplicationContext(), ProfileActivity.class);

                if (page != null && !page.isEmpty() && otherUrl != null && !otherUrl.isEmpty()) {
                    profileIntent.putExtra("page", page);
                    profileIntent.putExtra("other_url", otherUrl);
                }
                
                profileIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                startActivity(profileIntent);

            } else {
                if (redirectLoginButton != null)
                    redirectLoginButton.setOnClickListener(this);
            }
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the sync started in onResume, and detaches the click listener so the redirect
        // button only responds while the activity is resumed.
        CookieSyncManager.getInstance().stopSync();
        if (redirectLoginButton != null)
            redirectLoginButton.setOnClickListener(null);

        if (guideImage != null) {
            guideImage.clearAnimation();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (worker != null) {
            // Only the notice backend is removed from the worker; the login backend stays stored
            // under its key.
            worker.removeValue(KEY_BACKEND_NOTICE);
        }

        if (inviteReceiver != null) {
            unregisterReceiver(inviteReceiver);
        }


        // Dismissing the dialog and removing pending auto-scroll posts keeps callbacks from
        // touching this activity after it is destroyed.
        dismissProgress();
        stopAutoScroll();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Every result is passed to the Facebook helper first, so its login flow can finish
        // whatever the request code; only the Account Kit request gets further handling here.
        Facebook.handleActivityResult(requestCode, resultCode, intent);

        switch (requestCode) {

            case REQUEST_CODE_ACCOUNT_KIT:

                AccountKitLoginResult result = AccountKit.loginResultWithIntent(intent);

                // A cancelled or missing result is ignored without any message.
                if (result == null || result.wasCancelled()) {
                    return;
                }

                if (result.getError() != null) {
                    Utils.showSnackbarWithColor("Account Kit" + result.getError().getErrorType().getMessage(), this, R.color.red);
                    Analytics.trackSecondaryEvent("Log", "account_kit_error", result.getError().getErrorType().getMessage());
                } else {
                    final AccessToken accessToken = result.getAccessToken();

                    if (accessToken != null) {
                        // The token is passed on so the account details can be fetched and sent
                        // together with it in the login request.
                        loginWithAccountKit(accessToken.getToken());

                    } else {
                        Analytics.trackSecondaryEvent("Log", "account_kit_error", "Unknown response type");
                        Utils.showSnackbarWithColor("Unknown response type", this, R.color.red);
                    }
                }

                break;

            default:
                break;
        }
    }

    /**
     * Asks Account Kit for the current account, builds the login params from it and starts the
     * login task. The phone number is used as both name and phone_number, and email is added only
     * when non-empty. A later email prompt relies on phone_number being present to route to
     * registration.
     */
    private void loginWithAccountKit(final String accessToken) {

        AccountKit.getCurrentAccount(new AccountKitCallback<Account>() {
            @Override
            public void onSuccess(final Account account) {
                String id = account.getId();
                String number = account.getPhoneNumber().getRawPhoneNumber();
                String email = account.getEmail();

                Bundle bundle = new Bundle();
                bundle.putString("from", "accountkit");
                bundle.putString("id", id);
                bundle.putString("name", number);
                bundle.putString("phone_number", number);

                if (email != null && !email.isEmpty())
                    bundle.putString("email", email);

                bundle.putString("access_token", accessToken);

                // Stored before the task starts, so onTaskFinished can fall back to registration
                // with the same bundle.
                loginParams = bundle;

                showProgress();
                worker.restart(TASK_LOGIN, loginParams, LoginActivity.this);
            }

            @Override
            public void onError(final AccountKitError error) {

                Analytics.trackSecondaryEvent("Log", "account_kit_error_getAccountInformation", error.getUserFacingMessage());
                Utils.showSnackbarWithColor("Account Kit:" + error.getUserFacingMessage(), LoginActivity.this, R.color.red);
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void registerAccount() {
        if (loginParams != null) {
            String email = loginParams.getString("email");
            String[] emails = null;

            if (email != null)
                emails = email.split("@");

            if (emails != null && emails.length > 1 && emails[1].equalsIgnoreCase("facebook.com")) {
                showEmailDialog(TASK_REGISTER);
            } else {
                // The invitation code goes into the request and is also saved to preferences under
                // "pref_invitation_code".
                if (invitationCode != null && !invitationCode.isEmpty()) {
                    loginParams.putString("invitation_code", invitationCode);
                    prefs.putString("pref_invitation_code", invitationCode);
                }
                worker.restart(TASK_REGISTER, loginParams, this);
            }
        }
    }

    /**
     * The field is set to null so the next showProgress builds a fresh dialog instead of reusing a
     * dismissed one.
     */
    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Reuses the current dialog if there is one. It cannot be cancelled, so only dismissProgress
     * hides it once a task ends.
     */
    private void showProgress() {

        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.login_loading));
        }
        progressDialog.show();
    }

    /**
     * action is the task restarted once an email is confirmed, either register or login. The OK
     * button is enabled only while the field holds text that Utils.isValidEmail accepts.
     */
    private void showEmailDialog(final String action) {

        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View promptView = layoutInflater.inflate(R.layout.email, null);

        final EditText emailField = (EditText) promptView.findViewById(common.R.id.email);

        final AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialog))
                .setView(promptView)
                .setCancelable(false)
                .setMessage(getString(R.string.login_email_desc))
                .setPositiveButton(R.string.login_email_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // The entered email overwrites any email already in loginParams, and a
                        // pending invitation code is added, before the chosen task restarts with
                        // the same bundle.
                        if (loginParams != null) {

                            if (invitationCode != null && !invitationCode.isEmpty()) {
                                loginParams.putString("invitation_code", invitationCode);
                                prefs.putString("pref_invitation_code", invitationCode);
                            }

                            loginParams.putString("email", emailField.getText().toString());
                            worker.restart(action, loginParams, LoginActivity.this);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel only hides the progress dialog; no task is started and the login
                        // is left unfinished.
                        dismissProgress();
                    }
                })
                .create();

        emailField.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable view) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty text and text that is not a valid email both disable OK, so only a valid
                // address can be submitted.
                if (s.length() == 0)
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                else if (Utils.isValidEmail(s)) {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                } else {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);

                }
            }
        });

        dialog.show();

        // AlertDialog buttons exist only after show, so the initial disabled state has to be set
        // here and not before.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
    }

    /**
     * Binds the account to this device through the member row with id 1. If that row does not
     * exist, one is created with the logged-in id and the device's Android id. Otherwise a row
     * matching both values must exist.
     */
    private void saveMemberAndProceed(final int id) {

        String androidId = Utils.getAndroidId();

        MemberTable member = MemberTable.findById(MemberTable.class, 1);

        if (member == null) {
            member = new MemberTable();
            member.setMid(id);
            member.setDeviceId(androidId);
            member.save();
        } else {
            // The stored member must match both the logged-in id and this device
            member = Select.from(MemberTable.class).where(Condition.prop("mid").eq(id), Condition.prop("device_id").eq(androidId)).first();

            // No match means another account or another device. For example, with mid 7 stored and
            // a login as id 9, the banned message is shown and a logout runs instead of opening
            // the profile.
            if (member == null) {
                Utils.showSnackbarWithColor(AppResources.getString(R.string.banned_message), this, R.color.red);
                worker.restart(TASK_LOGOUT, null, this);
                return;
            }

        }

        // Reached on a new or matching member; the progress dialog is hidden and the profile opens
        // in a new, cleared task.
        dismissProgress();
        Intent intentProfile = new Intent(getApplicationContext(), ProfileActivity.class);
        intentProfile.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        startActivity(intentProfile);

    }

    /*
     *   Permission check
     */

    private void checkPermissions() {
        // On Marshmallow and later, the rationale is shown whenever any permission is missing; on
        // older versions, only while "login.first" is still true. Otherwise requestPermissions
        // runs directly, and with everything granted it starts the background check and
        // auto-scroll.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (!Utils.hasPermissions(PERMISSIONS)) {
                showPermissionRationale();
                return;
            }

        } else {
            if (prefs.getBoolean("login.first", true)) {
                showPermissionRationale();
                return;
            }
        }

        requestPermissions();
    }

    private void showPermissionRationale() {

        // Refuses to stack dialogs, since onStart can call this again while a dialog from the last
        // pass is still open.
        if ((permissionDialog != null && permissionDialog.isShowing()) || (denyDialog != null && denyDialog.isShowing()))
            return;

        // replace turns every uppercase U in the string into lowercase, not only the first one.
        // The leading space keeps the link apart from the message text.
        String appendMessage = " " + AppResources.getString(R.string.contact_us).replace("U", "u");
        SpannableString spannableString = new SpannableString(appendMessage);

        // The span starts at index 1 so the leading space is not clickable, and updateDrawState
        // removes the underline.
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Utils.openFacebookPage(LoginActivity.this);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        }, 1, appendMessage.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        permissionDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialog))
                .setTitle(String.format(AppResources.getString(R.string.permission_dialog_title),
                        AppResources.getString(com.moolocker.R.string.app_name)))
                .setCancelable(false)
                .setMessage(AppResources.getText(R.string.permission_dialog_content))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        requestPermissions();

                    }
                })
                .setNegativeButton(common.R.string.privacy_policy, null)
                .create();
        permissionDialog.show();
        // Setting the listener on the button itself after show replaces the dialog's default
        // handling, so opening the terms leaves the rationale on screen.
        permissionDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.openTermsOfService();
            }
        });


        // The message view only exists once the dialog is shown. The flavor text is appended
        // before the link, and LinkMovementMethod is needed for the ClickableSpan to receive taps.
        TextView messageText = (TextView) permissionDialog.findViewById(android.R.id.message);
        if (messageText != null) {
            if (Config.isJoyFlavor)
                messageText.append(AppResources.getString(R.string.permission_moojoy));
            messageText.append(spannableString);
            messageText.setMovementMethod(LinkMovementMethod.getInstance());
            messageText.setLinkTextColor(AppResources.getColor(R.color.primary));
        }

        // Writing false here means pre-Marshmallow devices see the rationale only once.
        if (prefs != null) {
            prefs.putBoolean("login.first", false);
        }
    }

    private void requestPermissions() {

        // Missing permissions are requested as a batch; onRequestPermissionsResult then comes back
        // here or shows the deny dialog.
        if (!Utils.hasPermissions(PERMISSIONS)) {
            ActivityCompat.requestPermissions(this, PERMISSIONS, REQUEST_CODE_PERMISSION);
            return;
        }

        // With everything granted, the background task starts unless the security status is "vpn"
        // or the Jazz flavor is set. Auto-scroll is attempted either way.
        if (!Utils.getSecurityStatus().equals("vpn") && !Config.isJazzFlavor) {
            worker.restart(TASK_POLICE, null, this);
        }

        startAutoScroll();

    }

    /*
    * WelcomeFragment.Listener callbacks
    */
    @Override
    public void onFacebookClicked() {
        // The outcome comes back through onLoginSuccess or onLoginError, after onActivityResult
        // has passed the result to the Facebook helper.
        Facebook.login(this, this);
    }

    @Override
    public void onMobileClicked() {
        // A phone login with the TOKEN response type, so the result checked in onActivityResult
        // carries an access token.
        Intent intent = new Intent(this, AccountKitActivity.class);
        AccountKitConfiguration.AccountKitConfigurationBuilder configurationBuilder =
                new AccountKitConfiguration.AccountKitConfigurationBuilder(
                        LoginType.PHONE,
                        AccountKitActivity.ResponseType.TOKEN);
        intent.putExtra(
                AccountKitActivity.ACCOUNT_KIT_ACTIVITY_CONFIGURATION,
                configurationBuilder.build());

        startActivityForResult(intent, REQUEST_CODE_ACCOUNT_KIT);
    }

    @Override
    public void onInviteClicked(boolean isInvite) {

        // true opens the code dialog, filled in with any code already known; false scrolls the
        // pager back to the first page.
        if (isInvite) {

            View view = getLayoutInflater().inflate(R.layout.custom_invite_dialog, null);
            final EditText inviteField = (EditText) view.findViewById(R.id.editText_invitation);

            if (invitationCode != null)
                inviteField.setText(invitationCode);

            new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialog))
                    .setView(view)
                    .setMessage(R.string.welcome_invitation_title)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            String code = inviteField.getText().toString();

                            if (code.isEmpty()) {
                                Utils.showSnackbarWithColor(getString(R.string.invite_code_cannot_empty), LoginActivity.this, R.color.red);

                            } else {
                                Bundle bundle = new Bundle();
                                bundle.putString("invitation_code", code);
                                // The code is kept before the check runs; onTaskFinished sets it
                                // back to null if the backend rejects it.
                                invitationCode = code;
                                showProgress();
                                worker.restart(TASK_CHECK_INVITE, bundle, LoginActivity.this);
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.cancel();
                        }
                    })
                    .show();
        } else {
            if (viewPager != null) viewPager.setCurrentItem(0, true);
        }
    }

    /**
     * Does the backend work for each action and returns its Result. Unknown actions return null.
     */
    @Override
    public Result executeTask(String action, Bundle params) {

        Result result;

        switch (action) {

            case TASK_LOGOUT:
                result = loginBackend.forceLogout();
                break;

            case TASK_LOGIN:
                // Cookies are cleared before login and registration so the request does not carry
                // an earlier session's cookies.
                if (getApplicationContext() != null) Utils.clearCookies(getApplicationContext());
                result = loginBackend.loginOrRegister(params);
                break;

            case TASK_REGISTER:

                if (getApplicationContext() != null) Utils.clearCookies(getApplicationContext());

                // Registration needs a notice. If none is cached, one is fetched, and a failed
                // fetch is returned as the result, so onTaskFinished reports it as a registration
                // failure.
                NoticeResponse cachedNoticeResponse = NoticeBackend.getCachedNotice();
                if (cachedNoticeResponse == null) {
                    result = new NoticeBackend().fetchNotice();
                    if (!result.isSuccess())
                        return result;
                }

                // On a VPN, registration is refused: the dialog is posted to the UI thread and a
                // NETWORK error result goes back to onTaskFinished.
                if (Utils.getSecurityStatus().equalsIgnoreCase("vpn")) {
                    dismissProgress();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new AlertDialog.Builder(new ContextThemeWrapper(LoginActivity.this, R.style.AlertDialog))
                                    .setCancelable(false)
                                    .setTitle(R.string.sorry)
                                    .setMessage(R.string.vpn_dialog_message)
                                    .setPositiveButton(android.R.string.ok, null)
                                    .show();
                        }
                    });
                    return new Result(torvito.core.Error.NETWORK);
                }

                result = loginBackend.register(params);

                break;

            case TASK_CHECK_INVITE:
                result = loginBackend.acceptInvite(params);
                break;

            case TASK_POLICE:
                result = loginBackend.getTopTier();
                break;

            case TASK_NOTICE:
                result = noticeBackend.fetchNotice();

                // A successful fetch stores the notice and registers the push player with its
                // is_police tag.
                if (result.isSuccess()) {
                    noticeResponse = (NoticeResponse) result.getData();
                    registerPlayerId();
                }
                break;

            default:
                result = null;
                break;
        }

        return result;
    }

    /**
     * Handles each action's result. Every handled case returns early; anything that reaches the
     * end is treated as a failure: the progress dialog is dismissed, the result message is shown
     * and the event is tracked.
     */
    @Override
    public void onTaskFinished(String action, Result result) {

        if (action.equals(TASK_LOGIN)) {
            if (result.isSuccess()) {
                dismissProgress();

                LoginResponse loginResponse = (LoginResponse) result.getData();

                if (loginResponse.success) {
                    ProfileBackend.setProfileExists(true);

                    // When the backend asks for an email, params with a phone_number (Account Kit)
                    // go to registration after the prompt, and others retry login.
                    if (loginResponse.prompt_email) {
                        if (loginParams != null) {
                            if (loginParams.getString("phone_number", null) != null)
                                showEmailDialog(TASK_REGISTER);
                            else
                                showEmailDialog(TASK_LOGIN);
                        }

                    } else
                        saveMemberAndProceed(loginResponse.id);
                    return;
                } else if (loginResponse.banned) {
                    Utils.showSnackbarWithColor(loginResponse.reason.em, this, R.color.red);
                    return;
                } else if (loginParams != null) {
                    showProgress();
                    registerAccount();
                    return;
                }
            } else {
                // A failed request is tracked and shown and the connection is reset, then control
                // continues to the shared failure handling at the end.
                Analytics.trackEvent("log", "login_error", result.getMessage());
                Utils.showSnackbarWithColor(result.getMessage(), this, R.color.red);
                Http.resetConnection();
            }
        } else if (action.equals(TASK_REGISTER)) {
            if (result.isSuccess()) {
                dismissProgress();
                // The registered flag is written for any successful response, even one where the
                // backend reports success as false.
                prefs.putBoolean("loginActivity.registered", true);
                LoginResponse loginResponse = (LoginResponse) result.getData();

                if (loginResponse.success) {
                    ProfileBackend.setProfileExists(true);
                    Analytics.getFacebookLogger().logEvent("fb_mobile_complete_registration");

                    if (tutorialViewed)
                        Analytics.getFacebookLogger().logEvent("fb_mobile_tutorial_completion");

                    // Success logs the registration event, and the tutorial event too if page 1
                    // was ever shown, then binds the member and opens the profile.
                    saveMemberAndProceed(loginResponse.id);

                } else if (loginResponse.banned) {
                    Utils.showSnackbarWithColor(AppResources.getString(R.string.banned_message), this, R.color.red);
                } else {
                    if (loginResponse.reason != null) {
                        Utils.showSnackbarWithColor(loginResponse.reason.em, this, R.color.red);
                        Analytics.trackEvent("log", "register_error", loginResponse.reason.em);
                    }
                }
                return;
            } else {
                Utils.showSnackbarWithColor(result.getMessage(), this, R.color.red);
                Http.resetConnection();
            }

        } else if (action.equalsIgnoreCase(TASK_CHECK_INVITE)) {

            if (result.isSuccess()) {
                InviteResponse response = (InviteResponse) result.getData();
                dismissProgress();

                // inviteSucceeded stops auto-scroll from starting later. When redirect is enabled,
                // the pager jumps to its last page and that page's WelcomeFragment, taken from the
                // adapter, shows the link and referral details.
                if (response.success) {
                    dismissProgress();
                    inviteSucceeded = true;

                    if (Config.inviteRedirectEnabled && viewPager != null) {
                        viewPager.setCurrentItem(adapter.getCount() - 1);

                        WelcomeFragment welcomeFragment = ((WelcomeFragment) adapter.getItem(adapter.getCount() - 1));
                        welcomeFragment.showRedirectLink();
                        welcomeFragment.showReferral(response);
                    }

                    if (response.message != null) {
                        Utils.showSnackbarWithColor(response.message, this, R.color.red);
                    }

                } else {
                    // A rejected code is forgotten so it is not sent with registration; the
                    // server's message is shown, or a default text when it sends none.
                    invitationCode = null;
                    String errorString = getString(R.string.invite_code_not_valid);
                    String message = response.message == null ? errorString : response.message;

                    Logger.log("Show invite snakbar");
                    Utils.showSnackbarWithColor(message, this, R.color.red);
                }
                return;
            }

        } else if (action.equalsIgnoreCase(TASK_LOGOUT)) {

            // A successful logout clears the HTTP session, both login providers and the stored
            // profile; a failure falls through to the shared failure handling.
            if (result.isSuccess()) {
                Http.clearSession();
                Facebook.logout();
                AccountKit.logOut();
                ProfileBackend.clearProfile();
                return;
            }
        } else if (action.equalsIgnoreCase(TASK_POLICE)) {

            // This check never shows anything. On success with no member row yet, Intercom
            // registers an unidentified user and its launcher is hidden.
            if (result.isSuccess()) {
                Response response = (Response) result.getData();
                MemberTable member = MemberTable.findById(MemberTable.class, 1);

                if (response.success && member == null) {
                    Intercom.client().registerUnidentifiedUser();
                    Intercom.client().handlePushMessage();
                    Intercom.client().setLauncherVisibility(Intercom.GONE);
                }
            }
            return;

        } else if (action.equalsIgnoreCase(TASK_NOTICE)) {
            if (result.isSuccess()) {
                noticeResponse = (NoticeResponse) result.getData();

                // In the Fame and Booster apps, a police notice replaces the task with
                // WebviewActivity and the pager is never built.
                if ((Config.isFameApp || Config.isBoosterApp) && noticeResponse.is_police) {
                    Intent intent = new Intent(getApplicationContext(), WebviewActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                    if (Config.isFameApp) {
                        intent.putExtra("webview.type.page", "other_page");
                        intent.putExtra("webview.hide_actionbar", true);
                        intent.putExtra("other_url", Link.moofameTagsUrl);
                    } else {
                        intent.putExtra("webview.type.page", "fame_is_police_page");
                    }
                    startActivity(intent);
                    return;
                }
            }

            // Any other outcome, failure included, builds the pager. noticePending is still true
            // at this point, so a failed fetch (null response) gets the police styling in
            // setupBoarding.
            setupBoarding();
            dismissProgress();
            return;
        }

        dismissProgress();
        Utils.showSnackbarWithColor(result.getMessage(), this, R.color.red);
        Analytics.trackSecondaryEvent("Log", "login_error", result.getMessage());
    }

    /**
     * The callback may arrive off the UI thread, so the work is posted to it. A finishing activity
     * ignores the callback, and the bundle is stored for a possible registration fallback.
     */
    @Override
    public void onLoginSuccess(final Bundle bundle) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (!isFinishing()) {
                    showProgress();
                    loginParams = bundle;
                    worker.restart(TASK_LOGIN, bundle, LoginActivity.this);
                }
            }
        });
    }

    /**
     * The exception is logged only when present; the details text is always shown and tracked.
     */
    @Override
    public void onLoginError(Exception exception, String details) {

        if (exception != null)
            Analytics.logException(exception);

        Utils.showSnackbarWithColor(details, this, R.color.red);

        Logger.log("error:" + details);
        Analytics.trackSecondaryEvent("Log", "fb_login_error", details);
    }

    @Override
    public void onClick(View view) {
        // The redirect button stops auto-scroll before jumping, otherwise the next scheduled step
        // would move the pager away from the welcome page.
        if (view.getId() == R.id.redirect_login_button) {

            if (viewPager != null) {
                stopAutoScroll();
                viewPager.setCurrentItem(WELCOME_INDEX);
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Each switch id sets one static Config flag to the switch state; unknown ids are ignored.
        switch (buttonView.getId()) {
            case R.id.enable_tester_switch:
                Config.isStaff = isChecked;
                break;
            case R.id.double_coin_switch:
                Config.isDoubleCoin = isChecked;
                break;
            case R.id.phone_switch:
                Config.phoneEnabled = isChecked;
                break;

            case R.id.enable_uploadhub_switch:
                Config.setUploadHubDomain(isChecked);
                break;
            case R.id.enable_is_police:
                Config.isPolice = isChecked;
                break;
            case R.id.enable_allow_intercom:
                Config.isIntercom = isChecked;
                break;
            case R.id.notice_control_switch:
                Config.isNoticeControl = isChecked;
                break;
            case R.id.profile_control_switch:
                Config.isProfileControl = isChecked;
                break;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Restarts the guide animation, then picks a status bar colour: page 0 green, page 1 blue
        // (which also marks the tutorial as viewed), page 2 dark grey with the guide animation
        // stopped.
        if (guideImage != null) {
            Animation translate = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.translate);
            guideImage.startAnimation(translate);
        }

        int color = 0;
        if (position == 0) {
            color = R.color.green;
        } else if (position == 1) {
            color = R.color.blue;
            tutorialViewed = true;
        } else if (position == 2) {
            color = R.color.dark_grey;

            if (guideImage != null) {
                guideImage.clearAnimation();
            }

        }

        // Pages past 2 keep color at 0, which is never a valid resource id, so the status bar
        // keeps its last colour.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP && color > 0) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(AppResources.getColor(color));
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Dragging followed by settling means the user swiped, so auto-scroll stops.
        // setCurrentItem settles without a drag first, so the auto-scroll's own moves do not stop
        // it.
        if (lastScrollState == ViewPager.SCROLL_STATE_DRAGGING && state == ViewPager.SCROLL_STATE_SETTLING) {
            stopAutoScroll();
        }
        lastScrollState = state;
    }

    /**
     * Runs at most once, because firstTime is cleared, and never after an accepted invite. It is
     * called each time requestPermissions finds everything granted.
     */
    private void startAutoScroll() {
        if (firstTime && !inviteSucceeded) {
            firstTime = false;
            handler = new Handler();
            handler.post(autoScrollRunnable);
        }
    }

    private void stopAutoScroll() {
        // Only removes pending posts; autoScrollIndex is kept, and startAutoScroll will not run
        // again because firstTime is already false.
        if (handler != null) {
            handler.removeCallbacks(autoScrollRunnable);
        }
    }

    /**
     * Turns on the push subscription, tags the player with is_police as "true" or "false" when a
     * notice is known, and logs the player id once it is available.
     */
    private void registerPlayerId() {
        OneSignal.setSubscription(true);

        if (noticeResponse != null) {
            OneSignal.sendTag("is_police", String.valueOf(noticeResponse.is_police));
        }

        OneSignal.idsAvailable(new OneSignal.IdsAvailableHandler() {
            @Override
            public void idsAvailable(String playerId, String registrationId) {
                Logger.info("playerid:" + playerId);
            }
        });
    }
}
