/*
 * Shows a full-screen lock overlay built around a swipeable pager, with the device wallpaper
 * behind it, and decides on each unlock swipe or verified PIN whether to simply finish, run an ad
 * or offer action, or show a skip dialog first. onCreate builds the overlay, pager, wallpaper
 * cache and ringing receiver. The page-change callbacks track whether the user really flung the
 * pager to page 2, and onPageSelected or onPinCorrect then call openAd and tryClose. Actions that
 * need the lock gone first are only recorded in pending fields and carried out in onDestroy after
 * finish. The static isShowing flag is true from onCreate until onDestroy.
 */
package moo.locker.activity;

import android.annotation.SuppressLint;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.LruCache;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;

import common.R;

import java.io.IOError;
import java.util.LinkedHashMap;

import moo.locker.ScreenLockManager;
import moo.locker.adapter.LockscreenPagerAdapter;
import moo.locker.backend.LockscreenManager;
import moo.locker.backend.NoticeBackend;
import moo.locker.backend.SharedBackend;
import moo.locker.backend.model.NoticeResponse;
import moo.locker.common.UpdateHelper;
import moo.locker.core.Analytics;
import moo.locker.core.ApiClient;
import moo.locker.core.AppConfig;
import moo.locker.core.Logger;
import moo.locker.core.ObjectStore;
import moo.locker.util.AppResources;
import moo.locker.util.AppUtils;
import moo.locker.util.LockscreenOverlay;
import moo.locker.util.PrefsStore;
import moo.locker.view.LockscreenView;
import moo.locker.view.SearchView;
import moo.locker.view.SecurityView;

public class LockScreenActivity extends FragmentActivity implements ViewPager.OnPageChangeListener, SecurityView.PinVerifiedListener {
    // Implemented by the lockscreen page that is notified when an ad click has been handled
    public interface AdCompletionListener {
        void onAdCompleted();
    }

    /**
     * Looked up by openAd from the pager view tagged "lockscreen1" and cleared in closeLockscreen;
     * onAdCompleted is called on it when a click-limited ad is used up.
     */
    private LockScreenActivity.AdCompletionListener lockscreenListener;

    public static boolean isShowing = false;
    private ViewPager viewPager;

    /**
     * Last ViewPager scroll state; together with pageScrolled it tells a user fling apart from a
     * programmatic setCurrentItem.
     */
    private int scrollState;
    /**
     * Set only on a DRAGGING to SETTLING transition, so a programmatic jump to page 2 never counts
     * as an unlock swipe; tryClose resets it when relocking.
     */
    private boolean pageScrolled;
    private int currentPage;

    /**
     * The pending flags are read in onDestroy. pendingUrl is shared: it holds a URL for
     * pendingUrlOpen and the argument for AppUtils.launchApp for pendingInstalledApp.
     */
    private boolean pendingWebAction;
    private boolean pendingInstalledApp;
    private boolean pendingUrlOpen;
    private String pendingUrl;
    private BroadcastReceiver ringingReceiver;

    private LockscreenOverlay lockscreenHelper;
    private LockscreenPagerAdapter pagerAdapter;

    private LruCache<String, Bitmap> bitmapCache;
    private WallpaperManager wallpaperManager;
    private ImageView wallpaperView;
    private PrefsStore appPrefs;

    private SharedPreferences sharedPreferences;
    private NoticeResponse noticeResponse;

    /**
     * Set through setDestroyAction and setDestroyCallback. In onDestroy the redirect callback
     * takes priority over the cleanup action, and either one suppresses any pending URL or app
     * launch.
     */
    private UpdateHelper.CleanupCallback destroyAction;
    private UpdateHelper.RedirectCallback destroyCallback;
    private LockscreenManager backend;
    /**
     * getValue() of 0 means unsecured and 1 makes page 2 start the SecurityView; it is created
     * here in onCreate and again lazily in tryClose.
     */
    private SharedBackend lockState;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Context context = this;

        Analytics.init(context);

        Analytics.trackScreen("LockscreenView");
        AppConfig.init(this);

