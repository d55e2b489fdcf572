/*
 * Fetches the notice JSON from Link.getNoticeUrl and keeps the raw body in SharedPreferences under
 * update_response, with an update_timestamp. getCachedNotice can then rebuild it later without
 * network. Both paths pass the parsed object through withDefaults so three nested fields are not
 * left null, and isNewerVersion compares dotted version strings.
 */
package torvito.backend;

import torvito.backend.model.AdItem;
import torvito.backend.model.FailPostbackGem;
import torvito.backend.model.NoticeResponse;
import torvito.core.App;
import torvito.core.Error;
import torvito.core.Http;
import torvito.core.Result;
import torvito.util.SharedPreferencesUtil;
import torvito.util.Utils;

import com.google.gson.JsonSyntaxException;

import java.util.HashMap;

public class NoticeBackend {
  public static NoticeResponse getCachedNotice() {
    SharedPreferencesUtil sharedPreferencesUtil = new SharedPreferencesUtil(App.getInstance());
    // A missing key yields null, and Gson returns null for null input, so a never-fetched cache
    // gives null here, as does an unreadable one.
    String cached = sharedPreferencesUtil.get("update_response", (String) null);
    NoticeResponse noticeResponse = null;
    try {
      noticeResponse = App.getGson().fromJson(cached, NoticeResponse.class);
    } catch (JsonSyntaxException ignored) {
    }

    if (noticeResponse != null) {
      return (NoticeResponse) withDefaults(noticeResponse).getData();
    }
    return null;
  }

  /**
   * Replaces a null adcolony_video, fail_postback_gem or code with an empty object on the same
   * instance, so callers can read their fields without null checks. It then wraps that instance in
   * a Result with no error.
   */
  private static Result withDefaults(NoticeResponse noticeResponse) {
    if (noticeResponse.adcolony_video == null) {
      noticeResponse.adcolony_video = new AdItem();
    }

    if (noticeResponse.fail_postback_gem == null) {
      noticeResponse.fail_postback_gem = new FailPostbackGem();
    }

    if (noticeResponse.code == null) {
      noticeResponse.code = new AdItem();
    }

    return new Result(null, noticeResponse);
  }

  // Returns true when anotherVersion is a higher dot-separated version than currentVersion.
  public static boolean isNewerVersion(String currentVersion, String anotherVersion) {
    if (anotherVersion == null || anotherVersion.equals(currentVersion)) return false;

    String[] otherParts = anotherVersion.split("\\.");
    String[] currentParts = currentVersion.split("\\.");

    // Parts are compared numerically from the left, so current 1.9 against 1.10 gives 10 > 9 and
    // true. A part missing from anotherVersion throws before currentPart is read and leaves both
    // at 0, so current 1.2.1 against 1.2 ends false. A part missing only from currentVersion
    // counts as 0, so current 1.2 against 1.2.1 is true.
    for (int i = 0; i < Math.max(currentParts.length, otherParts.length); ++i) {
      int otherPart = 0;
      int currentPart = 0;
      try {
        otherPart = Integer.parseInt(otherParts[i]);
        currentPart = Integer.parseInt(currentParts[i]);
      } catch (IndexOutOfBoundsException ignored) {

      }

      if (otherPart > currentPart) return true;
      if (otherPart < currentPart) return false;
    }
    return false;
  }

  public Result fetchNotice() {
    SharedPreferencesUtil sharedPreferencesUtil = new SharedPreferencesUtil(App.getInstance());
    if (!Utils.isNetworkConnected()) return new Result(Error.OFFLINE);
    String url = Link.getNoticeUrl();
    Result result = Http.create().setUrl(url).setParams(new HashMap<String, String>()).setTag(buildTag(Action.NOTICE)).execute();
    if (result.isSuccess()) {
      String body = (String) result.getData();
      if (body != null) {
        NoticeResponse noticeResponse = null;
        try {
          noticeResponse = App.getGson().fromJson(body, NoticeResponse.class);
        } catch (JsonSyntaxException e) {
          e.printStackTrace();
        }
        if (noticeResponse != null) {
          // The body and timestamp are stored only after parsing succeeds, so an unparseable
          // response leaves the previous cached notice in place.
          sharedPreferencesUtil.put("update_response", body);
          sharedPreferencesUtil.put("update_timestamp", Utils.currentUnixTime());
          return withDefaults(noticeResponse);
        }
        return new Result(Error.DATA);
      }
    }
    return new Result(Error.NETWORK);
  }

  /**
   * NOTICE maps to "NoticeBackend.get.tag", and any other action leaves the bare prefix.
   */
  private String buildTag(int action) {
    String tag = "NoticeBackend.";
    if (action == Action.NOTICE) {
      tag += "get.tag";
    }
    return tag;
  }

  public static class Action {
    public static final int NOTICE = 1;
  }
}
