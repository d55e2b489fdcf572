package moo.locker.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import moo.locker.activity.LockScreenActivity;
import moo.locker.backend.LockscreenManager;
import moo.locker.core.AppConfig;
import moo.locker.core.Logger;
import moo.locker.util.AppUtils;
import moo.locker.util.LockscreenOverlay;
import moo.locker.util.PrefsStore;

/**
 * Registered by LockscreenService: screen off opens LockScreenActivity when this app is the one that
 * shows the lock screen now; an incoming call sends "phone.ringing", which closes it. In the
 * manifest (boot completed) it restarts the service.
 */
public class LockscreenReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AppConfig.init(context);
        String action = intent.getAction();
        if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            if (!LockScreenActivity.isShowing && new LockscreenManager(context).markLockscreenOpened(context)) {
                Logger.debug("LockscreenReceiver:open");
                context.startActivity(new Intent(context, LockScreenActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS));
            }
        } else if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {
            if (TelephonyManager.EXTRA_STATE_RINGING.equals(intent.getStringExtra(TelephonyManager.EXTRA_STATE)))
                context.sendBroadcast(new Intent("phone.ringing").setPackage(AppUtils.getPackageName(context)));
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            refresh(context);
        }
    }

    /** Starts the lockscreen service from an activity, if the lock screen is switched on. */
    public static void start(Context context) {
        if (new PrefsStore(context).getBoolean("is_lockscren_running", false))
            LockscreenOverlay.startService(context.getApplicationContext(), false);
    }

    /** Same from the background (alarm, boot, item change): foreground service on O+. */
    public static void refresh(Context context) {
        if (new PrefsStore(context).getBoolean("is_lockscren_running", false))
            LockscreenOverlay.startService(context.getApplicationContext(), true);
    }
}
