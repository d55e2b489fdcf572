/*
 * Holds build flavor switches, per-flavor identifiers and secrets, and many mutable feature flags
 * in static fields. The flavor booleans compare one fixed name against each flavor's name. The id
 * getters check flavors in a fixed order and fall back to a default. The static final ids are
 * computed once, in declaration order, when the class loads. isUploadHubEnabled reads the stored
 * preference again on each call, so a later setUploadHubDomain changes its result but not the
 * cached finals.
 */
package torvito.core;

import moo.locker.util.AppResources;
import torvito.util.SharedPreferencesUtil;

public class Config {

    public static final String facebookIdOverride = null;
    public static final String facebookEmailOverride = null;
    public static final String unusedTokenZ = null;
    /**
     * Mutable switches that start false; they hold values only and carry no logic in this class.
     */
    public static boolean flagX = false;
    public static boolean flagY = false;
    public static boolean flagZ = false;
    public static boolean flagAa = false;
    public static boolean flagAb = false;
    public static boolean flagAc = false;
    public static boolean flagAd = false;
    public static boolean flagAe = false;
    public static boolean flagAf = false;
    public static boolean flagAg = false;
    public static boolean flagAh = false;
    public static boolean flagAi = false;
    public static boolean flagAj = false;
    public static boolean flagAk = false;
    public static boolean flagAl = false;
    public static boolean flagAm = false;
    public static boolean flagAn = false;
    public static boolean flagAo = false;
    public static boolean flagAp = false;
    public static boolean flagAq = false;
    public static boolean flagAr = false;
    public static boolean flagAs = false;
    public static boolean flagAt = false;
    public static boolean flagAu = false;
    public static boolean flagAv = false;
    public static String stringAw = null;
    public static String stringAx = null;
    public static String stringAy = null;
    public static String stringAz = null;

    /**
     * Mutable toggles that all start true.
     */
    public static boolean featureToggleC = true;
    public static boolean featureToggleD = true;
    public static boolean featureToggleE = true;
    public static boolean featureToggleF = true;
    public static boolean featureToggleG = true;
    public static boolean featureToggleH = true;
    public static boolean featureToggleI = true;
    public static boolean featureToggleJ = true;
    public static boolean featureToggleK = true;
    public static boolean featureToggleL = true;
    public static boolean featureToggleM = true;
    public static boolean featureToggleN = true;
    public static boolean featureToggleO = true;
    public static boolean featureToggleP = true;
    public static boolean featureToggleQ = true;
    public static boolean featureToggleR = true;
    public static boolean featureToggleS = true;
    public static boolean featureToggleT = true;
    public static boolean featureToggleU = true;
    public static boolean featureToggleV = true;
    public static boolean featureToggleW = true;

    /**
     * Switches that all start false except inviteRedirectEnabled.
     */
    public static boolean useStagingServer = false;
    public static boolean debug = false;
    public static boolean SAMPLE_ADS = false;
    public static boolean SAMPLE_GIGS = false;
    public static boolean DEBUG_GIGS = false;
    public static boolean DEBUG_DOUBLE_BONUS = false;
    public static boolean ENABLE_DOUBLE_BONUS = false;
    public static boolean HIDE_GEM_DIALOG = false;
    public static boolean OFFERS_IN_APP = false;
    public static boolean WEBVIEW_DEBUG = false;
    public static boolean useSampleHistory = false;
    public static boolean debugHistory = false;
    public static boolean debugLuckyDraw = false;
    public static boolean useGoogleRua = false;
    public static boolean skipJsSignatureValidation = false;
    public static boolean autoRedirectTest = false;
    public static boolean inviteRedirectEnabled = true;
    public static boolean phoneEnabled = false;
    public static String androidIdOverride = null;

    public static String dbm = null;
    public static String companyDbmKey = null;
    public static String getmoocashDbmKey = null;
    public static String uploadhubDbmKey = null;
    /**
     * These have no initializers, so Java starts every one of them at false.
     */
    public static boolean isCompanyEnabled, isFacebookEnabled, isVideoEnabled, isUpdate, isMigrate, isForceMigrate,
            isForce, isInStore, isRetention, isCashback, isSample, isDailyClaim, isWebviewClick, isLockscreenPriority,
            isFacebookNoCoin, isTrialpayEnabled, isPeanutlabEnabled, isEnableCashback, isStaff, isEnableGig,
            isEnableInvite, isMopubEnabled, isFyberEnabled, isAdcolonyEnabled, isShutdown, isEnableSearchRedirect,
            isRedeem, isPolice, isNoticeControl, isAutoDownload, isDoubleCoin, isEnableAdscendmedia, isGigsTask,
            isMoocode, isAppUsage, isQuest, isEnableYoutubeView, isIntercom, isEnableGambling, isEnableGooglePay,
            isEnableAutoRedirectPage, isProfileControl;

