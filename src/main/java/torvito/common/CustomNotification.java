/*
 * Posts one high-priority, vibrating notification with a big-text body, which opens launchIntent
 * when tapped and then dismisses itself. On Android O and later it first registers a channel whose
 * id, name and description are built from the app label.
 */
package torvito.common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import moo.locker.util.AppResources;
import torvito.util.Utils;

import com.moolocker.R;

public class CustomNotification {

    /**
     * launchIntent is changed in place: its flags are replaced, so any flags the caller set are
     * lost.
     */
    public static void showNotification(Context context, String notificationChannelId, String titleString, String contentMessageString, Intent launchIntent) {
        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.icon);
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelTitle = Utils.getAppLabel() + "_channel";
            // The same id is registered on every call, so there is only one channel. Android keeps
            // the importance and vibration of a channel that already exists.
            String channelId = Utils.getAppLabel() + "_channel_sync";
            String channelDescription = Utils.getAppLabel() + "_syncing_channel";
            int importance = NotificationManager.IMPORTANCE_HIGH;

            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelTitle, importance);
            notificationChannel.setDescription(channelDescription);
            notificationChannel.enableVibration(true);
            // The values are alternating wait and vibrate durations in milliseconds, starting with
            // a 100 ms wait.
            notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            notificationManager.createNotificationChannel(notificationChannel);
            // On Android O and later the notification is posted to the app's own channel
            notificationChannelId = channelId;
        }

        Notification notification =
                new NotificationCompat.Builder(context, notificationChannelId)
                        .setSmallIcon(R.drawable.ic_stat_onesignal_default)
                        .setLargeIcon(largeIcon)
                        .setContentTitle(titleString)
                        .setContentText(contentMessageString)
                        .setColor(AppResources.getColor(R.color.notification_accent_color))
                        .setStyle(
                                new NotificationCompat.BigTextStyle().bigText(contentMessageString))
                        .setPriority(4).setDefaults(NotificationCompat.DEFAULT_VIBRATE)
                        .setWhen(System.currentTimeMillis())
                        .build();
        // CLEAR_TOP with SINGLE_TOP reuses a running instance of the target activity and delivers
        // the intent to its onNewIntent.
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // Each call gets a new id from the current time. Two calls with the same timestamp replace
        // each other. The id is also the request code, so each notification keeps its own one-shot
        // pending intent with its own extras.
        int notificationId = Utils.currentUnixTime();
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, launchIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        notification.contentIntent = pendingIntent;
        // Auto-cancel removes the notification once it is tapped.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notificationManager.notify(notificationId, notification);
    }
}
