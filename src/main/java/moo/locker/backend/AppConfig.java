/*
 * Derives per-build flags and backend endpoint strings once, at class load, from the running app's
 * package name and the core alt-host switch. The single-app flags are combined into group flags,
 * and these flags then pick the notice URL's query and the page limit. Static fields initialize in
 * textual order, so every derived field below relies on the flags above it already being set.
 */
package moo.locker.backend;

import moo.locker.core.Logger;
import moo.locker.util.AppUtils;

public class AppConfig {
        /**
         * Copied from the core config once, when this class initializes; the final URL fields read
         * it only at that moment, while buildNoticeUrl reads it again on each call.
         */
        public static boolean useAltHost = moo.locker.core.AppConfig.useAltHost;
        public static final boolean isThorApp = AppUtils.getAppPackageName().equals("com.moo.cash.thor");
        public static final boolean isCashAresApp = AppUtils.getAppPackageName().equals("com.jazz.myapp");
        public static final boolean isLazyApp = AppUtils.getAppPackageName().equals("com.lazy.joy");
        public static final boolean isCronusApp = AppUtils.getAppPackageName().equals("com.moo.joy.cronus");
        public static final boolean isBucksApp = AppUtils.getAppPackageName().equals("com.moo.bucks");
        /**
         * True when the package name matches any one of the six listed names.
         */
        public static final boolean isHydraGroupApp = AppUtils.getAppPackageName().equals("com.moo.booster") ||
                AppUtils.getAppPackageName().equals("com.moo.fame") ||
                AppUtils.getAppPackageName().equals("com.moo.prepaid") ||
                AppUtils.getAppPackageName().equals("com.moo.btc") ||
                AppUtils.getAppPackageName().equals("com.moo.gamer") ||
                AppUtils.getAppPackageName().equals("com.moo.donation");
        public static final boolean isJoyApp = isCronusApp || isLazyApp;
        public static final boolean isCashApp = isThorApp || isCashAresApp;
        /**
         * Each endpoint ends in "?" or "&", so callers can append query parameters directly
         * without adding a separator.
         */
        public static final String adHostUrl = (useAltHost ? "http://www.test-host.example/ads/?" : "http://www.ad-host.example/?");
        public static final String rewardsHostUrl = (useAltHost ? "http://www.test-host.example/rewards/?" : "http://app.rewards-host.example/?");
        public static final String getAdUrl = (useAltHost ? "http://www.test-host.example/ads/?act=get_ad&" : "http://www.ad-host.example/get_ad/?");
        public static final String lockscreenSearchUrl = (useAltHost ? "http://www.test-host.example/rewards/lockscreen_search/?" : "http://app.rewards-host.example/lockscreen_search/?");
        public static final String profileUrl = (useAltHost ? "http://www.test-host.example/ads/?act=profile&" : "http://www.ad-host.example/profile/?");
        public static final String tasksUrl = (useAltHost ? "http://www.test-host.example/rewards/tasks/?" : "http://app.rewards-host.example/tasks/?");
        /**
         * Built during class initialization, after the flag fields; moved above them, it would see
         * every is*App flag still false and fall through to the plain "app=" form.
         */
        public static final String noticeUrl = buildNoticeUrl();

        public static String buildNoticeUrl() {
            String url = (useAltHost ? "http://www.test-host.example/rewards/notice/?" : "http://app.rewards-host.example/notice/?");
            Logger.i("USE_ALT_HOST:" + useAltHost);
            // The first matching flag wins and sends a fixed app id plus the real package as rpi.
            // An app matching no flag sends only its own package, for example
            // "app=<package>&ver=<version>".
            url += (isLazyApp ? "app=com.moo.joy.ares&rpi=" + AppUtils.getAppPackageName() :
                    isCashAresApp ? "app=com.moo.cash.ares&rpi=" + AppUtils.getAppPackageName() :
                    isThorApp ? "app=com.moolocker&rpi=" + AppUtils.getAppPackageName() :
                            isCronusApp ? "app=com.moo.joy&rpi=" + AppUtils.getAppPackageName() :
                            isHydraGroupApp ? "app=com.moo.cash.hydra&rpi=" + AppUtils.getAppPackageName() :
                            "app=" + AppUtils.getAppPackageName());
            url += "&ver=" + AppUtils.getAppVersionName();
            return url;
        }

        public static int getPageLimit() {
            // The cash flags are checked first, so an app that is both cash and joy gets 0.
            // Otherwise joy gives 250, bucks gives 500 and any other app gives 0.
            return isCashApp ?  0 : isJoyApp ?  250 : isBucksApp ? 500 : 0;
        }


}