    /**
     * The compared name is "moobooster", so this is true through its third clause.
     * isExtendedFlavor and isThorOrMainFlavor are then true as well, and isBoosterApp is the only
     * single-app flag that is true.
     */
    public static final boolean isMainFlavor = "moobooster".equals("moofame") || "moobooster".equals("mooprepaid")
            || "moobooster".equals("moobooster") || "moobooster".equals("moobtc")
            || "moobooster".equals("moogamer") || "moobooster".equals("moodonate");
    public static final boolean isExtendedFlavor = "moobooster".equals("thor") || "moobooster".equals("moojoy")
            || "moobooster".equals("moobucks") || "moobooster".equals("mooluck") || isMainFlavor;
    public static final boolean isJoyFlavor = "moobooster".equals("moojoy") || "moobooster".equals("lazyjoy");
    public static final boolean isJazzFlavor = "moobooster".equals("jazzmyapp") || "moobooster".equals("lazyjoy");
    public static final boolean isThorFlavor = "moobooster".equals("thor") || "moobooster".equals("jazzmyapp");
    public static final boolean isBucksFlavor = "moobooster".equals("moobucks");
    public static final boolean isLuckFlavor = "moobooster".equals("mooluck");
    public static final boolean isJazzApp = "moobooster".equals("jazzmyapp");
    public static final boolean isLazyJoyApp = "moobooster".equals("lazyjoy");
    public static final boolean isFameApp = "moobooster".equals("moofame");
    public static final boolean isPrepaidApp = "moobooster".equals("mooprepaid");
    public static final boolean isBtcApp = "moobooster".equals("moobtc");
    public static final boolean isGamerApp = "moobooster".equals("moogamer");
    public static final boolean isDonateApp = "moobooster".equals("moodonate");
    public static final boolean isBoosterApp = "moobooster".equals("moobooster");
    public static final boolean isThorOrMainFlavor = isThorFlavor || isMainFlavor;

    /**
     * These run top to bottom when the class loads. analyticsTrackingId calls isUploadHubEnabled,
     * which reads the preference directly, while appSecret is declared after uploadHubEnabled and
     * reads that field. Both see the stored flag only if App's instance already exists when Config
     * loads; otherwise both take their non-upload-hub branch.
     */
    public static final String analyticsTrackingId = getAnalyticsId();
    public static final String appIdNumber = getRequestId();
    public static final String apiSecret = getApiSecret();
    public static final String apiKey = getApiKey();
    public static final int adUnitId = getAdUnitId();
    public static final String sdkKey = getSdkKey();
    public static final String partnerId = getPartnerId();
    /**
     * Not final, but nothing in this class changes it after load; setUploadHubDomain writes only
     * the preference.
     */
    public static boolean uploadHubEnabled = readUploadHubFlag();
    public static final String appSecret = getAppSecret();

    public static String getDebugAnalyticsId() {
        return isJazzFlavor ? "YOUR_JAZZ_DEBUG_GA_TRACKING_ID" : "YOUR_DEBUG_GA_TRACKING_ID";
    }

    /**
     * Returns the first flavor that matches, in this order. With the booster name none of them is
     * true, so the result comes from the facebook_app_id string resource, which needs AppResources
     * to be initialized first.
     */
    public static String getFacebookAppId() {
        if (isPrepaidApp) return "YOUR_PREPAID_FACEBOOK_APP_ID";
        if (isFameApp) return "YOUR_FAME_FACEBOOK_APP_ID";
        if (isBtcApp) return "YOUR_BTC_FACEBOOK_APP_ID";
        if (isDonateApp) return "YOUR_DONATE_FACEBOOK_APP_ID";
        if (isBucksFlavor) return "YOUR_BUCKS_FACEBOOK_APP_ID";
        if (isJoyFlavor) return "YOUR_JOY_FACEBOOK_APP_ID";
        if (isLuckFlavor) return "YOUR_LUCK_FACEBOOK_APP_ID";
        return AppResources.getString(com.moolocker.R.string.facebook_app_id); //app's official appId
    }

    /**
     * This getter and the API secret, API key, SDK key and partner id getters all check joy, then
     * bucks, then luck, and otherwise return the default; the booster build gets the default.
     */
    private static String getRequestId() {
        if (isJoyFlavor) return "YOUR_JOY_REQUEST_ID";
        if (isBucksFlavor) return "YOUR_BUCKS_REQUEST_ID";
        if (isLuckFlavor) return "YOUR_LUCK_REQUEST_ID";
        return "YOUR_REQUEST_ID";
    }

