package moo.locker.common;

import moo.locker.backend.AppConfig;

/** Facebook page id per app flavor, used for the fb:// and facebook.com links. */
public class FacebookIds {
    public static String getPageId() {
        if (AppConfig.isJoyApp) return "YOUR_JOY_FACEBOOK_APP_ID_ALT";
        if (AppConfig.isBucksApp) return "YOUR_BUCKS_FACEBOOK_APP_ID_ALT";
        return "YOUR_FACEBOOK_APP_ID_ALT";
    }
}
