package moo.locker.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import moo.locker.backend.LockscreenManager;
import moo.locker.backend.SearchBackend;
import moo.locker.common.AppExecutors;
import moo.locker.core.AppConfig;

/** Daily alarm: drops uninstalled sister apps from the lock screen rotation and refreshes the installed-app list. */
public class InstalledDeviceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        AppConfig.init(context);
        final PendingResult result = goAsync();
        AppExecutors.getInstance().backgroundExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Context appContext = context.getApplicationContext();
                    new LockscreenManager(appContext).deactivateStale(appContext);
                    new SearchBackend(appContext).refreshInstalledApps(false);
                } finally {
                    result.finish();
                }
            }
        });
    }
}
