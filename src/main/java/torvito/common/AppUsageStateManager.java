/*
 * Decides whether the app may read usage statistics and measures how long a given package has been
 * in the foreground. All instances and static methods share one SharedPreferencesUtil, created by
 * whichever call finds it null first. Its is_activity_found flag is cleared when the usage-access
 * settings screen cannot be opened, and that turns tracking off. Tracking also needs API 21 and
 * the fail_postback_gem flag in the cached notice. When it is off, the access check and
 * isAppUsedRecently both report true.
 */
package torvito.common;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import torvito.backend.NoticeBackend;
import torvito.backend.model.NoticeResponse;
import torvito.core.Analytics;
import torvito.core.Logger;
import torvito.util.SharedPreferencesUtil;
import torvito.util.Utils;

import java.util.List;

public class AppUsageStateManager {

    private final Context context;
    private UsageStatsManager usageStatsManager;
    /**
     * Static so that the static checks can use it before any instance exists. The first caller
     * that finds it null creates it from its own context.
     */
    private static SharedPreferencesUtil sharedPrefs;

    @SuppressLint({"WrongConstant"})
    public AppUsageStateManager(final Context context) {
        this.context = context;

        // Below API 21 no manager is fetched, so the field stays null and getForegroundTime
        // returns 0.
        if (Build.VERSION.SDK_INT >= 22) {
            usageStatsManager = (UsageStatsManager) context.getSystemService("usagestats");
        } else if (Build.VERSION.SDK_INT >= 21) {
            usageStatsManager =
                    (UsageStatsManager) context.getSystemService("usagestats");
        }
        if (sharedPrefs == null) {
            sharedPrefs = new SharedPreferencesUtil(this.context);
        }
    }

    /**
     * Returns true without asking the system when tracking is off. Otherwise it is true only when
     * the get_usage_stats app op is MODE_ALLOWED for this app's uid.
     */
    @TargetApi(21)
    public static boolean isUsageAccessGranted(final Context context) {
        if (sharedPrefs == null) {
            sharedPrefs = new SharedPreferencesUtil(context);
        }
        if (isUsageTrackingEnabled()) {
            final AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService("appops");
            if (appOpsManager.checkOpNoThrow("android:get_usage_stats",
                    android.os.Process.myUid(), context.getPackageName()) == AppOpsManager.MODE_ALLOWED) {
                return true;
            }
            return false;
        }
        return true;
    }


    private static boolean isUsageTrackingEnabled() {
        NoticeResponse notice = NoticeBackend.getCachedNotice();
        // is_activity_found defaults to true and becomes false only through
        // openUsageAccessSettings.
        return (Build.VERSION.SDK_INT >= 21) && notice != null && notice.fail_postback_gem.enable && sharedPrefs.getBoolean("is_activity_found", true);
    }

    /**
     * Same as isUsageTrackingEnabled but without the notice flag, so it does not depend on a
     * cached notice.
     */
    private static boolean isUsageStatsSupported() {
        return (Build.VERSION.SDK_INT >= 21) && sharedPrefs.getBoolean("is_activity_found", true);
    }

    /**
     * If the settings screen is missing or its launch is refused, the stored flag switches usage
     * tracking off for later checks.
     */
    public static void openUsageAccessSettings(final Context context) {
        try {
            final Intent intent = new Intent("android.settings.USAGE_ACCESS_SETTINGS");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (final ActivityNotFoundException e) {
            if (sharedPrefs == null) {
                sharedPrefs = new SharedPreferencesUtil(context);
            }
            sharedPrefs.putBoolean("is_activity_found", false);
        } catch (SecurityException e) {
            if (sharedPrefs == null) {
                sharedPrefs = new SharedPreferencesUtil(context);
            }
            sharedPrefs.putBoolean("is_activity_found", false);
            // Only the security failure is sent to analytics, labeled with the device model.
            Analytics.trackEvent("History", "App Usage", Build.MODEL);
        }
    }


    /**
     * Returns the first install time in epoch milliseconds, or 0 when the package is not
     * installed.
     */
    public long getFirstInstallTime(final Context context, final String packageName) {
        try {
            final PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_CONFIGURATIONS);
            return packageInfo.firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Returns 0 when the manager, context, support, access or install time is missing. Otherwise
     * it queries yearly buckets from install until now. Each match overwrites response, so with
     * several matching buckets the last one in the list wins.
     */
    @TargetApi(21)
    public long getForegroundTime(final String packageName) {
        long response = 0;
        if (usageStatsManager != null && context != null && isUsageStatsSupported()) {
            if (isUsageAccessGranted(context)) {
                long firstInstallTime = getFirstInstallTime(context, packageName);
                if (firstInstallTime > 0) {
                    List<UsageStats> aggregateStatsList = this.usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_YEARLY, firstInstallTime, System.currentTimeMillis());
                    for (final UsageStats stats : aggregateStatsList) {
                        if (stats.getPackageName().equals(packageName) && stats.getLastTimeUsed() > firstInstallTime) {
                            response = stats.getTotalTimeInForeground();
                        }
                    }
                }
            }

        }
        return response;
    }

    @TargetApi(21)
    public boolean isAppUsedRecently(final String packageName, final long startTime) {
        if (!isUsageTrackingEnabled())
            return true;

        if (context != null && usageStatsManager != null && isUsageAccessGranted(context)) {
            final List<UsageStats> usageStatsList = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_BEST, startTime * 1000L, System
                    .currentTimeMillis());
            for (final UsageStats usageStats : usageStatsList) {
                if (usageStats.getPackageName().equals(packageName) && usageStats
                        .getLastTimeUsed() > startTime * 1000L) {
                    Logger.debug(packageName + "\t" + toMinutes(usageStats.getTotalTimeInForeground()));
                    Logger.debug("startTime:" + startTime);
                    // Compares whole minutes, so 299,000 ms counts as 4 and fails a minimum of 5.
                    return toMinutes(usageStats.getTotalTimeInForeground()) >= NoticeBackend.getCachedNotice().fail_postback_gem.min_use_minute;
                }
            }
        }
        return false;
    }

    private int toMinutes(final long totalTimeInForeground) {
        // Whole minutes in all. For example 3,900,000 ms is 65 minutes and gives 65.
        return (int) (totalTimeInForeground / 60000);
    }

    /**
     * Checks whether any permission this app's manifest requests contains PACKAGE_USAGE_STATS. It
     * returns false when the package lookup fails.
     */
    private static boolean declaresUsageStatsPermission(final Context context) {
        try {
            final String[] requestedPermissions = context.getPackageManager().getPackageInfo(Utils
                    .getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            for (final String permission : requestedPermissions) {
                if (permission.contains("PACKAGE_USAGE_STATS")) {
                    return true;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * True when the manifest does not request that permission or the device is below API 21.
     */
    public static boolean needsUsageStatsPermission(final Context context) {
        return !declaresUsageStatsPermission(context) || Build.VERSION.SDK_INT < 21;
    }
}
