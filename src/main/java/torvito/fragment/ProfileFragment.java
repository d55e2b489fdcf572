/*
 * Runs the signed-in profile screen: a toolbar with a coin, gem or VIP display above a tab pager
 * whose pages come from ProfileAdapter. Work goes through BackgroundWorker by tag: executeTask
 * does the work for a tag and onTaskFinished handles its Result. The notice fetch restarted on
 * every resume gates the rest. It applies the emulator, uninstall and update rules, then starts
 * the profile fetch and, once per instance, loads the tabs and picks a default tab. The profile
 * result updates tracking, the header, the child tabs and rewarded ads, and routes the static
 * pending-page flags on ProfileActivity. Logout, started by a local broadcast or by a failed
 * profile, wipes stored state and restarts at the login screen.
 */
package torvito.fragment;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import torvito.activity.GigsActivity;
import torvito.activity.LoginActivity;
import torvito.activity.LuckyDrawActivity;
import torvito.activity.PassiveVideoActivity;
import torvito.activity.ProfileActivity;
import torvito.activity.SettingsActivity;
import torvito.activity.WebviewActivity;
import torvito.activity.YoutubeActivity;
import torvito.adapter.ProfileAdapter;
import torvito.backend.AdBackend;
import torvito.backend.LoginBackend;
import torvito.backend.NoticeBackend;
import torvito.backend.ProfileBackend;
import torvito.backend.model.NoticeResponse;
import torvito.backend.model.Profile;
import torvito.backend.model.ProfileResponse;
import torvito.backend.model.Response;
import torvito.common.Ad;
import torvito.common.Facebook;
import torvito.common.Update;
import torvito.core.Analytics;
import torvito.core.App;
import torvito.core.BackgroundWorker;
import torvito.core.Config;
import torvito.core.Http;
import torvito.core.Logger;
import torvito.core.Result;
import torvito.dialog.DebugDialog;
import torvito.dialog.MooDialog;
import torvito.util.EmulatorUtil;
import moo.locker.util.AppResources;
import torvito.util.SharedPreferencesUtil;
import torvito.util.Utils;

import com.torvito.TorvitoAdTrackingService;
import com.facebook.accountkit.AccountKit;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.moolocker.R;
import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.common.privacy.PersonalInfoManager;
import com.mopub.mobileads.AdColonyRewardedVideo;
import com.mopub.mobileads.AppLovinRewardedVideo;
import com.onesignal.OneSignal;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.UserAttributes;
import io.intercom.android.sdk.identity.Registration;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Currency;
import java.util.List;
import java.util.Map;

import moo.locker.ScreenLockManager;

/**
 * Every callback interface is implemented here, so tab, search, click, focus, token, update, task,
 * dialog and tracking events all reach this one object and share its fields.
 */
