/*
 * Reacts to package install and removal broadcasts for packages tracked in SyncTable. It drops the
 * cached installed-app list and looks up the package by app_id. It then filters out packages with
 * no row, rows with status 6 or 7, upgrades, and installs not from the Play Store. For a package
 * that passes, the row's stored JSON is parsed back into an Ad and queued with InstalledBackend,
 * with code 2 for an add or 3 for a removal.
 */
package torvito.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import torvito.backend.AdBackend;
import torvito.backend.InstalledBackend;
import torvito.backend.model.Ad;
import torvito.core.Analytics;
import torvito.core.App;
import torvito.core.Logger;
import torvito.database.SyncTable;
import torvito.util.Utils;

import com.orm.query.Condition;
import com.orm.query.Select;

public class InstalledReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Logger.info("InstalledReceiver action=" + action);

        if (action == null) {
            Analytics.trackSecondaryEvent("Log", "installed_receiver", "action == null");
            return;
        }

        switch (action) {
            case Intent.ACTION_PACKAGE_ADDED:
            case Intent.ACTION_PACKAGE_REMOVED:
                // The cache is cleared for every add or remove before any early return, so
                // untracked packages refresh it too.
                AdBackend.clearInstalledAppsCache(context);

                Uri data = intent.getData();
                if (data == null) {
                    Analytics.trackSecondaryEvent("Log", "installed_receiver", "data == null");
                    return;
                }
                // For a package: URI, the scheme-specific part is the package name, so
                // package:com.example.app gives com.example.app.
                String appId = data.getEncodedSchemeSpecificPart();
                Logger.info("InstalledReceiver appId=" + appId);
                if (appId == null) {
                    Analytics.trackSecondaryEvent("Log", "installed_receiver", "appId == null");
                    return;
                }

                SyncTable row = Select.from(SyncTable.class).where(Condition.prop("app_id").eq(appId)).first();
                Logger.info("InstalledReceiver row.appId=" + (row != null ? row.getAppId() : "NULL")
                        + ", row.status=" + (row != null ? SyncTable.getStatusDescription(row.getStatus()) : "NULL") );

                if (row == null || row.getStatus() == 6 || row.getStatus() == 7) {
                    return;
                }

                // A removal with EXTRA_REPLACING true is the uninstall half of an update and is
                // ignored. A plain removal goes straight to queueing with code 3, whatever the
                // row's status is apart from 6 or 7.
                if (action.equals(Intent.ACTION_PACKAGE_REMOVED) && intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                    return;
                } else if( action.equals(Intent.ACTION_PACKAGE_ADDED)){
                    if(!Utils.isInstalledFromPlayStore(appId)){
                        Logger.debug("installed_receiver:not store version");
                        return;
                    }
                    Logger.debug("row.getStatus():"+row.getStatus());
                    // A fresh install counts only for a status 1 row, and a replacing add is
                    // skipped even then; for example, a status 1 row installed from the store
                    // without replacing is queued with code 2.
                    if (row.getStatus() != 1 || intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                        return;
                    }
                }

                int actionCode = action.equals(Intent.ACTION_PACKAGE_ADDED) ? 2 : 3;
                InstalledBackend.queueApp(context, App.getGson().fromJson(row.getJson(), Ad.class), actionCode);

                break;
        }
    }
}
