/*
 * Reports an ad event to the profile endpoint and maps the reply to an ApiResult. sendAdEvent
 * first packs the ad's id, campaign name, download stage, country and a sid taken from the
 * tracking link into a Bundle. buildParams then copies those values, plus device and locale
 * details, into the request form. The reply is parsed as a generic Response: success returns it, a
 * server message becomes a CUSTOM error, and anything else becomes DATA.
 */
package moo.locker.backend;

import android.net.UrlQuerySanitizer;
import android.os.Bundle;

import com.google.gson.JsonSyntaxException;

import java.util.HashMap;
import java.util.Map;

import moo.locker.backend.model.Ad;
import moo.locker.backend.model.Response;
import moo.locker.core.ApiClient;
import moo.locker.core.ApiResult;
import moo.locker.core.ErrorCode;
import moo.locker.util.AppUtils;

public class InstalledBackend {

    /**
     * The sid value is pulled from the tracking link's query string with UrlQuerySanitizer; when
     * tracking_link is null the key is never set, so buildParams later reads it as null. The stage
     * is stored as text, so stage 2 becomes dt=2, and a missing three-letter country code is sent
     * as a dash.
     */
    private static Bundle buildTrackingBundle(Ad ad, int downloadStage) {
        Bundle args = new Bundle();
        args.putString("aid", ad.ad_id);
        if (ad.tracking_link != null) {
            UrlQuerySanitizer uqs = new UrlQuerySanitizer(ad.tracking_link);
            args.putString("sid", uqs.getValue("sid"));
        }
        args.putString("pt", ad.campaign_name);

        args.putString("dt", String.valueOf(downloadStage));
        String countryCode3 = AppUtils.getCountryCode3();
        args.putString("ct", countryCode3 == null ? "-" : countryCode3);
        return args;
    }

    public InstalledBackend() {
    }

    public ApiResult sendAdEvent(Ad ad, int downloadStage) {
        if (!AppUtils.isNetworkConnected())
            return new ApiResult(ErrorCode.OFFLINE);

        // Task type 6 selects the skip_ad operation in buildParams and the InstalledBackend.skip
        // tag.
        ApiResult res = ApiClient.getInstance()
                .url(AppConfig.profileUrl)
                .params(buildParams(6, buildTrackingBundle(ad, downloadStage)))
                .tag(getTag(6))
                .execute();
        // A failed request result is handed back unchanged instead of being replaced with NETWORK,
        // so the caller sees whatever error ApiClient produced.
        if (!res.isSuccess()) {
            return res;
        }
        String resJson = (String) res.getData();

        Response resp = null;
        try {
            resp = moo.locker.core.AppConfig.getGson().fromJson(resJson, Response.class);
        } catch (JsonSyntaxException e) {
            // data broken
        }
        if (resp == null)
            return new ApiResult(ErrorCode.DATA); // data broken
        if (resp.success) {
            return new ApiResult(null, resp);
        }
        // When success is false, a non-empty server message is passed through as CUSTOM so it can
        // be shown, while an absent or empty message falls back to DATA.
        if (resp.message != null && !resp.message.isEmpty()) {
            return new ApiResult(ErrorCode.CUSTOM, resp.message);
        } else {
            return new ApiResult(ErrorCode.DATA); // data broken
        }
    }

    private static String getTag(int taskType) {
        String tag = "InstalledBackend.";
        switch (taskType) {
            case 6:
                tag += "skip";
                break;
        }
        return tag;
    }

    /**
     * Types 3, 6 and 7 map to post_new_install_data, skip_ad and open_ad and copy the five
     * tracking fields from the bundle. Any other type sends only view, did and app, and the bundle
     * is not read.
     */
    private static Map<String, String> buildParams(int taskType, Bundle data) {
        Map<String, String> map = new HashMap<>();
        map.put("view", "json");
        map.put("did", AppUtils.getAndroidId());
        if (taskType == 3 || taskType == 6 || taskType == 7) {
            map.put("op", (taskType == 3) ? "post_new_install_data" : (taskType == 7) ? "open_ad" : "skip_ad");
            map.put("aid", data.getString("aid"));
            map.put("sid", data.getString("sid"));
            map.put("pt", data.getString("pt"));
            map.put("dt", data.getString("dt"));
            map.put("ct", data.getString("ct"));
            map.put("ln", AppUtils.getLanguageCode());
            map.put("app_type", AppUtils.getNetworkStatus());
            map.put("pm", AppUtils.getDeviceModel());
        }

        String app = AppUtils.getPackageName(moo.locker.core.AppConfig.getContext());
        map.put("app", app);

        return map;
    }
}
