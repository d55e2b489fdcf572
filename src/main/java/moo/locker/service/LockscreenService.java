package moo.locker.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.telephony.TelephonyManager;

import common.R;

import moo.locker.backend.NoticeBackend;
import moo.locker.common.AppExecutors;
import moo.locker.core.AppConfig;
import moo.locker.receiver.LockscreenReceiver;
import moo.locker.util.AppUtils;

/**
 * Keeps the lock screen alive: holds the screen-off / phone-state receiver while it runs. When it starts it
 * refreshes the cached notice in the background.
 */
public class LockscreenService extends Service {
    private LockscreenReceiver receiver;

    @Override
    public void onCreate() {
        super.onCreate();
        AppConfig.init(this);
        receiver = new LockscreenReceiver();
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        registerReceiver(receiver, filter);
        AppExecutors.getInstance().backgroundExecutor().execute(new Runnable() {
            @Override
            public void run() {
                new NoticeBackend().fetchNotice();
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService (from the background on O+): it must go foreground.
        if (intent != null && intent.getBooleanExtra("service_is_background", false)
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            nm.createNotificationChannel(new NotificationChannel("lockscreen", AppUtils.getAppName(this), NotificationManager.IMPORTANCE_MIN));
            startForeground(1, new Notification.Builder(this, "lockscreen")
                    .setSmallIcon(R.mipmap.icon).setContentTitle(AppUtils.getAppName(this)).build());
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (receiver != null) unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
