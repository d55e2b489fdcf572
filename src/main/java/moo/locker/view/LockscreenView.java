package moo.locker.view;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;

import common.R;

import java.text.NumberFormat;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import moo.locker.ScreenLockManager;
import moo.locker.activity.LockScreenActivity;
import moo.locker.backend.AdBackend;
import moo.locker.backend.InstalledBackend;
import moo.locker.backend.NoticeBackend;
import moo.locker.backend.ProfileBackend;
import moo.locker.backend.model.Ad;
import moo.locker.backend.model.AdsResponse;
import moo.locker.backend.model.GigsResponse;
import moo.locker.backend.model.LockscreenGigsResponse;
import moo.locker.backend.model.NoticeResponse;
import moo.locker.common.AppExecutors;
import moo.locker.common.UpdateHelper;
import moo.locker.common.WeatherFetcher;
import moo.locker.core.ApiResult;
import moo.locker.core.AppConfig;
import moo.locker.util.AppUtils;
import moo.locker.util.PrefsStore;

import weather.WeatherResult;

/**
 * Main lock-screen page: clock, weather and one card, which is the lock-screen offer, else a Facebook
 * native ad (when the notice's fb is enabled), else the featured gig or gig category, else this app
 * (share mode). The static fields tell LockScreenActivity.openAd() what a swipe to unlock opens.
 */
