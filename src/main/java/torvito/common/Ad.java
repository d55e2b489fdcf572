/*
 * Static helpers that load and show rewarded videos from Fyber and MoPub, open offer walls, route
 * ad clicks through tracking, and send install-tracking data. The two video loaders share the
 * static cancelled flag. Each load resets it, stopRewardedVideo sets it, and while it is set the
 * ready and failure callbacks stop reaching the listener. The Fyber intent from a successful load
 * is kept in a static field, which isRewardedVideoReady and showRewardedVideo read. Ad clicks hand
 * the ad to InstalledBackend and start HeadRequestService with the raw URL. They then rebuild the
 * tracking URL with device ids and open it in a webview, the profile screen or an external app.
 */
package torvito.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import torvito.activity.ProfileActivity;
import torvito.activity.WebviewActivity;
import torvito.backend.AdBackend;
import torvito.backend.InstalledBackend;
import torvito.backend.NoticeBackend;
import torvito.backend.ProfileBackend;
import torvito.backend.model.AdItem;
import torvito.backend.model.NoticeResponse;
import torvito.backend.model.ProfileResponse;
import torvito.core.Analytics;
import torvito.core.App;
import torvito.core.Config;
import torvito.core.Http;
import torvito.core.Logger;
import torvito.service.HeadRequestService;
import torvito.util.SharedPreferencesUtil;
import torvito.util.Utils;