public class ProfileFragment extends Fragment implements
        TabLayout.OnTabSelectedListener,
        SearchView.OnQueryTextListener,
        View.OnClickListener,
        View.OnFocusChangeListener,
        Facebook.AccessTokenListener,
        Update.Listener,
        BackgroundWorker.Callbacks,
        MooDialog.Listener,
        TorvitoAdTrackingService.Listener {


    /**
     * Set in onAttach only when the context implements Listener, and cleared in onDestroy so no
     * callback reaches a destroyed host.
     */
    private Listener listener;
    /**
     * Created again on every onAttach; later calls use it without a null check, so the fragment
     * must be attached to an activity first.
     */
    private BackgroundWorker backgroundWorker;
    /**
     * Each backend is taken from the worker's stored values under its key when one is present, and
     * otherwise created and stored there.
     */
    private ProfileBackend profileBackend;
    private AdBackend adBackend;
    private NoticeBackend noticeBackend;
    private LoginBackend loginBackend;
    /**
     * Latest profile; written from executeTask and from onTaskFinished, and read by the header,
     * Intercom, cashout and ad code.
     */
    private ProfileResponse profileResponse;
    /**
     * Starts as the cached notice in onAttach and is replaced by each successful notice fetch.
     */
    private NoticeResponse noticeResponse;
    private ProgressDialog progressDialog;
    private ProfileAdapter profileAdapter;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private SearchView searchView;
    private MenuItem searchMenuItem;
    private TabLayout.TabLayoutOnPageChangeListener pageChangeListener;
    /**
     * Filled by onTokenRefreshed after onActivityCreated asks for a refresh; added to profile
     * fetches only when non-empty.
     */
    private String facebookToken;
    private ImageView coinIcon;
    private TextView vipBadge;
    private SharedPreferencesUtil prefs;
    private ProgressBar coinProgressBar;
    private TextView pointsText;
    /**
     * True from onCreate until the first handled notice selects the flavour's default tab.
     */
    private boolean firstLaunch;
    /**
     * While true, the cashout dialog and the update prompt are held back.
     */
    private boolean paused;
    /**
     * Makes loadTabs and the tab layout setup run once per fragment instance, whatever the number
     * of notice fetches.
     */
    private boolean noticeHandled;
    /**
     * These three keep an update result that arrived while paused or while a cashback dialog was
     * pending; onDismiss replays it.
     */
    private boolean hasPendingUpdate;
    private boolean pendingRequiredUpdate;
    private boolean pendingOptionalUpdate;
    /**
     * Last known coin count; 0 means it has not yet been read from preferences.
     */
    private int storedCoin;
    /**
     * Read from preferences by showCashoutDialog; while non-null, update prompts are postponed and
     * the share URL is overridden.
     */
    private String cashbackUrl;
    /**
     * OneSignal user id, delivered asynchronously and sent to Intercom as player_id; it can still
     * be null on the first update.
     */
    private String playerId;
    /**
     * Runs the delayed logouts and the trialpay event; onDestroy drops everything queued on it.
     */
    private Handler handler = new Handler();
    private boolean intercomRegistered = false;
    /**
     * Static so it can be set through setRedeemData before the fragment exists; the next Intercom
     * update logs it once and then clears it.
     */
    private static Map<String, Object> intercomEventData;
    private LinearLayout container;
    private ProgressDialog paymentDialog;
    /**
     * Blocks a second verification on later resumes and holds back the notice-driven profile fetch
     * until verification finishes.
     */
    private boolean iapPending;
    /**
     * Set by the logout receiver so onResume does nothing during logout; cleared again when logout
     * fails.
     */
    private boolean loggingOut = false;
    /**
     * Makes initRewardedAds do its work only once per fragment.
     */
    private boolean adsInitialized;
    /**
     * Kept so onDestroy can cancel the delayed Intercom redeem event.
     */
    private Handler delayHandler;
    private Runnable redeemRunnable;

    /**
     * Arguments are never null: a null bundle is replaced with an empty one.
     */
    public static ProfileFragment newInstance(Bundle args) {
        ProfileFragment fragment = new ProfileFragment();
        fragment.setArguments(args == null ? new Bundle() : args);
        return fragment;
    }

    /**
     * Stores the data for the next Intercom update, which logs it as a redeem event.
     */
    public static void setRedeemData(Map<String, Object> data) {
        intercomEventData = data;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called.
        setHasOptionsMenu(true);
        Analytics.trackScreen("ProfileFragment");
        firstLaunch = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile, container, false);
        this.container = view.findViewById(R.id.container);

        // The toolbar becomes the action bar with its title and up button hidden; after the first
        // notice the up button is turned into the help icon.
        Toolbar toolbar = view.findViewById(common.R.id.profile_toolbar);
        AppCompatActivity activity = (AppCompatActivity) getActivity();

        if (activity != null) {
            activity.setSupportActionBar(toolbar);
            ActionBar actionBar = activity.getSupportActionBar();

            if (actionBar != null) {
                actionBar.setTitle(null);
                actionBar.setDisplayShowTitleEnabled(false);
                actionBar.setDisplayHomeAsUpEnabled(false);
            }
        }

        pointsText = view.findViewById(R.id.profile_point);
        coinProgressBar = view.findViewById(R.id.profile_coin_progress_bar);
        // Visible until a profile fetch result hides it.
        coinProgressBar.setVisibility(View.VISIBLE);
        coinIcon = view.findViewById(R.id.coin);
        vipBadge = view.findViewById(R.id.vip);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getContext() != null) {
            // Created only when a context exists; much of the later code uses prefs without a null
            // check.
            prefs = new SharedPreferencesUtil(getContext());
        }

        viewPager = view.findViewById(R.id.viewpager);
        profileAdapter = new ProfileAdapter(getChildFragmentManager());
        viewPager.setAdapter(profileAdapter);
        tabLayout = view.findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(viewPager);
        // Keeps up to three pages on each side of the current one alive, so the child fragments
        // that onTaskFinished refreshes stay created.
        viewPager.setOffscreenPageLimit(3);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The new token arrives later through onTokenRefreshed.
        Facebook.refreshToken(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Nothing runs while a logout is in progress, so no new tasks or listeners are started.
        if (loggingOut) {
            return;
        }

        paused = false;

        // Static flags are consumed once. Page 3 is refreshed only when it is an already created
        // ProfileInviteTabFragment; before the notice has loaded the tabs there is none yet.
        if (ProfileActivity.redeemRequested) {
            viewPager.setCurrentItem(0);
            ProfileActivity.redeemRequested = false;
        } else if (ProfileActivity.showHistory) {
            viewPager.setCurrentItem(2);
            ProfileActivity.showHistory = false;
        } else if (ProfileActivity.inviteRequested) {
            viewPager.setCurrentItem(3);
            Fragment invite = profileAdapter.getFragment(viewPager.getCurrentItem());
            if (invite instanceof ProfileInviteTabFragment) {
                ((ProfileInviteTabFragment) invite).onRefresh();
            }
            ProfileActivity.inviteRequested = false;
        }

        if (getActivity() != null) {
            // Makes onCreateOptionsMenu run again for the current flavour.
            getActivity().invalidateOptionsMenu();
        }

        // Each resume refetches the notice; its result drives update checks, the profile fetch
        // and, the first time, the tab setup.
        backgroundWorker.restart("profile_backend.get_notice", null, this);
        // These listeners are removed in onPause; a new page listener is made each time, so adding
        // and removing must stay paired.
        tabLayout.addOnTabSelectedListener(this);
        pageChangeListener = new TabLayout.TabLayoutOnPageChangeListener(tabLayout);
        viewPager.addOnPageChangeListener(pageChangeListener);

        // Without a host Listener, the purchase check and the resume callback are skipped.
        if (listener == null) {
            return;
        }

        // A stored iap_pid means a purchase still awaits verification; iapPending keeps later
        // resumes from starting it again until the task result clears it.
        if (!prefs.getString("iap_pid", "").isEmpty() && !iapPending) {
            iapPending = true;
            backgroundWorker.restart("task_iap_verified", null, this);
            showPaymentDialog();
        }

        listener.onProfileResumed();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Postpones the cashout dialog and update prompts until the next resume.
        paused = true;

        if (progressDialog != null) {
            // Cancelled so no progress dialog stays open over a paused screen.
            progressDialog.cancel();
        }

        tabLayout.removeOnTabSelectedListener(this);
        viewPager.removeOnPageChangeListener(pageChangeListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Three backend values are dropped from the worker when the fragment is destroyed.
        backgroundWorker.removeValue("profile_backend");
        backgroundWorker.removeValue("profile_ad_backend");
        backgroundWorker.removeValue("profile_notice_backend");

        listener = null;
        // Resets update state held by Update for the next screen.
        Update.reset();
        profileAdapter.clearFragments();

        // Drops queued delayed logouts and trialpay events.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        if (delayHandler != null) {
            // Cancels a redeem event that has not yet been sent.
            delayHandler.removeCallbacks(redeemRunnable);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof Listener) {
            listener = (Listener) context;
        }

        if (getActivity() != null) {
            // The worker and backends are set up before the cached notice is read, so the Update
            // check can call back into a ready fragment.
            backgroundWorker = new BackgroundWorker(getActivity());
            profileBackend = (ProfileBackend) backgroundWorker.getValue("profile_backend");

            if (profileBackend == null) {
                profileBackend = new ProfileBackend(getContext());
                backgroundWorker.putValue("profile_backend", profileBackend);
            }

            adBackend = (AdBackend) backgroundWorker.getValue("profile_ad_backend");

            if (adBackend == null) {
                adBackend = new AdBackend();
                backgroundWorker.putValue("profile_ad_backend", adBackend);
            }

            noticeBackend = (NoticeBackend) backgroundWorker.getValue("profile_notice_backend");

            if (noticeBackend == null) {
                noticeBackend = new NoticeBackend();
                backgroundWorker.putValue("profile_notice_backend", noticeBackend);
            }

            loginBackend = (LoginBackend) backgroundWorker.getValue("profile_fragment_backend");

            if (loginBackend == null) {
                loginBackend = new LoginBackend();
                backgroundWorker.putValue("profile_fragment_backend", loginBackend);
            }
        }

        // The cached notice allows an update check before any network call.
        noticeResponse = NoticeBackend.getCachedNotice();

        if (noticeResponse != null) {
            Update.checkUpdate(getContext(), noticeResponse, this);
        }

        if (getContext() != null) {
            // A local force_refresh broadcast fetches the notice again.
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(noticeReceiver, new IntentFilter("force_refresh"));
        }

        if (getContext() != null) {
            // A local logout broadcast from settings starts logoutReceiver.
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(logoutReceiver, new IntentFilter("setting_activit_logout"));
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Both receivers registered in onAttach are unregistered here, when a context is still
        // available.
        if (noticeReceiver != null && getContext() != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(noticeReceiver);
        }

        if (logoutReceiver != null && getContext() != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(logoutReceiver);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_profile_settings:
                if (getContext() != null) {
                    Intent intent = new Intent(getContext(), SettingsActivity.class);
                    startActivity(intent);
                }
                return true;

            // After the first notice the home button shows the help icon and opens the FAQ web
            // page.
            case android.R.id.home:
                Intent intent = new Intent(getContext(), WebviewActivity.class);
                intent.putExtra("webview.type.page", "faq.page");
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Cleared first so repeated invalidations do not add duplicate items.
        menu.clear();
        inflater.inflate(R.menu.menu_profile, menu);

        searchMenuItem = menu.findItem(R.id.search);
        // Search is shown only in the Bucks flavour.
        searchMenuItem.setVisible(Config.isBucksFlavor);

        if (searchMenuItem != null) {
            searchView = (SearchView) searchMenuItem.getActionView();

            if (searchView != null) {
                SearchView.SearchAutoComplete searchText = searchView.findViewById(common.R.id.search_src_text);

                if (searchText != null) {
                    searchText.setHintTextColor(Color.WHITE);
                }

                searchView.setIconifiedByDefault(true);
                searchView.setOnQueryTextListener(this);
                // Losing focus collapses the search view through onFocusChange.
                searchView.setOnQueryTextFocusChangeListener(this);
            }
        }
    }

    @Override
    public Result executeTask(String tag, Bundle arguments) {
        switch (tag) {

            case "profile_backend.get_item":
                // Uses the profile from an earlier fetch to refresh the current tab's display
                // before the new fetch; posted to the main looper because it touches views.
                final ProfileResponse response = ProfileBackend.getProfile();

                if (response != null && response.success) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {

                            if (response.profile != null && viewPager != null) {
                                int currentTab = viewPager.getCurrentItem();

                                // Tab 0 is skipped here; the new result calls onTabSelected for
                                // the current tab anyway.
                                if (currentTab > 0) {
                                    ProfileFragment.this.onTabSelected(tabLayout.getTabAt(currentTab));
                                }

                                coinProgressBar.setVisibility(View.GONE);
                            }
                        }
                    });
                }

                Result result = profileBackend.fetchProfile(arguments);

                if (result.isSuccess()) {
                    profileResponse = (ProfileResponse) result.getData();

                    if (profileResponse.success) {
                        updateOneSignalTags(profileResponse);

                        try {
                            // UK number format reads grouping commas, so a coin text of 1,250
                            // parses to 1250.
                            NumberFormat format = NumberFormat.getNumberInstance(java.util.Locale.UK);
                            int coin = format.parse(profileResponse.profile.coin).intValue();
                            int referredCoin = format.parse(profileResponse.profile.default_referrer_coin).intValue();

                            // The enable_referral preference is written once: -1 means unset, and
                            // the first profile with a non-null flag fixes it.
                            if (prefs.getInt("enable_referral", -1) < 0 && profileResponse.profile.enable_referral_sdk != null) {
                                prefs.putInt("enable_referral", profileResponse.profile.enable_referral_sdk.intValue());
                            }

                            // Tracking is sent once the balance reaches the referral threshold;
                            // with coin 500 and default_referrer_coin 300 it is sent.
                            if (coin >= referredCoin && getContext() != null) {
                                boolean enableReferralSdk = prefs.getInt("enable_referral", -1) == 1;
                                Ad.sendTrackingData(getContext(), enableReferralSdk);
                            }

                            // Routes tracking outcomes to onTorvitoComplete and onTorvitoError,
                            // which set RETRY_TRACKING.
                            TorvitoAdTrackingService.setServiceListener(this);
                        } catch (ParseException ignored) {
                        }
                    }
                }

                return result;

            case "profile_backend.get_all_ads":
                // The ads, notice and logout tags just pass through their backend's result.
                return adBackend.fetchAds();

            case "profile_backend.get_notice":
                return noticeBackend.fetchNotice();

            case "login_backend.logout":
                return loginBackend.forceLogout();

            case "intercom.register":
                // Needs profileResponse already loaded; this tag is only started from
                // updateIntercomUser after a successful profile.
                UserAttributes userAttributes = new UserAttributes.Builder()
                        .withName(profileResponse.profile.u_name)
                        .withEmail(profileResponse.profile.u_mail)
                        .build();

                Intercom.client().registerIdentifiedUser(new Registration().withUserId(String.valueOf(profileResponse.profile.uid)).withUserAttributes(userAttributes));
                break;

            case "task_iap_verified":
                // Two lookups: iap_pid holds a preference key, and the value under that key is the
                // id sent to requestUrl. If iap_pid holds k and k holds p, requestUrl(p) is
                // called.
                String pid = prefs.getString("iap_pid", "");
                pid = prefs.getString(pid, "");

                if (!pid.isEmpty()) {
                    return profileBackend.requestUrl(pid);
                }

                break;
        }

        return null;
    }

    /**
     * Showing a badge stores its key as the view tag. Hiding a visible, tagged badge stores the
     * next Tuesday 10:00 time under that key, in milliseconds.
     */
    private void setTabBadgeAt(int position, boolean shouldShow, String key) {
        TabLayout.Tab tab = tabLayout.getTabAt(position);

        if (tab != null && tab.getCustomView() != null) {
            View container = tab.getCustomView().findViewById(R.id.badgeCotainer);

            if (container != null) {

                if (shouldShow) {
                    container.setVisibility(View.VISIBLE);
                    container.setTag(key);
                } else {

                    if (container.getVisibility() == View.VISIBLE && container.getTag() != null) {
                        container.setVisibility(View.GONE);

                        // Worked case: on a Thursday the loop adds five days to reach Tuesday, and
                        // the time is set to 10:00:00. On a Tuesday at 11:00 the loop adds
                        // nothing, 10:00 has passed, and seven days are added. At 09:00 on a
                        // Tuesday, today's 10:00 is kept.
                        Calendar c = Utils.calendarFromUnixTime(Utils.currentUnixTime());

                        // Get next Tuesday.
                        while (c.get(Calendar.DAY_OF_WEEK) != Calendar.TUESDAY) {
                            Logger.debug("add one day");
                            c.add(Calendar.DATE, 1);
                        }

                        c.set(Calendar.HOUR_OF_DAY, 10);
                        c.set(Calendar.MINUTE, 0);
                        c.set(Calendar.SECOND, 0);

                        if (c.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY) {
                            Calendar today = Utils.calendarFromUnixTime(Utils.currentUnixTime());

                            // Already past this week's time, use next week.
                            if (today.after(c)) {
                                c.add(Calendar.DATE, 7);
                            }
                        }

                        // prefs can still be null when the view was created without a context.
                        if (prefs == null && getContext() != null) {
                            prefs = new SharedPreferencesUtil(getContext());
                        }

                        // The tag set when the badge was shown is the preference key.
                        prefs.putLong((String) container.getTag(), c.getTimeInMillis());
                    }

                }
            }
        }
    }

    /**
     * Maps a tab name to its position through the adapter; names come from the same set the
     * adapter knows.
     */
    public void setTabBadge(String tabName, boolean shouldShow, String key) {
        setTabBadgeAt(profileAdapter.getTabIndex(tabName), shouldShow, key);
    }

    @Override
    public void onProgress(int progress, int max, boolean indeterminate) {

    }

    @Override
    public void onTaskFinished(String tag, Result result) {
        switch (tag) {
            case "profile_backend.get_notice":
                if (result.isSuccess()) {
                    noticeResponse = (NoticeResponse) result.getData();

                    if (noticeResponse != null) {
                        // On an emulator the dialog replaces all further notice handling; whether
                        // the activity closes depends on allow_emulator.
                        if (EmulatorUtil.isEmulator()) {
                            showEmulatorDialog(noticeResponse);
                            return;
                        }

                        if (noticeResponse.uninstall != null) {
                            // The first listed package that is installed shows an uninstall dialog
                            // and stops the rest of the handling.
                            for (String packageName : noticeResponse.uninstall) {

                                if (Utils.isAppInstalled(packageName)) {
                                    Update.showUninstallDialog(getContext(), packageName);
                                    return;
                                }
                            }
                        }

                        // The result comes back through onResult.
                        Update.checkUpdate(getContext(), noticeResponse, this);

                        // While a purchase is being verified the profile is not fetched here; the
                        // verification result fetches it instead.
                        if (ProfileBackend.isProfileExists() && !iapPending) {
                            fetchProfile();
                        }

                        if (!noticeHandled) {
                            noticeHandled = true;
                            AppCompatActivity activity = (AppCompatActivity) getActivity();

                            // The help icon is set up unless the notice marks the user with
                            // is_police.
                            if (!noticeResponse.is_police && activity != null && !activity.isFinishing()) {
                                ActionBar actionBar = activity.getSupportActionBar();
                                if (actionBar != null) {
                                    actionBar.setTitle(null);
                                    actionBar.setHomeAsUpIndicator(R.drawable.ic_help);
                                    actionBar.setDisplayShowTitleEnabled(true);
                                    actionBar.setDisplayHomeAsUpEnabled(true);
                                }

                                activity.invalidateOptionsMenu();
                            }

                            // The tab views exist only after layout, so the weight and custom
                            // views are applied in a post. The strip that is the TabLayout's first
                            // child holds one view per tab, and weight 1 gives the tabs equal
                            // width.
                            profileAdapter.loadTabs();
                            tabLayout.post(new Runnable() {
                                @Override
                                public void run() {
                                    ViewGroup viewGroup = (ViewGroup) tabLayout.getChildAt(0);
                                    for (int i = 0; i < tabLayout.getTabCount(); i++) {
                                        View tabItem = viewGroup.getChildAt(i);

                                        LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) tabItem.getLayoutParams();
                                        param.weight = 1;
                                        tabItem.setLayoutParams(param);

                                        if (getContext() != null) {
                                            profileAdapter.setTabView(tabLayout.getTabAt(i), getContext());
                                        }
                                    }
                                }
                            });


                            // First launch, select the default tab.
                            if (firstLaunch) {
                                firstLaunch = false;

                                // Each flavour opens a different default tab; Joy also loads the
                                // gem image into the coin icon.
                                if (Config.isJoyFlavor) {
                                    viewPager.setCurrentItem(profileAdapter.getTabIndex("play"));
                                    App.getHttpClient()
                                            .load(R.drawable.img_gem_display)
                                            .into(coinIcon);
                                } else if (Config.isBucksFlavor) {
                                    viewPager.setCurrentItem(profileAdapter.getTabIndex("shop"));
                                } else if (Config.isLuckFlavor) {
                                    viewPager.setCurrentItem(profileAdapter.getTabIndex("draws"));
                                } else if (Config.isThorOrMainFlavor) {
                                    viewPager.setCurrentItem(profileAdapter.getTabIndex("offer"));
                                }
                            }
                        }
                    }
                } else if (getContext() != null) {
                    // Stays until dismissed; Retry restarts the notice task.
                    Snackbar.make(container, result.getErrorMessage(), Snackbar.LENGTH_INDEFINITE)
                            .setAction(common.R.string.retry, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    backgroundWorker.restart("profile_backend.get_notice", null, ProfileFragment.this);
                                }
                            }).show();
                }

                break;
            case "profile_backend.get_item":
                if (result.isSuccess()) {
                    profileResponse = (ProfileResponse) result.getData();

                    if (profileResponse != null) {

                        if (profileResponse.success) {

                            // A shutdown notice shows its dialog and skips everything else,
                            // including hiding the progress bar.
                            if (noticeResponse != null && noticeResponse.shutdown && getActivity() != null) {
                                Utils.showShutdownDialog(getActivity(), false);
                                return;
                            }

                            // Intercom is kept in step with the profile flag: the user is updated
                            // when it is set and logged out when it is not.
                            if (profileResponse.profile.intercom) {
                                updateIntercomUser(profileResponse.profile);
                            } else {
                                logoutIntercom();
                            }

                            // After a purchase check the profile can come before the notice, which then fetches it again.
                            if (getActivity() != null && !getActivity().isFinishing() && noticeResponse != null) {
                                ((ProfileActivity) getActivity()).initLockScreen(noticeResponse.lockscreen_app_priority, noticeResponse.allow_lockscreen_app_priority);
                            }

                            // The VIP badge replaces the coin icon for VIP users in every flavour
                            // except Joy; in Joy, only on the redeem, community or earn tabs.
                            if (profileAdapter != null &&
                                    profileResponse.profile.is_vip &&
                                    (viewPager.getCurrentItem() == profileAdapter.getTabIndex("redeem") ||
                                            viewPager.getCurrentItem() == profileAdapter.getTabIndex("community") ||
                                            viewPager.getCurrentItem() == profileAdapter.getTabIndex("earn") ||
                                            !Config.isJoyFlavor)) {
                                vipBadge.setVisibility(View.VISIBLE);
                                coinIcon.setVisibility(View.GONE);
                            } else {
                                coinIcon.setVisibility(View.VISIBLE);
                                vipBadge.setVisibility(View.GONE);
                            }

                            showCashoutDialog();

                            // Only child pages that have been created are refreshed, each
                            // according to its type.
                            if (profileAdapter != null) {
                                SparseArray<Fragment> fragments = profileAdapter.getRegisteredFragments();
                                int size = fragments.size();

                                for (int i = 0; i < size; i++) {
                                    Fragment fragment = fragments.valueAt(i);

                                    if (fragment instanceof ExtendWebViewFragment) {
                                        ((ExtendWebViewFragment) fragment).loadIfNotLoaded();
                                    } else if (fragment instanceof ProfileOfferTabFragment) {
                                        ((ProfileOfferTabFragment) fragment).refreshOffers(getActivity());
                                    } else if (fragment instanceof ProfileHistoryTabFragment) {
                                        ((ProfileHistoryTabFragment) fragment).reload();
                                    }
                                }
                            }

                            // Runs only once; later profiles do nothing here.
                            initRewardedAds();

                            String memberId = String.valueOf(profileResponse.profile.uid);

                            // A pending page set on ProfileActivity selects a tab and may open an
                            // activity or offer wall; it is cleared afterwards, and unknown values
                            // are just cleared.
                            if (ProfileActivity.pendingPage != null && !ProfileActivity.pendingPage.isEmpty()) {

                                switch (ProfileActivity.pendingPage) {
                                    case "redeem":
                                        viewPager.setCurrentItem(profileAdapter.getTabIndex("redeem"));
                                        break;

                                    case "offer":
                                        viewPager.setCurrentItem(profileAdapter.getTabIndex("offer"));
                                        break;

                                    case "history":
                                        viewPager.setCurrentItem(profileAdapter.getTabIndex("history"));
                                        break;

                                    case "invite":
                                        viewPager.setCurrentItem(profileAdapter.getTabIndex("invite"));
                                        break;

                                    case "community":
                                        viewPager.setCurrentItem(profileAdapter.getTabIndex("community"));
                                        break;

                                    case "gigs":
                                        viewPager.setCurrentItem(profileAdapter.getTabIndex("offer"));
                                        Intent gigsIntent = new Intent(getContext(), GigsActivity.class);
                                        gigsIntent.addFlags(
                                                Intent.FLAG_ACTIVITY_NEW_TASK |
                                                        Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(gigsIntent);
                                        break;

                                    case "luckyDraw":
                                        viewPager.setCurrentItem(profileAdapter.getTabIndex("redeem"));
                                        Intent luckyIntent = new Intent(getContext(), LuckyDrawActivity.class);
                                        luckyIntent.addFlags(
                                                Intent.FLAG_ACTIVITY_NEW_TASK |
                                                        Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(luckyIntent);
                                        break;

                                    case "faq":
                                        Intent faq = new Intent(getContext(), WebviewActivity.class);
                                        faq.addFlags(
                                                Intent.FLAG_ACTIVITY_NEW_TASK |
                                                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                        faq.putExtra("webview.type.page", "faq.page");
                                        startActivity(faq);
                                        break;

                                    case "video":
                                        viewPager.setCurrentItem(profileAdapter.getTabIndex("offer"));
                                        Intent videoIntent = new Intent(getContext(), PassiveVideoActivity.class);
                                        startActivity(videoIntent);
                                        break;

                                    case "trialpay":
                                        // The trialpay event is fired 2000 ms later on handler, so
                                        // onDestroy can drop it.
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                Ad.fireTrialpayEvent();
                                            }
                                        }, 2000);
                                        break;

                                    case "adscendmedia":
                                        Ad.openOffersWall(getActivity(), memberId);
                                        break;

                                    case "peanutlabs":
                                        Ad.openPeanutLabs(getActivity(), memberId);
                                        break;
                                }

                                ProfileActivity.pendingPage = null;
                            }

                            // Brings the coin, gem or VIP header in line with the new profile and
                            // the current tab.
                            onTabSelected(tabLayout.getTabAt(viewPager.getCurrentItem()));

                        } else {
                            // An unsuccessful profile shows the server message and logs out 5
                            // seconds later.
                            Snackbar.make(container, profileResponse.getMessage(), Snackbar.LENGTH_INDEFINITE).show();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    logout();
                                }
                            }, 5000);
                        }
                    }
                } else if (getContext() != null) {
                    // On a failed request Retry restarts the profile task with no arguments, so
                    // the Facebook token is not sent again.
                    Snackbar.make(container, result.getErrorMessage(), Snackbar.LENGTH_INDEFINITE)
                            .setAction(common.R.string.retry, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    backgroundWorker.restart("profile_backend.get_item", null, ProfileFragment.this);
                                }
                            }).show();
                }

                // Hidden after every profile result except the shutdown return.
                coinProgressBar.setVisibility(View.GONE);
                break;
            case "login_backend.logout":

                if (!result.isSuccess()) {
                    // The logout did not happen, so resume does its work again.
                    loggingOut = false;

                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }

                    Utils.showSnackbarOnView(AppResources.getString(result.isSuccess() ? R.string.logout_success : R.string.logout_error), container);
                    // The result failed here, so the profile is kept marked as existing.
                    ProfileBackend.setProfileExists(!result.isSuccess());
                } else {
                    // After a successful server logout the local logout runs 3 seconds later.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            logout();
                        }
                    }, 3000);
                }
                break;
            case "intercom.register":

                if (prefs != null) {
                    // Stored so later updateIntercomUser calls do not register again.
                    prefs.putBoolean("INTERCOM_REGISTERED", true);
                    intercomRegistered = true;
                }
                break;

            case "task_iap_verified":
                if (result != null && result.isSuccess()) {
                    // The mapped key is removed before iap_pid, because its name is read from
                    // iap_pid; once both are gone, onResume starts no further verification.
                    prefs.remove(prefs.getString("iap_pid", ""));
                    prefs.remove("iap_pid");
                    Response verify = (Response) result.getData();

                    if (verify.success) {
                        Utils.showSnackbar(AppResources.getString(R.string.payment_success), getActivity());
                    }
                }

                // Makes up for the profile fetch that the notice result skipped while verification
                // ran.
                if (ProfileBackend.isProfileExists()) {
                    fetchProfile();
                }

                // Cleared on every result, failed or not, so a later resume can retry while
                // iap_pid is still stored.
                iapPending = false;
                dismissPaymentDialog();
                break;
        }
    }

    /**
     * Does nothing before onAttach has created the worker; restart replaces any running profile
     * task.
     */
    public void fetchProfile() {
        if (backgroundWorker != null) {
            Bundle args = new Bundle();

            if (facebookToken != null && !facebookToken.isEmpty()) {
                args.putString("fb_access_token", facebookToken);
            }

            backgroundWorker.restart("profile_backend.get_item", args, this);
        }
    }

    @Override
    public void onClick(View view) {

        // Coin or VIP opens the debug dialog, and the points text opens the video activity.
        if (view.getId() == R.id.coin || view.getId() == R.id.vip) {
            DebugDialog.newInstance(null).show(getChildFragmentManager(), "debug");
        } else if (view.getId() == R.id.profile_point) {
            Intent videoIntent = new Intent(getContext(), YoutubeActivity.class);
            startActivity(videoIntent);
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        searchMenuItem.collapseActionView();
        Intent intent = new Intent(getActivity(), WebviewActivity.class);
        intent.putExtra("webview.type.page", "cashback_page");
        intent.putExtra("query", query);
        startActivity(intent);

        if (viewPager != null) {
            viewPager.setCurrentItem(1);
        }

        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // False leaves text changes to the SearchView's default handling.
        return false;
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        if (tab != null) {
            final int position = tab.getPosition();
            setTabBadgeAt(position, false, null);

            if (profileAdapter != null && (position == profileAdapter.getTabIndex("play") || position == profileAdapter.getTabIndex("invite")) && Config.isJoyFlavor) {

                if (coinIcon != null && vipBadge != null) {
                    coinIcon.setVisibility(View.VISIBLE);
                    vipBadge.setVisibility(View.GONE);
                    App.getHttpClient()
                            .load(R.drawable.img_gem_display)
                            .into(coinIcon);

                    if (profileResponse != null) {
                        updateCoinDisplay(profileResponse.profile.gems);
                    }
                }
            } else {

                if (coinIcon != null && vipBadge != null) {

                    if (profileResponse != null && profileResponse.profile != null && profileResponse.profile.is_vip) {
                        coinIcon.setVisibility(View.GONE);
                        vipBadge.setVisibility(View.VISIBLE);
                    } else {
                        coinIcon.setVisibility(View.VISIBLE);
                        vipBadge.setVisibility(View.GONE);
                        App.getHttpClient()
                                .load(common.R.drawable.img_coin_completed)
                                .into(coinIcon);
                    }

                    if (profileResponse != null && profileResponse.profile != null) {
                        updateCoinDisplay(profileResponse.profile.coin);
                    }
                }
            }
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTokenRefreshed(String token) {
        // Used by the next fetchProfile call.
        facebookToken = token;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {

        if (hasFocus) {
            // The search hint is set only while the search field has focus.
            searchView.setQueryHint(getString(common.R.string.search));
        } else {
            searchMenuItem.collapseActionView();
        }
    }

    @Override
    public void onResult(boolean success, boolean isRequiredUpdate, boolean isOptionalUpdate) {

        if (success && cashbackUrl == null && !paused) {
            Update.promptUpdate(getActivity(), noticeResponse, isRequiredUpdate, isOptionalUpdate, this);
        } else if (success) {
            pendingRequiredUpdate = isRequiredUpdate;
            pendingOptionalUpdate = isOptionalUpdate;
            hasPendingUpdate = true;
        }
    }

    /**
     * Clears every local sign-in: Facebook, profile, push subscription, lock screen, scheduled
     * jobs, HTTP state, Intercom, Account Kit, preferences and cookies. It then opens the login
     * screen in a fresh task.
     */
    private void logout() {
        Facebook.logout();

        ProfileBackend.clearProfile();
        ProfileBackend.setProfileExists(false);

        OneSignal.setSubscription(false);

        if (getActivity() != null) {
            ScreenLockManager.stopLockScreen(getActivity());
        }

        // Cancels every job scheduled through the dispatcher.
        new FirebaseJobDispatcher(new GooglePlayDriver(getContext())).cancelAll();
        Http.reset();
        logoutIntercom();
        AccountKit.logOut();

        // The remaining video count survives the wipe: it is read before prefs.clear and written
        // back after. It defaults to the notice limit, or 40 with no notice.
        int videosLeft = 40;

        if (noticeResponse != null) {
            videosLeft = prefs.getInt("viedo_watched_left", noticeResponse.video.limit);
        }

        prefs.clear();
        prefs.putInt("viedo_watched_left", videosLeft);
        prefs.putBoolean("login.first", false);
        Bundle fbInterstitial = new Bundle();
        fbInterstitial.putBoolean("fb_interstitial", true);

        CookieManager cookieManager = CookieManager.getInstance();

        // removeAllCookies with a callback exists from Lollipop; older releases use
        // removeAllCookie.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.removeAllCookies(new ValueCallback() {
                @Override
                public void onReceiveValue(Object value) {
                    onCookiesRemoved((Boolean) value);
                }

                public void onCookiesRemoved(Boolean aBoolean) {
                }
            });
        } else {
            cookieManager.removeAllCookie();
        }

        Intent login = new Intent(getContext(), LoginActivity.class);
        login.putExtras(fbInterstitial);
        // Clearing the task keeps Back from returning to the signed-out profile screen.
        login.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(login);
    }

    @Override
    public void onConfirm(String tag) {
        switch (tag) {
            case "dialog_cashout":
                ProfileResponse response = ProfileBackend.getProfile();

                // Sharing needs both an invite code and charge credits.
                if (response != null && response.profile.invite_code != null && response.profile.charge_credits != null) {

                    if (cashbackUrl != null) {
                        response.profile.invite_url = cashbackUrl;
                    }

                    Utils.shareProfile(getContext(), response);
                }

                break;
        }
    }

    @Override
    public void onCancel() {

        if (listener != null) {
            listener.onDialogCancelled();
        }
    }

    @Override
    public void onDismiss() {
        prefs.putString("cashback_url", null);

        if (hasPendingUpdate) {
            hasPendingUpdate = false;
            Update.promptUpdate(getActivity(), noticeResponse, pendingRequiredUpdate, pendingOptionalUpdate, this);
        }
    }

    /**
     * Shows the proof dialog only when a cashback image is stored, the screen is resumed and the
     * activity is live. The name and coin entries and the image are cleared once used.
     */
    private void showCashoutDialog() {
        String imageUrl = prefs.getString("cashback_image", null);
        cashbackUrl = prefs.getString("cashback_url", null);
        String cashoutName = prefs.getString("cashout_name", null);
        String cashoutCoins = prefs.getString("cashout_coins", null);
        String cashoutGems = prefs.getString("cashout_gem", null);

        if (getActivity() != null && !getActivity().isFinishing() && imageUrl != null && !paused) {
            Bundle args = new Bundle();

            args.putString("dialog_type", "dialog_cashout");
            args.putString("cashout_image_url", imageUrl);
            // A cashback URL makes the image fill the dialog.
            args.putBoolean("cashout_image_fill_parent", cashbackUrl != null);

            if (cashoutName != null) {
                String reward = null;

                // Coins win over gems; with cashout_coins 500 the reward text is 500 followed by
                // the coin word.
                if (cashoutCoins != null) {
                    reward = cashoutCoins + " " + AppResources.getString(R.string.coin);
                } else if (cashoutGems != null) {
                    reward = cashoutGems + " " + AppResources.getString(R.string.gem);
                }

                // The referral figure is a product; with referral_gem 10 and 3 steps it is 30.
                String message = String.format(AppResources.getString(R.string.cashout_dialog_content),
                        cashoutName,
                        reward,
                        profileResponse.profile.referral_gem * profileResponse.profile.referral_gem_steps,
                        profileResponse.profile.lifetime_earned);

                if (message != null) {
                    args.putString("dialog_content", message);
                }

                prefs.putString("cashout_name", null);
                prefs.putString("cashout_coins", null);
            }

            if (getFragmentManager() != null) {
                MooDialog.newInstance(this, args)
                        .show(getFragmentManager(), "cashout_proof_dialog");
            }

            prefs.putString("cashback_image", null);
        }
    }

    @Override
    public void onTorvitoComplete(String referenceId) {
        prefs.putBoolean("RETRY_TRACKING", false);
    }

    @Override
    public void onTorvitoError(String errorMessage) {
        // Uses member 0 when no profile is loaded.
        Analytics.trackSecondaryEvent("Referral", "tracking url", "member:" + (profileResponse != null ? profileResponse.profile.uid : 0) + ", error:" + errorMessage);
        prefs.putBoolean("RETRY_TRACKING", true);
    }

    private void updateOneSignalTags(ProfileResponse profileResponse) {
        // Turns the push subscription back on, since logout turned it off.
        OneSignal.setSubscription(true);

        if (noticeResponse != null) {
            OneSignal.sendTag("is_police", String.valueOf(noticeResponse.is_police));
        }

        OneSignal.sendTag("member_id", "" + profileResponse.profile.uid);

        // The id arrives asynchronously and is kept for the Intercom player_id attribute.
        OneSignal.idsAvailable(new OneSignal.IdsAvailableHandler() {
            @Override
            public void idsAvailable(String userId, String registrationId) {
                Logger.info("User:" + userId);
                playerId = userId;
            }
        });
    }

    /**
     * Shows the passed text, gems or coins, but always measures the change from profile.coin. From
     * stored 1000 to 1500, 500 is logged as a purchase of 0.5 USD; from 1500 to 1200, 300 spent
     * credits are logged.
     */
    private void updateCoinDisplay(String newValue) {

        if (viewPager != null) {
            pointsText.setText(newValue);
        }

        if (profileResponse != null && profileResponse.profile != null && profileResponse.profile.coin != null && getContext() != null) {
            try {
                NumberFormat format = NumberFormat.getNumberInstance(java.util.Locale.UK);

                if (prefs == null) {
                    prefs = new SharedPreferencesUtil(getContext());
                }

                int value = format.parse(profileResponse.profile.coin).intValue();

                // A stored count of 0 is read again from preferences and never produces an event.
                if (storedCoin == 0) {
                    storedCoin = prefs.getInt("stored_coin", 0);
                }

                if (storedCoin != 0) {
                    int purchaseValue = value - storedCoin;

                    if (purchaseValue > 0) {
                        Logger.debug("facebook analytics logPurchase");
                        Analytics.getFacebookLogger().logPurchase(BigDecimal.valueOf((float) purchaseValue / 1000.0), Currency.getInstance("USD"));
                    }

                    int usedCoin = storedCoin - value;

                    if (usedCoin > 0) {
                        Logger.debug("facebook analytics spent credit");
                        Analytics.getFacebookLogger().logEvent("fb_mobile_spent_credits", usedCoin);
                    }
                }

                // Saved on every call, so each change is logged once.
                prefs.putInt("stored_coin", value);
                storedCoin = value;
            } catch (ParseException ignored) {

            }
        }
    }

    /**
     * Restarts the notice task with this fragment as the callback.
     */
    BroadcastReceiver noticeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            backgroundWorker.restart("profile_backend.get_notice", null, ProfileFragment.this);
        }
    };

    /**
     * Marks the logout so onResume does nothing, then asks the server; the result decides whether
     * the local logout runs.
     */
    private BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (getContext() == null) return;

            loggingOut = true;
            backgroundWorker.restart("login_backend.logout", null, ProfileFragment.this);
        }
    };

    /**
     * Registers the user once, using the stored flag, then sends the current profile as
     * attributes. A coin value that cannot be parsed skips both the update and the redeem event.
     */
    private void updateIntercomUser(Profile profile) {
        if (getContext() == null) {
            return;
        }

        if (prefs != null) {
            intercomRegistered = prefs.getBoolean("INTERCOM_REGISTERED", false);
        }

        if (!intercomRegistered) {
            backgroundWorker.restart("intercom.register", null, this);
        }

        try {
            NumberFormat format = NumberFormat.getNumberInstance(java.util.Locale.UK);
            String profileUrl = "http://www.company.example/moo_locker_admin/?ty=profile&mid=";

            // uploadHubEnabled switches the admin profile link to the staging host.
            if (Config.uploadHubEnabled) {
                profileUrl = "http://staging.example/moo_locker_admin/?ty=profile&mid=";
            }

            UserAttributes attr = new UserAttributes.Builder()
                    .withCustomAttribute("package", Utils.getPackageName())
                    .withCustomAttribute("coins", format.parse(profile.coin).intValue())
                    .withCustomAttribute("language", Utils.getLanguageCode())
                    .withCustomAttribute("gems", profile.gems)
                    .withCustomAttribute("profile", profileUrl + profile.uid + "&sid=" + profile.sid)
                    .withCustomAttribute("location", profile.geo.isEmpty() ? Utils.getCountryCode2() : profile.geo)
                    .withCustomAttribute("impressions", profile.stats != null ? profile.stats.impression : "")
                    .withCustomAttribute("clicks", profile.stats != null ? profile.stats.click : "")
                    .withCustomAttribute("register_at", profile.joined)
                    .withCustomAttribute("player_id", playerId)
                    .withEmail(profile.u_mail)
                    .build();

            Intercom.client().updateUser(attr);

            if (intercomEventData != null) {
                // The redeem event is sent 2000 ms after the update and then cleared, so it is
                // logged once.
                delayHandler = new Handler();

                redeemRunnable = new Runnable() {
                    @Override
                    public void run() {
                        Intercom.client().logEvent("redeem", intercomEventData);
                        intercomEventData = null;
                    }
                };

                delayHandler.postDelayed(redeemRunnable, 2000);
            }

        } catch (ParseException e) {
        }
    }

    private void logoutIntercom() {
        // Any exception is swallowed; if the logout call throws, both flags stay as they were.
        try {
            Intercom.client().logout();
            prefs.putBoolean("INTERCOM_REGISTERED", false);
            intercomRegistered = false;
        } catch (Exception ignored) {
        }
    }

    private void showEmulatorDialog(final NoticeResponse response) {
        // Cannot be cancelled; OK closes the activity only when the notice does not allow
        // emulators.
        new AlertDialog.Builder(new ContextThemeWrapper(getContext(), R.style.AlertDialog))
                .setCancelable(false)
                .setTitle(String.format(AppResources.getString(R.string.sorry), Utils.getAppLabel()))
                .setMessage(AppResources.getString(R.string.emulator_dialog_message))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (!response.allow_emulator && getActivity() != null) {
                            getActivity().finish();
                        }
                    }
                }).show();
    }

    /**
     * Nulled after dismissal so showPaymentDialog builds a new one.
     */
    private void dismissPaymentDialog() {
        if (paymentDialog != null) {
            paymentDialog.dismiss();
            paymentDialog = null;
        }
    }

    private void showPaymentDialog() {
        // One non-cancelable dialog is reused while the purchase is checked.
        if (paymentDialog == null) {
            paymentDialog = new ProgressDialog(getContext());
            paymentDialog.setIndeterminate(true);
            paymentDialog.setCancelable(false);
            paymentDialog.setMessage(AppResources.getString(R.string.payment_verify));
        }

        paymentDialog.show();
    }

    /**
     * MoPub needs the notice, and Fyber needs both the profile uid and the notice. The flag is set
     * even when neither is enabled, so the method runs once per fragment.
     */
    private void initRewardedAds() {
        if (adsInitialized || getActivity() == null) {
            return;
        }

        if (noticeResponse != null && noticeResponse.mopub_video != null && noticeResponse.mopub_video.enable) {
            MoPub.onCreate(getActivity());
            List<String> networks = new ArrayList<>();
            networks.add(AdColonyRewardedVideo.class.getName());
            networks.add(AppLovinRewardedVideo.class.getName());

            final SdkConfiguration configuration = new SdkConfiguration.Builder(Config.appSecret)
                    .withNetworksToInit(networks)
                    .build();

            MoPub.initializeSdk(getActivity(), configuration, new SdkInitializationListener() {
                @Override
                public void onInitializationFinished() {
                    PersonalInfoManager personalInfoManager = MoPub.getPersonalInformationManager();

                    if (personalInfoManager != null) {
                        // GDPR is treated as applying once the SDK has started.
                        personalInfoManager.forceGdprApplies();
                    }
                }
            });

            Ad.loadMopubVideo(getActivity(), noticeResponse.mopub_video, null);
        }

        if (profileResponse != null && noticeResponse != null && noticeResponse.fyber_video != null && noticeResponse.fyber_video.enable) {
            com.fyber.utils.FyberLogger.enableLogging(true, getContext());
            com.fyber.Fyber.with(Config.appIdNumber, getActivity())
                    .withUserId(String.valueOf(profileResponse.profile.uid))
                    .withSecurityToken(Config.apiSecret)
                    .start();

            Ad.loadFyberVideo(getActivity(), noticeResponse.fyber_video, null);
        }

        adsInitialized = true;
    }

    /**
     * Lets the host activity react when the profile screen resumes and when a dialog is cancelled.
     */
    public interface Listener {

        void onProfileResumed();

        void onDialogCancelled();
    }
}