public class LockscreenView extends RelativeLayout implements LockScreenActivity.AdCompletionListener,
        WeatherFetcher.WeatherCallback, View.OnClickListener, UpdateHelper.UpdateListener {

    public static String trackingLink;
    public static Ad torvitoAd;
    /** Set while a Facebook native ad is shown; its title and id go with the coin credit. */
    public static boolean adShown;
    public static String fbAdTitle, fbAdId;
    public static boolean appShareMode, featuredOpensPage, categoryOpensPage, featuredOpensVideo;
    public static String gigUrl;

    private final Context appContext;
    private final Activity activity;
    private final NoticeResponse notice;
    private final PrefsStore prefs;
    private final View card;
    private final ImageView cardIcon;
    private final TextView cardTitle, cardCoin, weatherIcon, weatherTemperature;
    private WeatherFetcher weatherFetcher;
    private GigsResponse shownGig;
    private String skipGigKey;

    public LockscreenView(Activity activity) {
        super(activity);
        appContext = activity.getApplicationContext();
        prefs = new PrefsStore(appContext);
        View view = LayoutInflater.from(activity).inflate(R.layout.lockscreen_view, this, false);
        weatherIcon = (TextView) view.findViewById(R.id.weather_icon);
        weatherTemperature = (TextView) view.findViewById(R.id.weather_temperature);
        card = view.findViewById(R.id.offer_ad_container);
        cardIcon = (ImageView) view.findViewById(R.id.icon);
        cardTitle = (TextView) view.findViewById(R.id.title);
        cardCoin = (TextView) view.findViewById(R.id.coin);
        view.findViewById(R.id.close).setOnClickListener(this);
        addView(view);
        this.activity = activity;
        notice = NoticeBackend.getCachedNotice();
        loadCard();
        if (notice != null) UpdateHelper.checkUpdate(activity, notice, this);
    }

    /** An update or migration the notice asks for is prompted here; its action runs once the lock screen has closed. */
    @Override
    public void onUpdateState(boolean result, boolean isUpgrade, boolean isPlayAvailable) {
        if (result) UpdateHelper.showUpdateDialog(activity, notice, isUpgrade, isPlayAvailable, this);
    }

    @Override
    public void runAction(UpdateHelper.CleanupCallback callback) {
        ((LockScreenActivity) activity).setDestroyAction(callback);
    }

    @Override
    public void runRedirect(UpdateHelper.RedirectCallback callback) {
        ((LockScreenActivity) activity).setDestroyCallback(callback);
    }

    @Override
    public void onProgress(int completed, int total, boolean isUpgrade) {
    }

    @Override
    public void onCancel() {
    }

    private static void clearFlags() {
        trackingLink = null;
        torvitoAd = null;
        adShown = false;
        appShareMode = featuredOpensPage = categoryOpensPage = featuredOpensVideo = false;
        gigUrl = null;
    }

    private void loadCard() {
        clearFlags();
        card.setVisibility(GONE);
        final boolean fbEnabled = notice != null && notice.fb != null && notice.fb.enable;
        AppExecutors.getInstance().backgroundExecutor().execute(new Runnable() {
            @Override
            public void run() {
                AdBackend backend = new AdBackend(appContext);
                ApiResult ads = backend.getAds();
                AdsResponse adsResponse = ads.isSuccess() ? (AdsResponse) ads.getData() : null;
                final Ad ad = adsResponse != null && adsResponse.ads != null && adsResponse.ads.length > 0 ? adsResponse.ads[0] : null;
                ApiResult gigs = ad == null && !fbEnabled ? backend.getLockscreenGigs() : null;
                final LockscreenGigsResponse gig = gigs != null && gigs.isSuccess() ? (LockscreenGigsResponse) gigs.getData() : null;
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (ad != null) showAd(ad);
                        else if (fbEnabled) loadFbAd();
                        else showGig(gig);
                    }
                });
            }
        });
    }

    private void showAd(Ad ad) {
        torvitoAd = ad;
        trackingLink = ad.tracking_link;
        showCard(ad.title, ad.coin, ad.icon);
    }

    private void loadFbAd() {
        final NativeAd nativeAd = new NativeAd(appContext, ScreenLockManager.getFanId(appContext));
        nativeAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded(com.facebook.ads.Ad ad) {
                adShown = true;
                fbAdTitle = nativeAd.getAdTitle();
                fbAdId = nativeAd.getId();
                showCard(fbAdTitle, NumberFormat.getNumberInstance(Locale.US).format(notice.fb.coin_estimate), null);
            }
        });
        nativeAd.loadAd();
    }

    private void showGig(LockscreenGigsResponse response) {
        shownGig = null;
        if (response != null && response.featured_gigs != null) {
            shownGig = response.featured_gigs;
            skipGigKey = "skip_gig_featured";
            featuredOpensPage = "page".equals(shownGig.open);
            featuredOpensVideo = "video".equals(shownGig.open);
        } else if (response != null && response.gig_category != null) {
            shownGig = response.gig_category;
            skipGigKey = "skip_gig_task";
            categoryOpensPage = "page".equals(shownGig.open);
        }
        if (shownGig == null) {
            // Nothing to offer: a swipe opens this app.
            appShareMode = true;
            showCard(AppUtils.getAppName(appContext), null, null);
            cardIcon.setImageDrawable(appContext.getApplicationInfo().loadIcon(appContext.getPackageManager()));
            return;
        }
        if (!featuredOpensPage && !featuredOpensVideo && !categoryOpensPage) gigUrl = shownGig.url;
        showCard(shownGig.title, NumberFormat.getNumberInstance(Locale.US).format(shownGig.max_coin), shownGig.icon);
    }

    private void showCard(String title, String coin, String icon) {
        cardTitle.setText(title);
        cardCoin.setText(coin);
        cardCoin.setVisibility(coin == null ? GONE : VISIBLE);
        if (icon != null && !icon.isEmpty()) AppConfig.getImageLoader().load(icon).into(cardIcon);
        card.setVisibility(VISIBLE);
    }

    /** The skip button: reports a skipped offer, or keeps a skipped gig out of the next requests. */
    @Override
    public void onClick(View v) {
        final Ad ad = torvitoAd;
        if (ad != null) {
            AppExecutors.getInstance().backgroundExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    new InstalledBackend().sendAdEvent(ad, AppUtils.currentTimeSeconds());
                }
            });
        } else if (shownGig != null && shownGig.id != null) {
            Set<String> skipped = new HashSet<>(prefs.getStringSet(skipGigKey, new HashSet<String>()));
            skipped.add(shownGig.id);
            prefs.putStringSet(skipGigKey, skipped);
        }
        shownGig = null;
        clearFlags();
        card.setVisibility(GONE);
    }

    /**
     * Called by LockScreenActivity when a shown Facebook ad was swiped: credits its coins while the day's
     * clicks (counted after this call) are below the notice's limit.
     */
    @Override
    public void onAdCompleted() {
        NoticeResponse notice = NoticeBackend.getCachedNotice();
        int clicks = PreferenceManager.getDefaultSharedPreferences(appContext).getInt("fb_click_limit", 0);
        if (notice == null || notice.fb == null || clicks >= notice.fb.limit) return;
        final int coins = notice.fb.coin_estimate;
        final String title = fbAdTitle, id = fbAdId;
        AppExecutors.getInstance().backgroundExecutor().execute(new Runnable() {
            @Override
            public void run() {
                new ProfileBackend(appContext).updateCoin(coins, title, id);
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (weatherFetcher == null && AppUtils.hasLocationPermission())
            weatherFetcher = new WeatherFetcher(appContext, this);
    }

    @Override
    protected void onDetachedFromWindow() {
        if (weatherFetcher != null) {
            weatherFetcher.release();
            weatherFetcher = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void onWeatherReady(final WeatherResult result, final String iconCode) {
        post(new Runnable() {
            @Override
            public void run() {
                weatherIcon.setText(iconCode);
                weatherTemperature.setText(Math.round(result.getTemperature()) + "\u00b0");
            }
        });
    }
}