        // A WebView is built only to read the platform's default user agent string, which is
        // stored statically on ApiClient.
        ApiClient.userAgent = new WebView(this).getSettings().getUserAgentString();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

        // Get memory class of this device, exceeding this amount will throw an
        // OutOfMemory exception.
        final int memoryClass = (int) (Runtime.getRuntime().maxMemory() / 1024);

        // Use 1/8th of the available memory for this memory cache.
        final int cacheSize = memoryClass / 8;

        // Worked size: with maxMemory of 256 MB, memoryClass is 262144 KB and the cache holds
        // 32768 KB. A 1080x1920 ARGB_8888 wallpaper is 8294400 bytes, which counts as 8100 KB, so
        // it fits.
        bitmapCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(final String key, final Bitmap bitmap) {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                return this.bitmapSize(key, bitmap);
            }

            // Integer division makes any bitmap under 1 KB weigh 0 in the cache.
            protected int bitmapSize(final String key, final Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }
        };
        appPrefs = new PrefsStore(getApplicationContext());
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // this makes lockscreen view bigger than the screen
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }

        LayoutInflater inflater =
                LayoutInflater.from(new ContextThemeWrapper(this, R.style.Theme_Transparent));
        @SuppressLint("InflateParams") // ignoring warning here
                ViewGroup mainLayout =
                (ViewGroup) inflater.inflate(R.layout.activity_lockscreen, null);

        // The layout is shown through the overlay instead of setContentView, so every view lookup
        // below goes through mainLayout.
        lockscreenHelper = LockscreenOverlay.create(this);
        lockscreenHelper.setView(mainLayout);

        if (lockscreenHelper != null) {
            lockscreenHelper.show();
        }

        viewPager = (ViewPager) mainLayout.findViewById(R.id.lockscreen_viewpager);

        int colorFrom = AppResources.getColor(R.color.black_transparent_2);

        viewPager.setBackgroundColor(colorFrom);
        pagerAdapter = new LockscreenPagerAdapter(this);

        viewPager.setAdapter(pagerAdapter);
        // The pager opens on DEFAULT_PAGE; reaching page 2 is the unlock gesture handled in
        // onPageSelected.
        viewPager.setCurrentItem(LockscreenPagerAdapter.DEFAULT_PAGE);
        viewPager.addOnPageChangeListener(this);

        wallpaperView = (ImageView)
                mainLayout.findViewById(R.id.activity_lockscreen_wallpaper);
        BitmapDrawable wallpaperDrawable = null;

        // When getDrawable returns null, the NullPointerException skips the caching step. Security
        // and IO errors are swallowed the same way, which leaves the wallpaper view empty.
        if (!isFinishing()) try {
            wallpaperManager = WallpaperManager.getInstance(getApplicationContext());
            wallpaperDrawable = (BitmapDrawable) wallpaperManager.getDrawable();

            this.cacheWallpaper("wallpaper", wallpaperDrawable.getBitmap());
        } catch (final NullPointerException ignored) {
            // Ignore if the wallpaper is not set
        } catch (final SecurityException ignored) {
        } catch (final IOError ignored) {
        }

        // The cache is new for each activity and cacheWallpaper only inserts absent keys, so this
        // is the bitmap that was just read.
        if (wallpaperDrawable != null) try {
            Bitmap cachedBitmap = this.getCachedBitmap("wallpaper");
            wallpaperView.setImageBitmap(cachedBitmap);
        } catch (final IOError e) {
        }

        isShowing = true;

        // A "phone.ringing" broadcast finishes the activity straight away, without checking
        // lockState and without advancing the backend item.
        ringingReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                closeLockscreen();
                overridePendingTransition(0, 0);
            }
        };

        // Unregistered in onDestroy.
        registerReceiver(ringingReceiver, new IntentFilter("phone.ringing"));
        // Cached notice, may be null
        noticeResponse = NoticeBackend.getCachedNotice();

        // One LockscreenManager is kept in ObjectStore under "lockscreen_backend_init" and reused
        // across activity instances; it is created and stored only when absent.
        ObjectStore objectStore = new ObjectStore(this);
        backend = (LockscreenManager) objectStore.get("lockscreen_backend_init");
        if (backend == null) {
            backend = new LockscreenManager(this.getApplicationContext());
            objectStore.put("lockscreen_backend_init", backend);
        }

        lockState = new SharedBackend(this.getApplicationContext());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Logger.debug("hasFocus:" + hasFocus);
        // When the lock loses focus, for example because the notification shade is pulled down,
        // broadcasting ACTION_CLOSE_SYSTEM_DIALOGS dismisses that system UI so the lock stays in
        // front.
        if (!hasFocus) {
            // Close every kind of system dialog
            Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            sendBroadcast(closeDialog);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebinds every page on each resume so their content is rebuilt from the adapter's current
        // data.
        if (pagerAdapter != null) pagerAdapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Logger.debug("onBackPressed");
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        Logger.debug("onKeyDown");
        // Returning true consumes the key. A short MENU press reaches the end of the switch and is
        // passed to super.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_POWER:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_CAMERA:
            case KeyEvent.KEYCODE_HOME:
                // Block pressing these buttons while on this activity
                return true;
            case KeyEvent.KEYCODE_MENU:
                if (event.isLongPress()) {
                    //Block Long-pressing menu button, but allow a quick click.
                    return true;
                }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        Logger.debug("closeLockscreen:onDestroy");
        unregisterReceiver(ringingReceiver);
        wallpaperManager = null;
        if (viewPager != null) viewPager.removeOnPageChangeListener(this);
        isShowing = false;
        // Detaching the drawable's callback stops it from keeping a reference to the destroyed
        // view.
        if (this.wallpaperView.getDrawable() != null) {
            this.wallpaperView.getDrawable().setCallback(null);
        }

        if (bitmapCache != null) bitmapCache = null;

        if (destroyCallback != null) {
            destroyCallback.onRedirect();
        } else if (destroyAction != null) {
            destroyAction.onCleanup();
        } else if (pendingUrlOpen && pendingUrl != null) {
            Intent launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(pendingUrl));
            startActivity(launchIntent);
            pendingUrlOpen = false;
            pendingUrl = null;
        } else if (pendingInstalledApp && pendingUrl != null) {
            AppUtils.launchApp(pendingUrl);
            pendingUrl = null;
        } else if (pendingWebAction) AppUtils.launchApp(AppUtils.getPackageName(getApplicationContext()));

        UpdateHelper.reset();
        super.onDestroy();
    }

    /**
     * This is a non-forced close that relocks. On a secured lock it only snaps the pager back to
     * page 2, and the real close waits for onPinCorrect.
     */
    public void requestClose() {
        tryClose(false, true);
    }

    public void requestClose(boolean isForced) {
        tryClose(isForced, true);
    }

    /**
     * The callback is stored before the close request, so onDestroy runs it once the close really
     * finishes the activity.
     */
    public void setDestroyCallback(UpdateHelper.RedirectCallback onCleanup) {
        this.destroyCallback = onCleanup;
        this.requestClose();
    }

    public void setDestroyAction(UpdateHelper.CleanupCallback onCleanup) {
        this.destroyAction = onCleanup;
        this.requestClose();
    }

    /**
     * The activity finishes only when forcefully is set or the lock is unsecured; finishing first
     * advances the backend to its next item. Otherwise, with lockAgain set, the pager returns to
     * page 2 and pageScrolled is cleared. With both flags false, nothing happens. Example: openUrl
     * on a secured lock records the URL and moves to page 2; the PIN then calls tryClose(true,
     * false), and onDestroy opens the URL.
     */
    public void tryClose(final boolean forcefully, boolean lockAgain) {
        if (lockState == null) lockState = new SharedBackend(this.getApplicationContext());

        // a value of 0 means the lockscreen is not secured
        if (forcefully || lockState.getValue() == 0) {
            Logger.debug("closeLockscreen:");

            if (backend != null) backend.advanceToNextItem(this.getApplicationContext());

            this.closeLockscreen();
            this.overridePendingTransition(0, 0);
        } else if (lockAgain) {
            pageScrolled = false;
            viewPager.setCurrentItem(2);
            boolean focused = viewPager.requestFocus();
            Logger.debug("viewpager:request focus:" + focused);
        }
    }

    /**
     * Inserts only when the key is absent, so an existing bitmap is never replaced.
     */
    private void cacheWallpaper(final String key, final Bitmap bitmap) {
        if (this.getCachedBitmap(key) == null) {
            bitmapCache.put(key, bitmap);
        }
    }

    private Bitmap getCachedBitmap(final String key) {
        return bitmapCache.get(key);
    }

    @Override
    public void onPageScrolled(final int position, final float positionOffset,
                               final int positionOffsetPixels) {
    }

    /**
     * Page 0 holds the search view and page 2 is the unlock page. On page 2, search focus is
     * dropped and a secured lock wires the SecurityView tagged "lockscreen2" to this activity for
     * the PIN callback. openAd runs only after a user fling on an unsecured lock. The finally
     * block always logs the page and, unless openAd left a dialog waiting, calls tryClose(false,
     * false), which finishes only when the lock is unsecured.
     */
    @Override
    public void onPageSelected(final int page) {
        final LinkedHashMap<String, String> data = new LinkedHashMap<>();

        currentPage = page;

        // The view on page 0 is the one checked for SearchView on both branches.
        final View currentView = pagerAdapter.getPage(0);

        if (page == 2) {
            if (currentView instanceof SearchView) {
                final SearchView searchView = (SearchView) currentView;
                searchView.setSearchFocus(false);
            }

            if (lockState.getValue() == 1) {
                final SecurityView securityView = (SecurityView) viewPager.findViewWithTag("lockscreen" + page);
                securityView.setListener(this);
                securityView.startFingerprint();
            }

            boolean isDone = false;
            try {
                // onPageSelected fires while the pager settles, so a fling leaves scrollState at
                // SETTLING here.
                if (this.scrollState == ViewPager.SCROLL_STATE_SETTLING && pageScrolled) {
                    if (lockState.getValue() == 0) {
                        data.put("page", String.valueOf(page));
                        isDone = this.openAd();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                data.put("page", String.valueOf(page));
                Analytics.trackEvent("LockscreenDefaultFragment", data);

                if (!isDone) {
                    this.tryClose(false, false);
                }
            }
        } else if (page == 0) {
            if (currentView instanceof SearchView) {
                final SearchView searchView = (SearchView) currentView;
                searchView.setSearchFocus(true);
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(final int state) {
        // A user fling goes from DRAGGING to SETTLING, while a programmatic smooth scroll goes
        // from IDLE to SETTLING and so leaves pageScrolled false.
        if (this.scrollState == ViewPager.SCROLL_STATE_DRAGGING
                && state == ViewPager.SCROLL_STATE_SETTLING) {
            this.pageScrolled = true;
        }

        this.scrollState = state;
    }

    /**
     * Once the user has ticked the checkbox ("no_moocash_app_skip"), the dialog is skipped and
     * redirectUrl opens at once. The positive button records redirectUrl as pending, saves the
     * checkbox and force-closes, so onDestroy opens it. The negative button opens altResponse if
     * one is given, else returns to the default page. A null redirectUrl makes the positive button
     * only close the lock, because onDestroy ignores a null pendingUrl.
     */
    private void showSkipDialog(String title, String content, final String altResponse, final String redirectUrl) {

        if (sharedPreferences != null && appPrefs.getBoolean("no_moocash_app_skip", false)) {
            openUrl(redirectUrl);
            return;
        }

        final View v = LayoutInflater.from(this).inflate(R.layout.checkbox, null);
        final CheckBox checkBox = (CheckBox) v.findViewById(R.id.skip);

        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(
                new ContextThemeWrapper(this, R.style.AlertDialog))
                .setCancelable(false).setView(v)
                .setTitle(title)
                .setMessage(content).setPositiveButton(R.string.get, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        pendingUrlOpen = true;
                        pendingUrl = redirectUrl;
                        appPrefs.putBoolean("no_moocash_app_skip", checkBox.isChecked());
                        tryClose(true, false);
                    }
                }).setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog,
                                                final int which) {
                                dialog.dismiss();
                                if (altResponse != null) {
                                    openUrl(altResponse);
                                } else {
                                    viewPager.setCurrentItem(LockscreenPagerAdapter.DEFAULT_PAGE);
                                }
                            }
                        });

        final AlertDialog alert = alertDialog.create();

        // Gives the dialog the overlay window type from AppUtils so it is not hidden beneath the
        // lock overlay.
        Window window = alert.getWindow();
        if (window != null) {
            window.setType(AppUtils.getOverlayWindowType());
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                    | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        }

        alert.show();
    }

    public void showDefaultPage() {
        viewPager.setCurrentItem(LockscreenPagerAdapter.DEFAULT_PAGE, true);
    }

    /**
     * "web" opens url directly and "installed" records it for launch after close. "offer" and
     * "cashback" open url only when one of the notice's listed packages is installed; otherwise a
     * skip dialog points to a fixed install address. Any other type shows a dialog with no
     * redirect, whose cancel button opens url.
     */
    public void openNoticeByType(String url, String type) {
        if (type.equals("web")) {
            this.openUrl(url);

        } else if (type.equals("installed")) {
            pendingInstalledApp = true;
            pendingUrl = url;
            this.tryClose(false, true);
        } else if (type.equals("offer")) {
            boolean appInstalled = false;
            NoticeResponse response = NoticeBackend.getCachedNotice();
            if (response != null) {
                String[] array = response.moocash_id;
                // There is no early exit; any installed match sets the flag.
                for (String packageId : array) {
                    if (AppUtils.isPackageInstalled(packageId)) appInstalled = true;
                }
            }
            if (appInstalled) {
                this.openUrl(url);
            } else {
                String title = AppResources.getString(R.string.lockscreen_offer_title_offer);
                String desc = AppResources.getString(R.string.lockscreen_offer_description);
                showSkipDialog(title, desc, null, "http://app.example");
            }
        } else if (type.equals("cashback")) {
            boolean appInstalled = false;
            NoticeResponse response = NoticeBackend.getCachedNotice();
            if (response != null) {
                String[] array = response.moobucks_id;
                for (String packageId : array) {
                    if (AppUtils.isPackageInstalled(packageId)) appInstalled = true;
                }
            }
            if (appInstalled) {
                this.openUrl(url);
            } else {
                String title = AppResources.getString(R.string.lockscreen_offer_title_cashback);
                String desc = AppResources.getString(R.string.lockscreen_cashback_description);
                showSkipDialog(title, desc, null, "http://app.example/bucks");
            }
        } else {
            showSkipDialog(null, null, url, null);
        }
    }

    /**
     * Nothing opens yet; the URL is used in onDestroy after the close succeeds, which on a secured
     * lock happens only after the PIN.
     */
    public void openUrl(String url) {
        pendingUrlOpen = true;
        pendingUrl = url;
        this.tryClose(false, true);
    }

    /**
     * Returns true only when a dialog is now waiting for the user, and callers then skip closing.
     * The branches follow the static state of LockscreenView in priority order: tracking link,
     * click-limited ad, share mode, then page, video or gig launches.
     */
    private boolean openAd() {
        lockscreenListener = (LockScreenActivity.AdCompletionListener)
                viewPager.findViewWithTag("lockscreen1");

        Logger.debug("openAd:" + LockscreenView.trackingLink);

        if (LockscreenView.trackingLink != null) {
            String appInstalled = null;
            NoticeResponse response = NoticeBackend.getCachedNotice();
            if (response != null) {
                String[] array = response.moocash_id;
                // Without a break, the last installed package in the list is the one passed on.
                for (String packageId : array) {
                    if (AppUtils.isPackageInstalled(packageId)) {
                        appInstalled = packageId;
                    }
                }
            }

            Logger.debug("openAd:appInstalled:" + appInstalled);

            if (appInstalled == null) {
                String title = AppResources.getString(R.string.lockscreen_offer_title_offer);
                String desc = AppResources.getString(R.string.lockscreen_offer_description);
                showSkipDialog(title, desc, null, "http://app.example");
                return true;
            } else {
                ScreenLockManager.openAdProfile(this.getApplicationContext(),
                        LockscreenView.torvitoAd, LockscreenView.trackingLink, appInstalled);
            }
        } else if (LockscreenView.adShown) {
            // Example: with a limit of 5 and a stored count of 3, the ad is used up, the count
            // becomes 4 and false lets the caller close. At count 5, or with no cached notice, the
            // skip dialog is shown instead.
            int clickCount = sharedPreferences.getInt("fb_click_limit", 0);
            if (noticeResponse != null && noticeResponse.fb.limit > clickCount) {
                LockscreenView.adShown = false;

                lockscreenListener.onAdCompleted();
                sharedPreferences.edit().putInt("update_fb_coin_timestamp", AppUtils.currentTimeSeconds())
                        .putInt("fb_click_limit", ++clickCount).apply();

                return false;
            } else {
                boolean showingDialog = showFbSkipDialog();
                if (showingDialog == true) {
                    return true;
                }
            }
        } else if (LockscreenView.appShareMode) {
            // Makes onDestroy relaunch this app's own package after the lock closes.
            pendingWebAction = true;
        } else if (LockscreenView.featuredOpensPage || LockscreenView.categoryOpensPage) {
            ScreenLockManager.openProfileActivity(this.getApplicationContext(), LockscreenView.featuredOpensPage);
        } else if (LockscreenView.featuredOpensVideo) {
            ScreenLockManager.openVideoPage(this.getApplicationContext());
        } else if (LockscreenView.gigUrl != null) {
            ScreenLockManager.openGigsPage(this.getApplicationContext(), LockscreenView.gigUrl);
        }
        return false;
    }


    /**
     * If the flag was set earlier, the ad is used up silently and false lets the caller close.
     * Otherwise the positive button uses up the ad, forces a close and stores the checkbox into
     * that flag, while cancel returns to the default page.
     */
    private boolean showFbSkipDialog() {
        if (sharedPreferences != null && lockState.isFlagOne()) {
            LockscreenView.adShown = false;
            lockscreenListener.onAdCompleted();

            return false;
        }

        final View v = LayoutInflater.from(this).inflate(R.layout.checkbox, null);
        final CheckBox checkBox = (CheckBox) v.findViewById(R.id.skip);

        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(
                new ContextThemeWrapper(this, R.style.AlertDialog))
                .setCancelable(false).setView(v)
                .setTitle(getResources().getString(R.string.lockscreen_skip_fb_no_coin_title))
                .setMessage(getResources().getString(R.string.lockscreen_skip_fb_no_coin_desc)).setPositiveButton(R.string.lockscreen_skip_fb_no_coin_positive,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        LockscreenView.adShown = false;
                        lockscreenListener.onAdCompleted();

                        tryClose(true, false);

                        lockState.setFlagOne(checkBox.isChecked());
                    }
                }).setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog,
                                                final int which) {
                                dialog.dismiss();
                                viewPager.setCurrentItem(LockscreenPagerAdapter.DEFAULT_PAGE);
                            }
                        });

        final AlertDialog alert = alertDialog.create();
        Window window = alert.getWindow();
        if (window != null) {
            window.setType(AppUtils.getOverlayWindowType());
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                    | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        }
        alert.show();

        // do not call tryClose since user can
        // still click cancel. tryClose will be
        // called in accept
        return true;
    }

    /**
     * Called by the SecurityView after the PIN is verified. openAd runs only if the user flung the
     * pager onto page 2; unless it left a dialog waiting, the lock is force-closed and onDestroy
     * carries out any pending action.
     */
    @Override
    public void onPinCorrect() {
        boolean isDone = false;
        if (currentPage == 2 && pageScrolled) {
            isDone = openAd();
        }

        if (!isDone) {
            this.tryClose(true, false);
        }
    }

    /**
     * The overlay is hidden only once because the helper is nulled afterwards, so a repeated call
     * only calls finish again.
     */
    private void closeLockscreen() {
        if (lockscreenHelper != null) {
            if (lockscreenListener != null) {
                lockscreenListener = null;
            }

            lockscreenHelper.hide();
            lockscreenHelper = null;
        }
        finish();
    }
}
