/*
 * Downloads a notice document, caches its raw JSON in PrefsStore and reads that cache back, with a
 * helper for comparing dotted version strings. fetchNotice writes update_response and
 * update_timestamp only after the reply parses into a NoticeResponse. getCachedNotice parses the
 * stored text again on each call and returns null when it cannot.
 */
package moo.locker.backend;

import com.google.gson.JsonSyntaxException;

import moo.locker.backend.model.NoticeResponse;
import moo.locker.core.ApiClient;
import moo.locker.core.ApiResult;
import moo.locker.core.ErrorCode;
import moo.locker.util.AppUtils;
import moo.locker.util.PrefsStore;

public class NoticeBackend {




    private static ApiResult wrapNotice(NoticeResponse res) {
        return new ApiResult(null, res);
    }

    /**
     * Check if the cache is "newer" (larger number).
     *
     * @param currentVersion - current version code
     * @param newVersion     - cached update version code
     * @return true if it's newer
     */
    public static boolean isNewerVersion(String currentVersion, String newVersion) {
        // Equal strings and a null newVersion are not newer. currentVersion is split without a
        // null check, so it must be non-null.
        if (newVersion == null || newVersion.equals(currentVersion))
            return false;

        String[] vals1 = newVersion.split("\\.");
        String[] vals2 = currentVersion.split("\\.");
        int i = 0;
        // Parts are compared numerically from the left and the first difference decides. So 1.10
        // against 1.9 compares 10 with 9 and returns true, while 1.2.0 against 1.2 runs out of
        // differences and returns false.
        while (i < Math.max(vals2.length, vals1.length)) {
            int v1 = 0;
            int v2 = 0;
            try {
                // vals1 is parsed first, so when the new version is the shorter one the exception
                // leaves both parts at 0 and the loop moves on.
                v1 = Integer.parseInt(vals1[i]);
                v2 = Integer.parseInt(vals2[i]);
            } catch (IndexOutOfBoundsException e) {
                // a missing part counts as 0
            }

            if (v1 > v2) {
                // v1 is larger version
                return true;
            } else if (v1 < v2) {
                // v2 is larger version
                return false;
            }
            i++;
        }
        return false;
    }

    /**
     * Parses the cached update_response text; when no text is cached or it is malformed, the
     * method returns null.
     */
    public static NoticeResponse getCachedNotice() {
        PrefsStore prefs = new PrefsStore(moo.locker.core.AppConfig.getContext());
        NoticeResponse resp = null;
        String cachedUpdate = prefs.getString("update_response", null);
        try {
            resp = moo.locker.core.AppConfig.getGson().fromJson(cachedUpdate, NoticeResponse.class);
        } catch (JsonSyntaxException e) {
            resp = null;
        }
        if (resp != null)
            return (NoticeResponse) wrapNotice(resp).getData();
        return null;
    }

    public NoticeBackend() {
    }

    /**
     * Unlike the other backends, this request sends no parameters, only the notice URL and tag.
     */
    public ApiResult fetchNotice() {
        PrefsStore prefs = new PrefsStore(moo.locker.core.AppConfig.getContext());
        if (!AppUtils.isNetworkConnected())
            return new ApiResult(ErrorCode.OFFLINE);
        String apiUrl = AppConfig.noticeUrl;
        ApiResult res = ApiClient.getInstance().url(apiUrl)
                .tag(getTag(1))
                .execute();

        if (!res.isSuccess()) {
            return new ApiResult(ErrorCode.NETWORK);
        }
        String resp = (String) res.getData();
        if (resp == null)
            return new ApiResult(ErrorCode.NETWORK);


        NoticeResponse noticeRes= null;
        try {
            noticeRes = moo.locker.core.AppConfig.getGson().fromJson(resp, NoticeResponse.class);
        } catch (JsonSyntaxException e) {
            noticeRes = null;
        }
        if (noticeRes == null)
            return new ApiResult(ErrorCode.DATA); // data broken

        // success
        prefs.putString("update_response", resp);
        prefs.putInt("update_timestamp", AppUtils.currentTimeSeconds());
        return wrapNotice(noticeRes);
    }

    /**
     * Task type 1 yields NoticeBackend.get.tag, and any other value leaves the bare prefix.
     */
    private String getTag(int taskType) {
        String tag = "NoticeBackend.";
        switch (taskType) {
            case 1:
                tag += "get.tag";
                break;
        }
        return tag;
    }

}
