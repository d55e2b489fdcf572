// Stand-in for the OneSignal push SDK, whose push service can't be had here: it keeps the app's tags, subscription
// setting and opened-handler in memory; pushes come in through NotificationExtenderService (intent extra "json_payload").
// Opened by a tap on a displayed push (declare it in the manifest, Theme.NoDisplay): hands the push to the app's
// NotificationOpenedHandler (ActionTaken with the button id, else Opened), or opens the launcher activity when none is set.
package com.onesignal;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class NotificationOpenedActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        int notificationId = intent.getIntExtra("androidNotificationId", 0);
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notificationId);
        OSNotificationOpenResult result = new OSNotificationOpenResult();
        result.notification = new OSNotification();
        result.notification.androidNotificationId = notificationId;
        result.notification.shown = true;
        result.notification.payload = OSNotificationPayload.fromJson(intent.getStringExtra("json_payload"));
        result.action = new OSNotificationAction();
        result.action.actionID = intent.getStringExtra("actionId");
        result.action.type = result.action.actionID != null ? OSNotificationAction.ActionType.ActionTaken : OSNotificationAction.ActionType.Opened;
        if (OneSignal.notificationOpenedHandler != null) {
            OneSignal.notificationOpenedHandler.notificationOpened(result);
        } else {
            Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
            if (launch != null)
                startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        finish();
    }
}
