/*
 * Fetches ad lists and lockscreen gig lists from backend endpoints and turns each reply into an
 * ApiResult that carries either a parsed response model or an ErrorCode. Both public calls check
 * connectivity first, send a form built by buildParams, then parse the returned JSON text with the
 * shared Gson instance. The ad request carries device identifiers and an encoded list of packages
 * found through ACTION_MAIN. The gig request carries skip lists read from PrefsStore and a flag
 * derived from the usage-stats permission check.
 */
package moo.locker.backend;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import moo.locker.backend.model.AdsResponse;
import moo.locker.backend.model.LockscreenGigsResponse;
import moo.locker.core.ApiClient;
import moo.locker.core.ApiResult;
import moo.locker.core.ErrorCode;
import moo.locker.util.AppUtils;
import moo.locker.util.PrefsStore;

public class AdBackend {


    private final Context context;
    /**
     * Read only when building gig parameters, for the debug flag and the two skip-id sets.
     */
    private final PrefsStore preferences;

    public AdBackend(Context context) {
        this.context = context;
        this.preferences = new PrefsStore(context);
    }


    /**
     * Collects the package name of every activity that answers a bare ACTION_MAIN intent with no
     * category filter, so the set holds one entry per package even when a package has several such
     * activities. The names are comma-joined in HashSet order, which is unspecified, and then
     * passed through AppUtils.base64Encode.
     */
    private synchronized static String getLauncherPackages() {
        Set<String> pkgSet = new HashSet<>();
        Set<String> notPreinstalled = new HashSet<>();

        String Pkgname;

        // Uses the application-wide context from the core AppConfig rather than an instance
        // context, which lets this static method run without an AdBackend.
        PackageManager pm = moo.locker.core.AppConfig.getContext().getPackageManager();
        Intent i = new Intent(Intent.ACTION_MAIN, null);

        List<ResolveInfo> list = null;

        // A RuntimeException from the package query is swallowed and the list stays null, so the
        // joined text is empty and the request still goes out.
        try {
            list = pm.queryIntentActivities(i, 0);

        } catch (RuntimeException e) {
        }
        if (list != null) {
            for (ResolveInfo ri : list) {
                Pkgname = ri.activityInfo.applicationInfo.packageName;
                pkgSet.add(Pkgname);
            }
        }

        return AppUtils.base64Encode(TextUtils.join(",", pkgSet));
    }

    /**
     * Builds the request tag from a mode number: 1 gives AdBackend.getAd, 2 gives
     * AdBackend.getAllAd, 3 gives AdBackend.offers, and any other value leaves just the AdBackend.
     * prefix.
     */
    private static String getAdTag(int mode) {
        String tag = "AdBackend.";
        if (mode == 1)
            tag += "getAd";
        else if (mode == 2)
            tag += "getAllAd";
        else if (mode == 3)
            tag += "offers";

        return tag;
    }

    /**
     * Returns OFFLINE before any request when there is no connection, NETWORK when the call fails,
     * and EMPTY when the body is the literal text null in any letter case. Otherwise it returns a
     * result whose data is the AdsResponse.
     */
    public ApiResult getAds() {
        if (!AppUtils.isNetworkConnected())
            return new ApiResult(ErrorCode.OFFLINE);

        String apiUrl = AppConfig.getAdUrl;
        ApiResult res = ApiClient.getInstance().newRequest()
                .url(apiUrl)
                .params(buildParams("task_get_az_ads", 1))
                .tag(getAdTag(1))
                .execute();

        if (res.isSuccess()) {
            // request succeed
            String respJson = (String) res.getData();

            if (respJson.equalsIgnoreCase("null"))
                return new ApiResult(ErrorCode.EMPTY);

            AdsResponse resp = null;
            try {
                resp = moo.locker.core.AppConfig.getGson().fromJson(respJson, AdsResponse.class);
            } catch (com.google.gson.JsonSyntaxException e) {
                resp = null;
            }
            // A JSON syntax error and a well-formed reply with success false are both reported as
            // DATA, so callers cannot tell them apart.
            if (resp == null || !resp.success) {
                return new ApiResult(ErrorCode.DATA); // data broken
            }
            return new ApiResult(null, resp);
        } else {
            // request failed
            return new ApiResult(ErrorCode.NETWORK);
        }
    }