    private static String getApiSecret() {
        if (isJoyFlavor) return "YOUR_JOY_API_SECRET";
        if (isBucksFlavor) return "YOUR_BUCKS_API_SECRET";
        if (isLuckFlavor) return "YOUR_LUCK_API_SECRET";
        return "YOUR_API_SECRET";
    }
    /**
     * The upload-hub check comes first, so when the flag was true at class load it wins over every
     * flavor.
     */
    private static String getAppSecret() {
        if (uploadHubEnabled) return "YOUR_UPLOADHUB_APP_SECRET";
        if (isJoyFlavor) return "YOUR_JOY_APP_SECRET";
        if (isBucksFlavor) return "YOUR_BUCKS_APP_SECRET";
        if (isLuckFlavor) return "YOUR_LUCK_APP_SECRET";
        return "YOUR_APP_SECRET";
    }

    /**
     * Returns false without touching preferences while App has no instance, for example if Config
     * loads before App.onCreate assigns it; a missing key also reads as false.
     */
    private static boolean readUploadHubFlag() {
        if (App.getInstance() != null) {
            return new SharedPreferencesUtil(App.getInstance()).getBoolean("domain_is_uploadhub", false);
        }

        return false;
    }

    /**
     * Upload hub is checked on every call, so this can differ from the cached analyticsTrackingId
     * after the flag changes. In the booster build, thor is false and main is true, so the main id
     * is returned.
     */
    public static String getAnalyticsId() {
        if (isUploadHubEnabled()) return "YOUR_UPLOADHUB_GA_TRACKING_ID";
        if (isThorFlavor) return "YOUR_THOR_GA_TRACKING_ID";
        if (isMainFlavor) return "YOUR_MAIN_GA_TRACKING_ID";
        if (isJoyFlavor) return "YOUR_JOY_GA_TRACKING_ID";
        if (isBucksFlavor) return "YOUR_BUCKS_GA_TRACKING_ID";
        if (isLuckFlavor) return "YOUR_LUCK_GA_TRACKING_ID";
        return "YOUR_JOY_GA_TRACKING_ID";
    }

    private static String getApiKey() {
        if (isJoyFlavor) return "YOUR_JOY_API_KEY";
        if (isBucksFlavor) return "YOUR_BUCKS_API_KEY";
        if (isLuckFlavor) return "YOUR_LUCK_API_KEY";
        return "YOUR_API_KEY";
    }

    private static int getAdUnitId() {
        if (isJoyFlavor) return 0;
        if (isBucksFlavor) return 0;
        if (isLuckFlavor) return 0;
        return 0;
    }

    private static String getSdkKey() {
        if (isJoyFlavor) return "YOUR_JOY_SDK_KEY";
        if (isBucksFlavor) return "YOUR_BUCKS_SDK_KEY";
        if (isLuckFlavor) return "YOUR_LUCK_SDK_KEY";
        return "YOUR_SDK_KEY";
    }

    private static String getPartnerId() {
        if (isJoyFlavor) return "YOUR_JOY_PARTNER_ID";
        if (isBucksFlavor) return "YOUR_BUCKS_PARTNER_ID";
        if (isLuckFlavor) return "YOUR_LUCK_PARTNER_ID";
        return "YOUR_PARTNER_ID";
    }

    /**
     * Joy is checked before thor; a build that is neither, such as this booster one, gets
     * "moobooster".
     */
    public static String getFlavorName() {
        if (isJoyFlavor) return "moojoy";
        if (isThorFlavor) return "moocash";
        return "moobooster";
    }

    public static String getFacebookAppIdAlt() {
        if (isJoyFlavor) return "YOUR_JOY_FACEBOOK_APP_ID_ALT";
        if (isBucksFlavor) return "YOUR_BUCKS_FACEBOOK_APP_ID_ALT";
        if (isLuckFlavor) return "YOUR_LUCK_FACEBOOK_APP_ID_ALT";
        return "YOUR_FACEBOOK_APP_ID_ALT";
    }

    /**
     * Reads the preference again on each call instead of returning uploadHubEnabled.
     */
    public static boolean isUploadHubEnabled() {
        return readUploadHubFlag();
    }

    /**
     * Stores the flag under the same key that readUploadHubFlag reads; App's instance must exist.
     */
    public static void setUploadHubDomain(boolean value) {
        new SharedPreferencesUtil(App.getInstance()).putBoolean("domain_is_uploadhub", value);
    }

}
