/*
 * Sends a coin update for the profile to the ad host endpoint and reports the outcome as an
 * ApiResult. updateCoin packs the amount and the caller strings fbNativeTitle and fbId into a
 * Bundle. buildParams turns them into a form with device, country, an encrypted transaction id and
 * an encrypted timestamp, and the reply is parsed into a Response. Only a parsed response whose
 * isSuccess is true counts as success: connection loss gives OFFLINE, a failed or empty call gives
 * NETWORK, and all else gives DATA.
 */
package moo.locker.backend;

import android.content.Context;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import moo.locker.backend.model.Response;
import moo.locker.core.ApiClient;
import moo.locker.core.ApiResult;
import moo.locker.core.ErrorCode;
import moo.locker.core.Logger;
import moo.locker.util.AppUtils;

public class ProfileBackend {


    private final Context context;

    public ProfileBackend(Context context) {

        this.context = context;
    }

    /**
     * The amount is logged and sent as text under ulc, so amount 50 becomes ulc=50.
     */
    public ApiResult updateCoin(int amount, String fbNativeTitle, String fbId){
        if (!AppUtils.isNetworkConnected())
            return new ApiResult(ErrorCode.OFFLINE);
        Logger.d("ProfileBackend updateCoin, amount=" + amount);
        Bundle args = new Bundle();
        args.putString("other_coin", String.valueOf(amount));
        args.putString("fb_native_title", fbNativeTitle);
        args.putString("fb_id", fbId);
        ApiResult res = ApiClient.getInstance()
                .url(AppConfig.adHostUrl)
                .params(buildParams(3, args))
                .tag(getTag(3))
                .execute();
        if (!res.isSuccess()) {
            return new ApiResult(ErrorCode.NETWORK);
        }
        String resJson = (String) res.getData();
        if (resJson == null)
            return new ApiResult(ErrorCode.NETWORK);

        Response resp= null;
        try {
            resp = moo.locker.core.AppConfig.getGson().fromJson(resJson, Response.class);
        } catch (com.google.gson.JsonSyntaxException e) {
            resp = null;
        }
        if (resp != null && resp.isSuccess()) {
            return new ApiResult(null, resp);
        }
        return new ApiResult(ErrorCode.DATA); // data broken
    }


    /**
     * A null bundle is replaced with an empty one so the getString defaults apply. Type 3 builds
     * the coin-update form, type 2 only adds op=clo, and other types send just view and act.
     */
    private Map<String, String> buildParams(int type, Bundle data) {
        if (data == null) {
            data = new Bundle();
        }
        Map<String, String> map = new HashMap<>();
        map.put("view", "json");
        map.put("act", "profile");
        if (type == 3) {
            map.put("op", "ude");
            map.put("ulc", data.getString("other_coin", ""));
            map.put("ao", "1");
            map.put("fnt", data.getString("fb_native_title", ""));
            // Slashes in the device summary become dashes before it is sent as fnd.
            map.put("fnd", AppUtils.getDeviceSummary().replace("/","-"));
            String countryCode3 = AppUtils.getCountryCode3();
            map.put("ct", countryCode3 == null ? "-" : countryCode3);
            // trans_id is sent only when an fb_id was given, and its value is passed through
            // AppUtils.encrypt first.
            if(data.getString("fb_id",null) != null) {
                map.put("trans_id", AppUtils.encrypt(data.getString("fb_id", null)));
            }
            map.put("dv", "2");
            // If building the hash throws, the exception is printed and the request is sent
            // without a hash field.
            try {
                map.put("hash", AppUtils.encryptedTimestamp());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (type == 2) {
            map.put("op", "clo");
        }
        return map;
    }

    /**
     * Task type 3 yields ProfileBackend.update.coin, and other values leave the bare prefix.
     */
    private String getTag(int taskType) {
        String tag = "ProfileBackend.";
        switch (taskType) {
            case 3:
                tag += "update.coin";
                break;
        }
        return tag;
    }
}