    /**
     * Unlike getAds, the tag is the API name itself and the parsed response is not checked for a
     * success flag, so any non-null LockscreenGigsResponse counts as a result. A null body after a
     * successful call is reported as NETWORK rather than DATA.
     */
    public ApiResult getLockscreenGigs() {
        if (!AppUtils.isNetworkConnected())
            return new ApiResult(ErrorCode.OFFLINE);
        ApiResult res = ApiClient.getInstance()
                .url(AppConfig.tasksUrl)
                .tag("task_get_lockscreen_gigs")
                .params(buildParams("task_get_lockscreen_gigs", 0))
                .execute();
        if (res.isSuccess()) {
            // request succeed
            String respJson = (String) res.getData();

            if (respJson == null)
                return new ApiResult(ErrorCode.NETWORK);
            LockscreenGigsResponse resp = null;
            try {
                resp = moo.locker.core.AppConfig.getGson().fromJson(respJson, LockscreenGigsResponse.class);
            } catch (com.google.gson.JsonSyntaxException e) {
                resp = null;
            }
            if (resp == null)
                return new ApiResult(ErrorCode.DATA); // data broken
            return new ApiResult(null, resp);
        } else {
            // request failed
            return new ApiResult(ErrorCode.NETWORK);
        }
    }


    /**
     * Every request gets view=json, and the api name chooses between the gig form and the ad form.
     * adType matters only in the ad form: 1 adds ads=1, 2 or 3 add prv=1 and ads=24, and anything
     * else adds neither. getAds passes 1 and getLockscreenGigs passes 0.
     */
    private Map<String, String> buildParams(String api, int adType) {
        Map<String, String> map = new HashMap<>();
        map.put("view", "json");
        if (api.equals("task_get_lockscreen_gigs")) {
            // app_use is 0 when usage-stats access is still needed and 1 otherwise; for example, a
            // Lollipop-or-later build that declares the permission sends 1.
            map.put("app_use", String.valueOf(needsUsageStatsAccess(context) ? 0 : 1));
            if(preferences.getBoolean("test_auto_redirect_page", false)) map.put("dbg", "1");
            map.put("op", "lockscreen_gig");
            // Empty default sets mean a missing preference simply leaves out skip_gid and skip_cid
            // rather than sending an empty value.
            Set<String> featured = preferences.getStringSet("skip_gig_featured", new HashSet<String>());
            if(featured.size() > 0){
                map.put("skip_gid", TextUtils.join(",", featured));
            }
            Set<String> tasks = preferences.getStringSet("skip_gig_task", new HashSet<String>());
            if(tasks.size() > 0) {
                map.put("skip_cid", TextUtils.join(",", tasks));
            }
        } else {
            map.put("v", "2");
            map.put("app_type", AppUtils.getNetworkStatus());
            // fkw carries the encoded package list from getLauncherPackages, which is recomputed
            // on every ad request.
            map.put("fkw", getLauncherPackages());
            String udid = AppUtils.getAndroidId();
            String adid = AppUtils.getAdvertisingId();
            String app = AppUtils.getPackageName(moo.locker.core.AppConfig.getContext());

            // user data
            if (udid != null && !udid.isEmpty())
                map.put("udid", udid);
            if (adid != null && !adid.isEmpty())
                map.put("adid", adid);
            if (app != null && !app.isEmpty())
                map.put("app", app);

            if (adType == 1) {
                map.put("ads", "1");
            } else if (adType == 2 || adType == 3){
                map.put("prv", "1");
                map.put("ads", "24");
            }

                // grp=mc is added to every ad-form request, whatever the adType.
                map.put("grp", "mc");
        }
        return map;
    }


    /**
     * Reads the permissions this app requests in its manifest and returns true when any name
     * contains PACKAGE_USAGE_STATS. This reflects the declaration, not whether the user has
     * granted access. A NameNotFoundException is printed and treated as false.
     */
    private static boolean hasUsageStatsPermission(Context context) {
        PackageManager packageManager = context.getPackageManager();
        try {
            final String packageName = AppUtils.getAppPackageName();
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);

            String[] permissions = packageInfo.requestedPermissions;
            for (String permission : permissions) {
                if (permission.contains("PACKAGE_USAGE_STATS"))
                    return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }


    public static boolean needsUsageStatsAccess(Context context) {
        // true when the app does not declare PACKAGE_USAGE_STATS or the device is older than Lollipop
        return !hasUsageStatsPermission(context) ||
                Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
    }
}