import com.adscendmedia.sdk.ui.OffersActivity;
import com.applovin.sdk.AppLovinSdk;
import com.torvito.TorvitoAdTrackingService;
import com.fyber.ads.AdFormat;
import com.fyber.requesters.RequestCallback;
import com.fyber.requesters.RequestError;
import com.fyber.requesters.RewardedVideoRequester;
import com.moolocker.R;
import com.mopub.common.MoPubReward;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubRewardedVideoListener;
import com.mopub.mobileads.MoPubRewardedVideoManager;
import com.mopub.mobileads.MoPubRewardedVideos;
import com.trialpay.android.Trialpay;
import com.trialpay.android.TrialpayEvent;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Ad {

    private static Runnable timeoutRunnable;
    private static Handler handler = new Handler();
    /**
     * Intent from the last Fyber load that found an ad, or null after a load that found none or
     * failed. A non-null value is all that isFyberVideoReady checks.
     */
    private static Intent fyberIntent;
    /**
     * Built by initTrialpay; until then fireTrialpayEvent does nothing.
     */
    private static TrialpayEvent trialpayEvent;
    /**
     * Shared by both loaders. It is set to false at the start of each load and to true by
     * stopRewardedVideo. While it is true, ready and failure callbacks skip the listener, but
     * MoPub's close callback does not check it.
     */
    private static boolean cancelled;

    /**
     * Ready and failure calls are posted to the activity's UI thread. MoPub's close is called
     * straight from the SDK callback.
     */
    public interface RewardedVideoAdListener {
        void onAdReady();
        /**
         * ad names the network that failed, either "fyberAd" or "mopubAd".
         */
        void onAdFailed(String errorMessage, String ad);
        void onAdClosed();
    }

    public static void initAppLovin(Context context) {
        AppLovinSdk.initializeSdk(context);
    }


    /**
     * Requests one Fyber rewarded video and passes country code, device model, placement, platform
     * and build flavor as pub0 to pub4. When activity is null or the item is disabled it returns
     * without calling the listener. adItem must not be null.
     */
    public static void loadFyberVideo(final Activity activity, AdItem adItem, final RewardedVideoAdListener listener) {
        synchronized ("load_rewarded_fyber") {
            if (activity == null || !adItem.enable) {
                return;
            }
            cancelled = false;
            // Read once when the request starts. An activity that is already finishing here gets
            // no callbacks, but a finish that happens later is not seen.
            final boolean activityAlive = !activity.isFinishing();
            RewardedVideoRequester.create(new RequestCallback() {
                @Override
                public void onAdAvailable(Intent intent) {
                    // Stored before the cancel check, so a video that arrives after
                    // stopRewardedVideo can still be shown by showRewardedVideo.
                    fyberIntent = intent;
                    Logger.info("Fyber Offers are available");
                    if (activityAlive && !cancelled) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onAdReady();
                                }
                            }
                        });
                    }
                }

                @Override
                public void onAdNotAvailable(AdFormat fyberReason) {
                    // Clearing the intent makes isFyberVideoReady false, so a stale video is never
                    // shown after a failed reload.
                    fyberIntent = null;
                    Logger.info("Fyber Offers No ad available");
                    if (activityAlive && !cancelled) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onAdFailed("Fyber Arg=" + "Fyber Offers No ad available", "fyberAd");
                                }
                            }
                        });
                    }
                }

                @Override
                public void onRequestError(RequestError error) {
                    fyberIntent = null;
                    Logger.info("Something went wrong with the request: " + error.getDescription());
                    if (activityAlive && !cancelled) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onAdFailed("Mopub Arg=" + "Fyber Offers No ad available", "fyberAd");
                                }
                            }
                        });
                    }
                }
            }).addParameter("pub0", Utils.getCountryCode2())
                    .addParameter("pub1", Utils.getDeviceModel())
                    .addParameter("pub2", "fyber_video")
                    .addParameter("pub3", "android").addParameter("pub4", Config.getFlavorName()).request(activity);
        }
    }

    /**
     * Registers a new MoPub listener and loads a video for the ad unit Config.appSecret. Unlike
     * the Fyber loader, a null activity or disabled item is reported through onAdFailed. adItem
     * must not be null even in that case.
     */
    public static void loadMopubVideo(final Activity activity, AdItem adItem, final RewardedVideoAdListener listener) {
        synchronized ("load_rewarded_mopub") {
            if (activity == null || !adItem.enable) {
                if (listener != null) {
                    listener.onAdFailed("mopub activity=" + activity + ", adItem.enable=" + adItem.enable, "mopubAd");
                }
                return;
            }
            cancelled = false;
            MoPubRewardedVideos.setRewardedVideoListener(null);
            MoPubRewardedVideos.setRewardedVideoListener(new MoPubRewardedVideoListener() {

                // Captured when the listener is built, like activityAlive in the Fyber loader.
                boolean activityRunning;
                boolean rewarded = false;

                {
                    activityRunning = !activity.isFinishing();
                }

                @Override
                public void onRewardedVideoLoadSuccess(String adUnitId) {
                    Log.e("MoPub", "onRewardedVideoLoadSuccess");
                    if (activityRunning && !cancelled) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onAdReady();
                                }
                            }
                        });
                    }
                }

                @Override
                public void onRewardedVideoLoadFailure(String adUnitId, final MoPubErrorCode errorCode) {
                    Log.e("MoPub", "onRewardedVideoLoadFailure");
                    // Tracked before the activity and cancel checks, so load and playback errors
                    // are recorded even after stopRewardedVideo.
                    Analytics.trackSecondaryEvent("Rewarded Video", "mopub_error", errorCode.toString());
                    if (activityRunning && !cancelled) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onAdFailed("Mopub Arg=" + errorCode.toString(), "mopubAd");
                                }
                            }
                        });
                    }
                }

                @Override
                public void onRewardedVideoStarted(String adUnitId) {
                    Log.e("MoPub", "onRewardedVideoStarted");
                }

                @Override
                public void onRewardedVideoPlaybackError(String adUnitId, final MoPubErrorCode errorCode) {
                    Log.e("MoPub", "onRewardedVideoPlaybackError");
                    Analytics.trackSecondaryEvent("Rewarded Video", "mopub_error", errorCode.toString());
                    if (activityRunning && !cancelled) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onAdFailed("Mopub Arg=" + errorCode.toString(), "mopubAd");
                                }
                            }
                        });
                    }
                }

                @Override
                public void onRewardedVideoClosed(String adUnitId) {
                    // Not gated by cancelled or activityRunning, and called on the SDK's callback
                    // thread rather than through runOnUiThread.
                    Log.e("MoPub", "onRewardedVideoClosed:" + rewarded);
                    if (listener != null) {
                        listener.onAdClosed();
                    }
                }

                @Override
                public void onRewardedVideoCompleted(Set<String> adUnitIds, MoPubReward reward) {
                    Log.e("MoPub", "onRewardedVideoCompleted:" + reward.isSuccessful());
                }

                @Override
                public void onRewardedVideoClicked(String adUnitId) {

                }
            });

            // The last argument, the uid from ProfileBackend, is the MoPub customer id for this
            // load.
            MoPubRewardedVideos.loadRewardedVideo(Config.appSecret,
                    new MoPubRewardedVideoManager.RequestParameters("",
                            null,
                            null,
                            ProfileBackend.getUid()));
        }
    }

    /**
     * True when either network has a video. It ignores the notice enable flags that
     * showRewardedVideo also requires, so a true result can still show nothing.
     */
    public static boolean isRewardedVideoReady() {
        return isMopubVideoReady() || isFyberVideoReady();
    }

    private static boolean isMopubVideoReady() {
        return MoPubRewardedVideos.hasRewardedVideo(Config.appSecret);
    }

    private static boolean isFyberVideoReady() {
        return fyberIntent != null;
    }

    /**
     * MoPub is chosen when both networks are ready. Each network also needs its enable flag in the
     * cached notice, and with no cached notice nothing is shown. The Fyber screen uses request
     * code 1234, which the caller's onActivityResult has to match.
     */
    public static void showRewardedVideo(Activity activity) {
        NoticeResponse notice = NoticeBackend.getCachedNotice();
        if (isMopubVideoReady() && notice != null && notice.mopub_video.enable) {
            MoPubRewardedVideos.showRewardedVideo(Config.appSecret);
        } else if (isFyberVideoReady() && notice != null && notice.fyber_video.enable) {
            activity.startActivityForResult(fyberIntent, 1234);
        }
    }

    /**
     * Removes a pending timeout if one exists and detaches the MoPub listener. It then sets
     * cancelled so that in-flight Fyber callbacks stop reaching the listener. A stored Fyber
     * intent is left in place.
     */
    public static void stopRewardedVideo() {
        if (timeoutRunnable != null && handler != null) {
            handler.removeCallbacks(timeoutRunnable);
        }
        MoPubRewardedVideos.setRewardedVideoListener(null);
        cancelled = true;
    }


    /**
     * Opens the survey page inside WebviewActivity. subId becomes the device part of the user id,
     * and the page URL carries that id.
     */
    public static void openPeanutLabs(Activity activity, String subId) {
        String userId = buildPeanutLabsUserId(Config.adUnitId, Config.sdkKey, subId);

        Intent intent = new Intent(activity, WebviewActivity.class);
        intent.putExtra("webview.type.page", "peanutlabs_page");
        intent.putExtra("pl_url", "http://www.peanutlabs.com/userGreeting.php?userId=" + userId + "&mobile_sdk=true&ref=android_sdk");
        activity.startActivity(intent);

    }

    // User id has the form "<deviceId>-<appId>-<first 10 hex chars of MD5(deviceId + appId + key)>"
    private static String buildPeanutLabsUserId(int adUnitId, String SDKKey, String deviceId) {
        // The hash input is deviceId, then the ad unit id, then the key. For "u1", 42 and "k" the
        // input is "u142k" and the result starts "u1-42-".
        String part = deviceId + Integer.toString(adUnitId) + SDKKey;

        String hash = "";
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(part.getBytes());
            byte byteData[] = md.digest();

            StringBuilder builder = new StringBuilder();
            for (byte oneByte : byteData) {
                // Masking with 0xFF maps a negative byte to 0..255, and the loop pads to two
                // digits, so 0x0A becomes "0a". The 16-byte digest therefore gives 32 hex
                // characters.
                String toAppend = Integer.toHexString(oneByte & 0xFF);

                while (toAppend.length() < 2) {
                    toAppend = "0" + toAppend;
                }

                builder.append(toAppend);
            }

            hash = builder.toString();
        } catch (NoSuchAlgorithmException ignored) {

        }

        // Keeps the first 10 of the 32 hex characters.
        hash = hash.substring(0, 10);

        return deviceId + "-" + Integer.toString(adUnitId) + "-" + hash;

    }


    /**
     * Opens the offer wall. SUB_ID_2 carries the two-letter country code, or "-" when it is
     * unknown, and SUB_ID_3 carries the device info string.
     */
    public static void openOffersWall(Activity activity, String appHash) {
        final Hashtable<String, String> requestParams = new Hashtable<>();
        String countryCode2 = Utils.getCountryCode2();
        if (countryCode2 == null) {
            countryCode2 = "-";
        }
        requestParams.put(OffersActivity.SUB_ID_2, countryCode2);
        requestParams.put(OffersActivity.SUB_ID_3, Utils.getDeviceInfo());
        activity.startActivity(OffersActivity.getIntentForOfferWall(activity, "PUBLISHER_ID", Config.partnerId, appHash, requestParams));
    }


    /**
     * fnd and grp are set as global custom params and again as parameters of the offer_wall event
     * that fireTrialpayEvent fires later.
     */
    public static void initTrialpay(Activity activity, String sysId) {
        Trialpay.initApp(activity, Config.apiKey, sysId);
        Trialpay.state.setCustomParam("fnd", Utils.getDeviceInfo());
        Trialpay.state.setCustomParam("grp", Config.getFlavorName());
        Map<String, String> params = new HashMap<>();
        params.put("fnd", Utils.getDeviceInfo());
        params.put("grp", Config.getFlavorName());
        trialpayEvent = Trialpay.createEvent("offer_wall", params);
    }

    public static void fireTrialpayEvent() {
        if (trialpayEvent != null) {
            trialpayEvent.fire();
        }
    }

    /**
     * Does nothing for a null activity; url must not be null. Every path that gets past that check
     * ends by clearing the cached ads, including the no-browser path.
     */
    public static void handleAdClick(Activity activity, final torvito.backend.model.Ad ad, String url, boolean isShowAds) {
        if (activity == null) {
            return;
        }
        InstalledBackend.queueApp(activity, ad, 1);

        // The HEAD request uses the URL as given, before the old icid is removed and the new
        // parameters are added.
        Intent headRequestIntent = new Intent(App.getInstance(), HeadRequestService.class);
        headRequestIntent.putExtra("tracking_url", url);
        activity.startService(headRequestIntent);
        String adsTrackingUrl;
        // Removes an icid parameter and the 32 characters after it. For example, "…?a=1&icid=<32
        // chars>&b=2" becomes "…?a=1&b=2".
        String finalURLString = url.replaceAll("[\\?&]icid=.{32}", "");
        String aggId = Utils.getAdvertisingId();
        // Appends a fresh icid from the Android id, along with the security status, dst=1 and the
        // advertising id.
        adsTrackingUrl = finalURLString + "&icid=" + Utils.getAndroidId() + "&app_type=" + Utils.getSecurityStatus() + "&dst=1&adid=" + aggId;
        NoticeResponse notice = NoticeBackend.getCachedNotice();
        // With webview_app_click on, isShowAds chooses between an in-app WebviewActivity page and
        // a ProfileActivity that replaces the task. With it off, or with no cached notice, the URL
        // goes to an external app through ACTION_VIEW.
        if (notice != null && notice.webview_app_click) {
            if (isShowAds) {
                Intent intent = new Intent(activity, WebviewActivity.class);
                intent.putExtra("webview.type.page", "offer.page");
                intent.putExtra("tracking_url", adsTrackingUrl);
                activity.startActivity(intent);
            } else {
                Intent intent = new Intent(activity, ProfileActivity.class);
                intent.putExtra("tracking_url", adsTrackingUrl);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
            }
        } else {
            try {

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(adsTrackingUrl));
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);

            } catch (ActivityNotFoundException e) {
                // No installed app can handle the URL, so a red snackbar explains the failure
                // instead of crashing.
                Utils.showSnackbarWithColor("Fail to proceed due to can't detect any browser. Please ensure that you have intalled browser like Chrome, Firefox and etc.",
                        activity, R.color.red);
            }
        }
        AdBackend.clearAds();
    }

    /**
     * Does nothing unless isInstalled is true. In that case it sends the stored invitation code
     * once, together with profile and device data, to TorvitoAdTrackingService. Afterwards it sets
     * enable_referral to 0.
     */
    public static void sendTrackingData(Context context, boolean isInstalled) {
        SharedPreferencesUtil sharedPreferencesUtil = new SharedPreferencesUtil(context);
        String code = sharedPreferencesUtil.getString("pref_invitation_code", "");
        if (isInstalled) {
            // code was read above, so clearing the preference here does not change the ivc value
            // that is sent.
            sharedPreferencesUtil.putString("pref_invitation_code", "");
            Intent adsTrackingIntent = new Intent(context, TorvitoAdTrackingService.class);
            // Joined with "&" into a string such as "em=a@b&ivc=XY12&phm=Pixel&cc=US&grp=mc". em
            // and cc are left out when unknown, and ivc may be empty.
            List<String> data = new ArrayList<>();
            ProfileResponse profileResponse = ProfileBackend.getProfile();
            if (profileResponse != null && profileResponse.profile.u_mail != null) {
                data.add("em=" + profileResponse.profile.u_mail);
            }
            NoticeResponse noticeResponse = NoticeBackend.getCachedNotice();
            data.add("ivc=" + code);
            data.add("phm=" + Build.MODEL);
            String cc = Utils.getCountryCode2();
            if (cc != null) {
                data.add("cc=" + cc);
            }
            data.add("grp=" + "mc");
            adsTrackingIntent.putExtra("moolocker_data", TextUtils.join("&", data));
            adsTrackingIntent.putExtra("moolocker_cookie", Http.getCookie("http://www.app-backend.example"));
            adsTrackingIntent.putExtra("moolocker_app_hash", Utils.getEncryptedTimestamp());
            // With no cached notice the app key extra is simply left out.
            if (noticeResponse != null)
                adsTrackingIntent.putExtra("moolocker_app_key", noticeResponse.app_key);
            adsTrackingIntent.putExtra("moolocker_debug", Config.uploadHubEnabled);
            context.startService(adsTrackingIntent);
            adsTrackingIntent.removeExtra("moolocker_app_hash");
            sharedPreferencesUtil.putInt("enable_referral", 0);
        }
    }
}
