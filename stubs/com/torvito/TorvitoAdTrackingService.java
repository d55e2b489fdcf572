// Stand-in for the Torvito ad-tracking (referral install) service, whose tracking server can't be had here: a started
// service that takes the extras moolocker_data, moolocker_cookie, moolocker_app_hash, moolocker_app_key, moolocker_debug,
// posts nothing, and answers the listener on the main thread: onTorvitoComplete with a reference id derived from the data
// (first 16 hex digits of SHA-1 of moolocker_data + app key), or onTorvitoError when moolocker_data is missing or empty.
package com.torvito;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.security.MessageDigest;

public class TorvitoAdTrackingService extends Service {
    private static volatile Listener serviceListener;

    public interface Listener {
        void onTorvitoComplete(String referenceId);

        void onTorvitoError(String errorMessage);
    }

    public static void setServiceListener(Listener listener) {
        serviceListener = listener;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        String data = intent != null ? intent.getStringExtra("moolocker_data") : null;
        String appKey = intent != null ? intent.getStringExtra("moolocker_app_key") : null;
        if (intent != null && intent.getBooleanExtra("moolocker_debug", false))
            Log.d("TorvitoAdTracking", "data=" + data + " app_key=" + appKey + " cookie=" + intent.getStringExtra("moolocker_cookie"));
        final String referenceId = data == null || data.isEmpty() ? null : referenceId(data + "|" + appKey);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Listener listener = serviceListener;
                if (listener != null) {
                    if (referenceId != null)
                        listener.onTorvitoComplete(referenceId);
                    else
                        listener.onTorvitoError("No tracking data");
                }
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    private static String referenceId(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 8; i++)
                sb.append(String.format("%02x", digest[i] & 0xff));
            return sb.toString();
        } catch (Exception e) {
            return Integer.toHexString(text.hashCode());
        }
    }
}
