/*
 * Builds and sends ad and affiliate requests, then turns the JSON replies into Result values.
 * buildAdParams gathers device ids, the security status and a base64 list of launcher apps plus
 * apps with certain sync statuses. The fetch methods check connectivity, call the Http builder,
 * and parse with the shared Gson. The other static helpers report every installed package and
 * clear stored ads or a cached preference.
 */
package torvito.backend;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import torvito.backend.model.AdsResponse;
import torvito.backend.model.AffiliatesResponse;
import torvito.core.App;
import torvito.core.Config;
import torvito.core.Http;
import torvito.core.Result;
import torvito.database.AdTable;
import torvito.database.SyncTable;
import torvito.util.Utils;

import com.orm.query.Condition;
import com.orm.query.Select;
import com.google.gson.JsonSyntaxException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AdBackend {

  public static void clearAds() {
    AdTable.deleteAll(AdTable.class);
  }

  /**
   * Queries activities for a bare ACTION_MAIN intent. If the query throws a RuntimeException, the
   * set stays empty instead of failing the request. The set removes duplicate packages that have
   * several matching activities.
   */
  private static synchronized Set<String> getInstalledPackageNames() {
    Set<String> apps = new HashSet<>();

    //Find out list of installed app
    PackageManager pm = App.getInstance().getPackageManager();
    Intent intent = new Intent(Intent.ACTION_MAIN, null);
    List<ResolveInfo> packages = null;
    try {
      packages = pm.queryIntentActivities(intent, 0);
    } catch (RuntimeException e) {
    }
    if (packages != null) {
      for (ResolveInfo pkg : packages) {
        apps.add(pkg.activityInfo.applicationInfo.packageName);
      }
    }
    return apps;
  }

  public static String getInstalledAppsList() {
    //Find out list of installed app
    PackageManager pm = App.getInstance().getPackageManager();

    List<ApplicationInfo> installedAppsList = pm.getInstalledApplications(PackageManager.GET_META_DATA);
    Set<String> pkg_list = new HashSet<>();
    for (ApplicationInfo installedApp : installedAppsList) {
      pkg_list.add(installedApp.packageName);
    }
    // A Set's toString gives "[a, b]". Removing the brackets and spaces leaves "a,b", which is
    // then base64-encoded. An empty set encodes "".
    String pkgs = pkg_list.toString();
    pkgs = pkgs.replaceAll("\\[|\\]", "");
    pkgs = pkgs.replaceAll(" ", "");
    return Utils.base64Encode(pkgs);
  }

  public static void clearInstalledAppsCache(Context context) {
    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
    // Only removes the "installed_apps" key. Nothing in this class writes that key.
    sp.edit().remove("installed_apps").apply();
  }

  /**
   * Tags 1 to 4 map to "AdBackend.getAd", "getAllAd", "offers" and "affiliates". Any other tag
   * yields just "AdBackend.".
   */
  private static String getEndpointName(int tag) {
    String name = AdBackend.class.getSimpleName() + ".";
    switch (tag) {
      case 1:
        name += "getAd";
        break;
      case 2:
        name += "getAllAd";
        break;
      case 3:
        name += "offers";
        break;
      case 4:
        name += "affiliates";
        break;
    }
    return name;
  }

  /**
   * Reported apps are the launcher-visible packages, plus the app ids of SyncTable rows with
   * status 3 to 7. Outside debug builds, the app's own package is added too. The set merges
   * overlaps before the list is comma-joined and base64-encoded.
   */
  private String getAppKeywords() {
    Set<String> appList = getInstalledPackageNames();

    // apps with these sync statuses are reported as well
    List<SyncTable> pendingSyncs = Select.from(SyncTable.class)
        .whereOr(Condition.prop("status").eq(6), Condition.prop("status").eq(4),
            Condition.prop("status").eq(5), Condition.prop("status").eq(7),
            Condition.prop("status").eq(3))
        .list();
    if (pendingSyncs != null) {
      for (SyncTable st : pendingSyncs) {
        appList.add(st.getAppId());
      }
    }
    if (!Config.debug) {
      appList.add(Utils.getPackageName());
    }
    return Utils.base64Encode(TextUtils.join(",", appList));
  }

  private Map<String, String> buildAdParams(int offerType) {
    Map<String, String> map = new HashMap<>();
    map.put("v", "2");
    map.put("view", "json");
    map.put("app_type", Utils.getSecurityStatus());
    map.put("fkw", getAppKeywords());

    String udid = Utils.getAndroidId();
    String adid = Utils.getAdvertisingId();
    String appid = Utils.getPackageName();

    if (udid != null && !udid.isEmpty()) {
      map.put("udid", udid);
    }
    if (adid != null && !adid.isEmpty()) {
      map.put("adid", adid);
    }
    if (appid != null && !appid.isEmpty()) {
      map.put("app", appid);
    }

    // offerType 1 asks for a single ad ("ads"=1). Types 2 and 3 add "prv"=1 and ask for 24. Any
    // other type sends no "ads" key.
    if (offerType == 1) {
      map.put("ads", "1");
    } else if (offerType == 2 || offerType == 3) {
      map.put("prv", "1");
      map.put("ads", "24");
    }
    map.put("grp", "mc");
    if(ProfileBackend.shouldShowDoubleBonusDialog())
    {
    	map.put("dbc", "1");
    }
    return map;
  }

  public Result fetchAllAds() {
    if (!Utils.isNetworkConnected()) {
      return new Result(torvito.core.Error.OFFLINE);
    }
    Result result;
    // In sample mode the request goes to a fixed JSON file with no params, and it is still tagged
    // as the offers endpoint.
    if (Config.SAMPLE_ADS) {
      result = Http.create()
          .url("https://www.dropbox.com/s/pxvffvuk68mladx/moocash_sample_ads_json.json?dl=1")
          .tag(getEndpointName(3))
          .execute();
    } else {
      result = Http.create()
          .get()
          .url(Link.getAdUrl)
          .params(buildAdParams(3))
          .tag(getEndpointName(3))
          .execute();
    }
    if (result.isSuccess()) {
      String raw = (String) result.getData();
      AdsResponse response = null;
      try {
        response = App.getGson().fromJson(raw, AdsResponse.class);
      } catch (JsonSyntaxException e) {
      }
      if (response != null) {
        // success gives a Result with a null error and the parsed response. Failure with a
        // non-empty message gives CUSTOM carrying that message. Bad JSON or failure without a
        // message gives DATA. A failed HTTP call returns Http's own Result unchanged.
        if (response.success) {
          return new Result(null, response);
        } else if (response.message != null && !response.message.isEmpty()) {
          return new Result(torvito.core.Error.CUSTOM, response.message);
        }
      }
      return new Result(torvito.core.Error.DATA);
    }
    return result;
  }

  public Result fetchAffiliates() {
    String link = Link.affiliatesUrl;
    if (!Utils.isNetworkConnected()) {
      return new Result(torvito.core.Error.OFFLINE);
    }

    Result result = Http.create().url(link).tag(getEndpointName(4)).execute();
    if (result.isSuccess()) {
      String raw = (String) result.getData();
      AffiliatesResponse response = null;
      try {
        response = App.getGson().fromJson(raw, AffiliatesResponse.class);
      } catch (JsonSyntaxException e) {
      }
      if (response != null) {
        // Unlike the ad calls, any parsed object counts as success. No success flag is checked.
        return new Result(null, response);
      }
      return new Result(torvito.core.Error.DATA);
    }
    return result;
  }

  /**
   * Sends a POST without the offline check. Every HTTP failure becomes NETWORK, which drops Http's
   * own error.
   */
  public Result fetchAds()  {
    Result result = Http.create()
        .post()
        .url(Link.getAdUrl)
        .params(buildAdParams(2))
        .tag(getEndpointName(2))
        .execute();
    if (result.isSuccess()) {
      String raw = (String) result.getData();
      // A missing body, or the literal text "null" in any case, is reported as EMPTY rather than
      // DATA.
      if (raw == null || raw.equalsIgnoreCase("null")) {
        return new Result(torvito.core.Error.EMPTY);
      }
      AdsResponse response = null;
      try {
        response = App.getGson().fromJson(raw, AdsResponse.class);
      }catch(JsonSyntaxException e){
      }
      if (response != null && response.success) {
        return new Result(null, response);
      } else {
        return new Result(torvito.core.Error.DATA);
      }
    } else {
      return new Result(torvito.core.Error.NETWORK);
    }
  }
}
