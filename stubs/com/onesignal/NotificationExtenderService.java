// Stand-in for the OneSignal push SDK, whose push service can't be had here: it keeps the app's tags, subscription
// setting and opened-handler in memory; pushes come in through NotificationExtenderService (intent extra "json_payload").
// A real IntentService: each start intent carries a push as JSON in the extra "json_payload" (see OSNotificationPayload);
// onNotificationProcessing runs on the worker thread, and displayNotification posts it through NotificationManager,
// applying the extender; a push the app neither displays nor claims (returns false) is displayed as is.
package com.onesignal;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.util.Random;

public abstract class NotificationExtenderService extends IntentService {
    static final String CHANNEL_ID = "fcm_fallback_notification_channel";
    private OSNotificationReceivedResult currentResult;
    private int currentNotificationId;
    private boolean displayed;

    public static class OverrideSettings {
        public NotificationCompat.Extender extender;
    }

    public NotificationExtenderService() {
        super("NotificationExtenderService");
    }

    protected abstract boolean onNotificationProcessing(OSNotificationReceivedResult notification);

    @Override
    protected void onHandleIntent(Intent intent) {
        String json = intent != null ? intent.getStringExtra("json_payload") : null;
        if (json == null)
            return;
        OSNotificationReceivedResult result = new OSNotificationReceivedResult();
        result.payload = OSNotificationPayload.fromJson(json);
        currentResult = result;
        currentNotificationId = new Random().nextInt(Integer.MAX_VALUE);
        displayed = false;
        boolean handled = onNotificationProcessing(result);
        if (!handled && !displayed)
            displayNotification(null);
        currentResult = null;
    }

    protected final void displayNotification(OverrideSettings overrideSettings) {
        if (currentResult == null || displayed)
            return;
        displayed = true;
        OSNotificationPayload payload = currentResult.payload;
        int notificationId = currentNotificationId;
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26)
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Miscellaneous", NotificationManager.IMPORTANCE_DEFAULT));
        int icon = getApplicationInfo().icon != 0 ? getApplicationInfo().icon : android.R.drawable.ic_popup_reminder;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(icon)
                .setContentTitle(payload.title != null ? payload.title : getApplicationInfo().loadLabel(getPackageManager()))
                .setContentText(payload.body)
                .setAutoCancel(true)
                .setContentIntent(openIntent(payload, notificationId, null, 0));
        if (payload.actionButtons != null) {
            int i = 1;
            for (OSNotificationPayload.ActionButton button : payload.actionButtons)
                builder.addAction(0, button.text, openIntent(payload, notificationId, button.id, i++));
        }
        if (overrideSettings != null && overrideSettings.extender != null)
            builder.extend(overrideSettings.extender);
        manager.notify(notificationId, builder.build());
    }

    private PendingIntent openIntent(OSNotificationPayload payload, int notificationId, String actionId, int index) {
        Intent intent = new Intent(this, NotificationOpenedActivity.class)
                .putExtra("json_payload", payload.rawPayload)
                .putExtra("androidNotificationId", notificationId)
                .putExtra("actionId", actionId)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(this, notificationId * 7 + index, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
