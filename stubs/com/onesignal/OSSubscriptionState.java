// Stand-in for the OneSignal push SDK, whose push service can't be had here: it keeps the app's tags, subscription
// setting and opened-handler in memory; pushes come in through NotificationExtenderService (intent extra "json_payload").
// getUserSubscriptionSetting: the last setSubscription value; getSubscribed: that setting, a player id and notifications enabled.
package com.onesignal;

public class OSSubscriptionState {
    private final boolean userSubscriptionSetting;
    private final String userId;
    private final boolean subscribed;

    OSSubscriptionState(boolean userSubscriptionSetting, String userId, boolean notificationsEnabled) {
        this.userSubscriptionSetting = userSubscriptionSetting;
        this.userId = userId;
        this.subscribed = userSubscriptionSetting && userId != null && notificationsEnabled;
    }

    public boolean getSubscribed() {
        return subscribed;
    }

    public boolean getUserSubscriptionSetting() {
        return userSubscriptionSetting;
    }

    public String getUserId() {
        return userId;
    }
}
