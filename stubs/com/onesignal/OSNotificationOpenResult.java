// Stand-in for the OneSignal push SDK, whose push service can't be had here: it keeps the app's tags, subscription
// setting and opened-handler in memory; pushes come in through NotificationExtenderService (intent extra "json_payload").
package com.onesignal;

public class OSNotificationOpenResult {
    public OSNotification notification;
    public OSNotificationAction action;
}
