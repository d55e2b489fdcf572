/*
 * Keeps the user profile as JSON in one ProfileTable row with id 1, mirrored in the static
 * cachedProfile and a static 0/1 existence flag shared by all instances. saveProfile and
 * clearProfile write that row and then call refreshProfileExists so the flag follows the table,
 * while getProfile re-reads the row on each call. Instance methods do the network work: each
 * checks connectivity, builds a form map with buildParams and a tag with buildTag from an Action
 * value, runs a blocking Http request and parses the body with the shared Gson. fetchHistory also
 * pushes ad states into InstalledBackend and SyncTable.
 */
package torvito.backend;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.text.TextUtils;

import torvito.backend.model.Ad;
import torvito.backend.model.AffiliateResponse;
import torvito.backend.model.HistoryResponse;
import torvito.backend.model.ProfileResponse;
import torvito.backend.model.Response;
import torvito.common.Facebook;
import torvito.core.App;
import torvito.core.Config;
import torvito.core.Error;
import torvito.core.Http;
import torvito.core.Result;
import torvito.database.ProfileTable;
import torvito.database.SyncTable;
import torvito.util.SharedPreferencesUtil;
import torvito.util.Utils;

import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProfileBackend {
    /**
     * Read only by buildParams, for SharedPreferences, and by fetchHistory, for
     * InstalledBackend.queueApp.
     */
    private final Context context;
    /**
     * 1 when row 1 was found at the last refresh, else 0. setProfileExists can change it without
     * touching the table.
     */
    private static int profileExists;
    /**
     * Last profile read or fetched. getProfile returns it when the row is missing, and
     * fetchProfile replaces it on a response with success set.
     */
    private static ProfileResponse cachedProfile;

    public ProfileBackend(Context context) {
        this.context = context;
    }

    /**
     * A SQLiteException counts as no profile instead of propagating to the caller.
     */
    public static void refreshProfileExists() {
        try {
            ProfileTable profile = ProfileTable.findById(ProfileTable.class, 1L);
            profileExists = profile == null ? 0 : 1;
        } catch (SQLiteException ex) {
            profileExists = 0;
        }
    }

    /**
     * When the row is absent, the last cachedProfile is returned unchanged; clearProfile resets it
     * to null. When the row exists but yields no ProfileResponse, the cache becomes null.
     */
    public static ProfileResponse getProfile() {
        // Queries row 1 on every call rather than serving cachedProfile directly.
        ProfileTable profile = ProfileTable.findById(ProfileTable.class, 1L);
        if (profile != null) {
            ProfileResponse profileResponse = null;
            try {
                profileResponse = App.getGson().fromJson(profile.getJson(), ProfileResponse.class);
            } catch (JsonSyntaxException ignored) {

            }
            cachedProfile = asProfile(profileResponse);
        }
        return cachedProfile;
    }

    public static boolean isProfileExists() {
        return profileExists == 1;
    }


    public static void setProfileExists(boolean exists) {
        profileExists = exists ? 1 : 0;
    }

    public static void clearProfile() {
        ProfileTable.deleteAll(ProfileTable.class);
        cachedProfile = null;
        ProfileBackend.refreshProfileExists();
    }

    /**
     * Upserts the single row: id 1 is created if absent, then uid and the raw JSON overwrite what
     * was there. The existence flag is refreshed only after the save.
     */
    public static void saveProfile(String data, int uid) {
        ProfileTable profile = ProfileTable.findById(ProfileTable.class, 1L);
        if (profile == null) {
            profile = new ProfileTable();
            profile.setId(1L);
        }
        profile.setUid(uid);
        profile.setJson(data);
        profile.save();
        ProfileBackend.refreshProfileExists();
    }

    /**
     * Patches the email into the parsed profile and stores Gson's re-serialisation, so the row no
     * longer holds the original server body and loses fields ProfileResponse does not declare.
     * Nothing happens when the row is absent.
     */
    public static void updateEmail(String email) {
        ProfileTable profile = ProfileTable.findById(ProfileTable.class, 1L);
        if (profile != null) {
            ProfileResponse currentProfile = ProfileBackend.getProfile();
            currentProfile.profile.u_mail = email;
            profile.setJson(App.getGson().toJson(currentProfile));
            profile.save();
        }
    }

    /**
     * Same pattern as updateEmail for the coin value. getProfile returns the object it just put in
     * cachedProfile, so the cache is changed too.
     */
    public static void updateCoin(String u_cl) {
        ProfileTable profile = ProfileTable.findById(ProfileTable.class, 1L);
        if (profile != null) {
            ProfileResponse currentProfile = ProfileBackend.getProfile();
            currentProfile.profile.coin = u_cl;
            profile.setJson(App.getGson().toJson(currentProfile));
            profile.save();
        }
    }

    /**
     * Returns null when there is no profile, no profile section, or a uid of 0.
     */
    public static String getUid() {
        ProfileResponse profile = getProfile();
        if (profile != null && profile.profile != null && profile.profile.uid != 0) {
            return String.valueOf(profile.profile.uid);
        }
        return null;
    }

    /**
     * True only when Config.isThorFlavor or Config.isMainFlavor is set, the profile has a
     * double_bonus_dialog whose countdown is above 0, and the security status is exactly none.
     */
    public static boolean shouldShowDoubleBonusDialog() {
        ProfileResponse profile = getProfile();

        return (Config.isThorFlavor || Config.isMainFlavor) &&
                profile != null &&
                profile.profile != null &&
                profile.profile.double_bonus_dialog != null &&
                profile.profile.double_bonus_dialog.countdown > 0 &&
                Utils.getSecurityStatus().equals("none");
    }

    /**
     * The stored profile is read before the connectivity check, so the database is queried even
     * when offline. Whenever the body is non-null, the parsed response is returned with a null
     * error, even if its success flag is false. If Gson parses the body to null, that null
     * replaces the fallback.
     */
    public Result fetchProfile(Bundle args) {
        // Falls back to the stored profile when the body cannot be parsed.
        ProfileResponse profileResponse = ProfileBackend.getProfile();

        if (!Utils.isNetworkConnected()) return new Result(Error.OFFLINE);
        Result result = Http.create().setUrl(Link.adsBaseUrl).setParams(buildParams(Action.PROFILE_INFO, args)).setTag(buildTag(Action.PROFILE_INFO)).execute();
        if (result.isSuccess()) {
            String body = (String) result.getData();
            if (body != null) {
                try {
                    profileResponse = App.getGson().fromJson(body, ProfileResponse.class);
                } catch (JsonSyntaxException ignored) {
                }
                if (profileResponse != null && profileResponse.success) {
                    cachedProfile = profileResponse;
                    if (profileResponse.profile != null) {
                        // The raw body, not a re-serialised object, is stored along with its uid.
                        ProfileBackend.saveProfile(body, profileResponse.profile.uid);
                    }
                }
                return new Result(null, asProfile(profileResponse));
            }
        }
        return new Result(Error.NETWORK);
    }

    /**
     * A null args becomes an empty Bundle so the getString calls below can run. Every action sends
     * view=json and each branch adds its own keys, while an action with no branch, such as
     * UPDATE_GEM or REQUEST_URL, gets only view=json.
     */
    private Map<String, String> buildParams(int action, Bundle args) {
        if (args == null) {
            args = new Bundle();
        }

        Map<String, String> params = new HashMap<>();
        params.put("view", "json");
        String other_coin;
        if (action == Action.VISIT_AFFILIATES) {
            params.put("url", args.getString("affiliate_url"));
        } else if (action == Action.PROFILE_INFO) {
            params.put("op", "gui");
            params.put("act", "profile");
            params.put("enable_permission", String.valueOf(Facebook.hasUserLinkPermission()));

            String countryCode2 = Utils.getCountryCode2();
            // Falls back to MY when the code is null or the literal string "null".
            params.put("ct", countryCode2 == null || countryCode2.equals("null") ? "MY" : countryCode2);
            params.put("app_type", Utils.getSecurityStatus());

            // sdk=1 is sent while enable_referral is unset, read as the default -1, or negative.
            if (new SharedPreferencesUtil(context).get("enable_referral", -1) < 0) {
                params.put("sdk", "1");
            }

            String fb_access_token = args.getString("fb_access_token");
            if (fb_access_token != null && !fb_access_token.isEmpty()) {
                params.put("fbat", fb_access_token);
            }

        } else if (action == Action.UPDATE_COIN) {
            params.put("act", "profile");
            params.put("op", "ude");
            other_coin = args.getString("other_coin", "");
            params.put("ulc", other_coin);
            params.put("ao", "1");
            params.put("fnt", args.getString("fb_native_title", ""));
            // Slashes in the device info become dashes before sending, for example a/b becomes
            // a-b.
            String device = Utils.getDeviceInfo();
            params.put("fnd", device.replace("/", "-"));
            String ct = Utils.getCountryCode2();
            params.put("ct", ct == null ? "-" : ct);
            // If getEncryptedTimestamp throws, the request is sent without a hash key.
            try {
                params.put("hash", Utils.getEncryptedTimestamp());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (action == Action.HISTORY) {
            // udid and htype are sent only when present, and dbg=1 is added when Config.debug is
            // set.
            String udid = Utils.getAndroidId();
            if (udid != null) {
                params.put("udid", udid);
            }

            params.put("mdl", Utils.getDeviceModel());
            params.put("dv", "2");

            if (Config.debug) params.put("dbg", "1");

            other_coin = args.getString("h_type");
            if (other_coin != null) {
                params.put("htype", other_coin);
            }
        } else if (action == Action.INSTALLED_APP) {
            params.put("op", "update_member_app_list");
            params.put("apps", AdBackend.getInstalledAppsList());
            String androidId = Utils.getAndroidId();
            if (androidId != null) {
                params.put("udid", androidId);
            }
            params.put("app", Utils.getPackageName());
        } else if (action == Action.UPDATE_EMAIL) {
          params.put("op", "uem");

          // em is sent only when the key exists, and a key mapped to null sends an empty string.
          if (args.containsKey("email"))
            params.put("em", args.getString("email", ""));
        } else if (action == Action.UPDATE_POSTBACK_STATUS) {
          params.put("op", "update_postback_status");
          params.put("pid", args.getString("pid"));
        }

        return params;
    }

    /**
     * REQUEST_URL has no case here, so requestUrl runs with the bare "ProfileBackend." tag.
     */
    private String buildTag(int action) {
        String tag = "ProfileBackend.";
        switch (action) {
            case Action.PROFILE_INFO:
                tag += "get.info";
                break;
            case Action.UPDATE_COIN:
                tag += "update.coin";
                break;
            case Action.HISTORY:
                tag += "history";
                break;
            case Action.INSTALLED_APP:
                tag += "installed.app";
                break;
            case Action.UPDATE_GEM:
                tag += "update.gem";
                break;
            case Action.UPDATE_EMAIL:
                tag += "update.email";
                break;
            case Action.UPDATE_POSTBACK_STATUS:
                tag += "update.postback.status";
                break;
            case Action.VISIT_AFFILIATES:
                tag += "affiliate";
                break;
        }
        return tag;
    }

    public Result fetchHistory(String type) {
        if (!Utils.isNetworkConnected()) return new Result(Error.OFFLINE);
        Result result;
        // With Config.useSampleHistory set, a fixed sample file is fetched with no params instead
        // of historyUrl.
        if (Config.useSampleHistory) {
            result = Http.create().setUrl("https://samples.example/sample_history_json.json?dl=1").setTag(buildTag(Action.HISTORY)).execute();
        } else {
            Bundle args = new Bundle();
            args.putString("h_type", type);
            result = Http.create().setUrl(Link.historyUrl).setParams(buildParams(Action.HISTORY, args)).setTag(buildTag(Action.HISTORY)).execute();
        }
        if (result.isSuccess()) {
            // A null body parses to null, since Gson returns null for null input, and so ends in
            // Error.DATA.
            String body = (String) result.getData();
            HistoryResponse historyResponse = null;
            try {
                historyResponse = App.getGson().fromJson(body, HistoryResponse.class);
            } catch (JsonSyntaxException ignored) {
            }
            if (historyResponse != null) {
                if (historyResponse.success) {
                    // Collects the app_id of each completed Ad and queues that ad with status 6.
                    // Non-Ad entries in completed are skipped.
                    List<Object> completed = new ArrayList<>();

                    if (historyResponse.completed != null && historyResponse.completed.length > 0) {
                        for (Object object : historyResponse.completed) {
                            if (object instanceof Ad) {
                                Ad completedAd = (Ad) object;
                                InstalledBackend.queueApp(context, completedAd, 6);
                                completed.add(completedAd.app_id);
                            }
                        }
                    }
                    // Pending ads whose app_id is also among the completed ones are left out of
                    // the returned array and not queued, and the rest are queued with status 4.
                    // Entries that are not Ad objects are kept as they are.
                    if (historyResponse.pending != null && historyResponse.pending.length > 0) {
                        List<Object> pendingObjects = new ArrayList<>();
                        for (Object object : historyResponse.pending) {
                            if (object instanceof Ad) {
                                Ad pendingAd = (Ad) object;
                                if (!completed.contains(pendingAd.app_id)) {
                                    pendingObjects.add(pendingAd);
                                    InstalledBackend.queueApp(context, pendingAd, 4);
                                }

                                // This check sits outside the contains test, so a retention ad
                                // gets status 5 even when it was dropped as completed.
                                if (pendingAd.retention) {
                                    InstalledBackend.updateStatus(pendingAd, 5);
                                }
                            } else {
                                pendingObjects.add(object);
                            }
                        }

                        // The filtered list replaces pending on the response, so callers see only
                        // the kept entries.
                        historyResponse.pending = pendingObjects.toArray(new Object[pendingObjects.size()]);
                    }

                    // Marks matching SyncTable rows with status 6 in one parameterised IN query.
                    // For three completed ids the clause is app_id IN (?,?,?), bound to their
                    // String.valueOf forms.
                    if (!completed.isEmpty()) {
                        String[] appIds = new String[completed.size()];
                        for (int i = 0; i < appIds.length; i++) {
                            appIds[i] = String.valueOf(completed.get(i));
                        }
                        String placeholders = TextUtils.join(",", Collections.nCopies(appIds.length, "?"));
                        List<SyncTable> completedSyncs = SyncTable.find(SyncTable.class, "app_id IN (" + placeholders + ")", appIds);
                        for (SyncTable completedSync : completedSyncs) {
                            completedSync.setStatus(6);
                            completedSync.save();
                        }
                    }
                    return new Result(null, historyResponse);
                } else if (historyResponse.message != null && !historyResponse.message.isEmpty()) {
                    return new Result(Error.CUSTOM, historyResponse.message);
                }

            }
            return new Result(Error.DATA);
        }
        // A failed request is returned as it is, keeping its own error, rather than mapped to
        // Error.NETWORK as other methods here do.
        return result;
    }

    /**
     * Sends the postback id as pid to historyUrl. Any parsed Response is returned regardless of
     * its success flag.
     */
    public Result updatePostbackStatus(String postbackId){
      if (!Utils.isNetworkConnected()) return new Result(Error.OFFLINE);
      Bundle args = new Bundle();
      args.putString("pid", postbackId);

      Result result = Http.create().setUrl(Link.historyUrl).setParams(buildParams(Action.UPDATE_POSTBACK_STATUS, args)).setTag(buildTag(Action.UPDATE_POSTBACK_STATUS)).execute();
      if (result.isSuccess()) {
        String body = (String) result.getData();

        if (body != null) {
          Response response = null;
          try {
            response = App.getGson().fromJson(body, Response.class);
          } catch (JsonSyntaxException ignored) {
          }

          if (response != null) {
            return new Result(null, response);
          }
          return new Result(Error.DATA);
        }
      }
      return new Result(Error.NETWORK);
    }

    public Result emptyResult() {
        return new Result(Error.EMPTY);
    }

    /**
     * The url is split at '?': the first piece becomes the endpoint and the second piece is parsed
     * into the parameter map, so the url needs a query part. Only a parsed Response that reports
     * success is returned, and anything else becomes Error.DATA.
     */
    public Result requestUrl(String url) {
        if (!Utils.isNetworkConnected()) return new Result(Error.OFFLINE);

        String urlDestination = url.split("\\?")[0];
        Map<String, String> params = Utils.parseQueryParams(url.split("\\?")[1]);
        Result result = Http.create().setUrl(urlDestination).setParams(params).setTag(buildTag(Action.REQUEST_URL)).execute();
        if (result.isSuccess()) {
            String body = (String) result.getData();
            if (body != null) {
                Response response = null;
                try {
                    response = App.getGson().fromJson(body, Response.class);
                } catch (JsonSyntaxException ignored) {
                }
                if (response != null && response.isSuccess()) {
                    return new Result(null, response);
                }
                return new Result(Error.DATA);
            }
        }
        return new Result(Error.NETWORK);
    }

    /**
     * gemHash is used as the whole request url and is sent without parameters. A Response
     * reporting success is required, otherwise Error.DATA.
     */
    public Result requestGemUpdate(String gemHash) {
        if (!Utils.isNetworkConnected()) return new Result(Error.OFFLINE);

        Result result = Http.create().setUrl(gemHash).setTag(buildTag(Action.UPDATE_GEM)).execute();
        if (result.isSuccess()) {
            String body = (String) result.getData();

            if (body != null) {
                Response response = null;
                try {
                    response = App.getGson().fromJson(body, Response.class);
                } catch (JsonSyntaxException ignored) {
                }

                if (response != null && response.isSuccess()) {
                    return new Result(null, response);
                }
                return new Result(Error.DATA);
            }
        }
        return new Result(Error.NETWORK);
    }

    /**
     * Sends the email to profileUrl. The stored profile is not changed here, since updateEmail
     * does that, and any parsed Response is returned.
     */
    public Result requestEmailUpdate(String email) {
      if (!Utils.isNetworkConnected()) return new Result(Error.OFFLINE);

      Bundle args = new Bundle();
      args.putString("email", email);

      Result result = Http.create().setUrl(Link.profileUrl).setParams(buildParams(Action.UPDATE_EMAIL, args)).setTag(buildTag(Action.UPDATE_EMAIL)).execute();
      if (result.isSuccess()) {
        String body = (String) result.getData();

        if (body != null) {
          Response response = null;
          try {
            response = App.getGson().fromJson(body, Response.class);
          } catch (JsonSyntaxException ignored) {
          }

          if (response != null) {
            return new Result(null, response);
          }
          return new Result(Error.DATA);
        }
      }
      return new Result(Error.NETWORK);
    }

    /**
     * Delegates unchanged to requestGemUpdate, so the argument must be the full url.
     */
    public Result updateGem(String gemUrl) {
        return requestGemUpdate(gemUrl);
    }

    /**
     * type is sent as the url parameter to affiliatesUrl, and any parsed AffiliateResponse is
     * returned.
     */
    public Result requestAffiliate(String type) {
        if (!Utils.isNetworkConnected()) return new Result(Error.OFFLINE);
        Bundle args = new Bundle();
        args.putString("affiliate_url", type);
        Result result = Http.create().setUrl(Link.affiliatesUrl).setParams(buildParams(Action.VISIT_AFFILIATES, args)).setTag(buildTag(Action.VISIT_AFFILIATES)).execute();
        if (result.isSuccess()) {
            String body = (String) result.getData();


            if (body != null) {
                AffiliateResponse affiliateResponse = null;
                try {
                    affiliateResponse = App.getGson().fromJson(body, AffiliateResponse.class);
                } catch (JsonSyntaxException ignored) {
                }

                if (affiliateResponse != null) {
                    return new Result(null, affiliateResponse);
                }
                return new Result(Error.DATA);
            }
        }
        return new Result(Error.NETWORK);
    }


    /**
     * Returns its argument unchanged. getProfile and fetchProfile route their results through it.
     */
    private static ProfileResponse asProfile(ProfileResponse profileResponse) {
        return profileResponse;
    }

    /**
     * The constants are package-private, so only code in torvito.backend can pass them to
     * buildParams and buildTag.
     */
    public static class Action {
        static final int PROFILE_INFO = 2;
        static final int UPDATE_COIN = 3;
        static final int HISTORY = 4;
        static final int INSTALLED_APP = 5;
        static final int UPDATE_GEM = 6;
        static final int UPDATE_EMAIL = 7;
        static final int UPDATE_POSTBACK_STATUS = 8;
        static final int VISIT_AFFILIATES = 9;
        static final int REQUEST_URL = 10;
    }
}
