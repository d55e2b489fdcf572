/*
 * Fetches gig lists and individual YouTube or redirect-page gigs, and reports them as watched,
 * through the shared Http builder and Gson. Each method checks connectivity and sends a request
 * tagged with one of the tag fields. It then maps the reply to a Result holding the parsed
 * response, or to OFFLINE, DATA or NETWORK. buildParams picks the "op" and extra fields by
 * switching on the tag, so the tag strings and its case labels must stay identical. Sample mode
 * swaps the real endpoint for fixed files.
 */
package torvito.backend;

import android.content.Context;
import android.os.Bundle;

import torvito.backend.model.AutoRedirectGigsResponse;
import torvito.backend.model.GigsCatResponse;
import torvito.backend.model.GigsFeaturedResponse;
import torvito.backend.model.YoutubeGigsResponse;
import torvito.common.AppUsageStateManager;
import torvito.core.App;
import torvito.core.Config;
import torvito.core.Http;
import torvito.core.Result;
import torvito.util.Utils;

import com.google.gson.JsonSyntaxException;

import java.util.HashMap;
import java.util.Map;

public class GigsBackend {

  /**
   * Each tag is built from getSimpleName, so it is "GigsBackend.<name>". buildParams compares it
   * against literal strings, so renaming the class or a suffix (including "verifiyYoutube")
   * silently drops that case's params.
   */
  private final String tasksTag = GigsBackend.class.getSimpleName() + ".getTasks";
  private final String featuredTasksTag =
      GigsBackend.class.getSimpleName() + ".getFeaturedTasks";
  private final String youtubeTag = GigsBackend.class.getSimpleName() + ".getYoutube";
  private final String redirectPageTag = GigsBackend.class.getSimpleName() + ".getRedirectPage";
  private final String verifyYoutubeTag =
      GigsBackend.class.getSimpleName() + ".verifiyYoutube";
  private final String verifyRedirectPageTag =
      GigsBackend.class.getSimpleName() + ".verifyRedirectPage";
  private final String policeVideoTag = GigsBackend.class.getSimpleName() + ".getPoliceVideo";

  private final Context context;

  public GigsBackend(Context context) {
    this.context = context;
  }

  public Result getFeaturedTasks() {
    if (!Utils.isNetworkConnected()) {
      return new Result(torvito.core.Error.OFFLINE);
    }

    Result result = Http.create()
        .url(Link.tasksUrl)
        .params(buildParams(featuredTasksTag, new Bundle()))
        .tag(featuredTasksTag)
        .execute();
    if (result.isSuccess()) {
      String raw = (String) result.getData();
      if (raw != null) {
        GigsCatResponse[] response = null;
        try {
          // The array holds GigsFeaturedResponse objects but is typed as GigsCatResponse[]. This
          // compiles only because the featured type is a subtype. An empty array is accepted here,
          // unlike getTasks.
          response = App.getGson().fromJson(raw, GigsFeaturedResponse[].class);
        } catch (JsonSyntaxException e) {
        }
        if (response != null) {
          return new Result(null, response);
        } else {
          return new Result(torvito.core.Error.DATA);
        }
      }
    }
    return new Result(torvito.core.Error.NETWORK);
  }

  public Result getTasks() {
    if (!Utils.isNetworkConnected()) {
      return new Result(torvito.core.Error.OFFLINE);
    }

    Result result =
        Http.create().url(Link.tasksUrl).params(buildParams(tasksTag, new Bundle())).tag(tasksTag).execute();
    if (result.isSuccess()) {
      String raw = (String) result.getData();
      if (raw != null) {
        GigsCatResponse[] response = null;
        try {
          response = App.getGson().fromJson(raw, GigsCatResponse[].class);
        } catch (JsonSyntaxException e) {
        }
        // An empty array from the server is treated as a data error, the same as unparsable JSON.
        if (response != null && response.length > 0) {
          return new Result(null, response);
        } else {
          return new Result(torvito.core.Error.DATA);
        }
      }
    }
    return new Result(torvito.core.Error.NETWORK);
  }

  public Result getYoutube(Bundle data) {
    if (!Utils.isNetworkConnected()) {
      return new Result(torvito.core.Error.OFFLINE);
    }
    Result result;
    // In sample mode, getYoutube and verifyYoutube both read the same fixed file without tag or
    // params. So verification always returns the sample video data.
    if (Config.SAMPLE_GIGS) {
      result = Http	.create()
          .url("https://www.dropbox.com/s/ygwj7axxc589r8e/youtube_view_json.json?dl=1")
          .execute();
    }
    else {
      result = Http.create()
          .url(Link.taskUrl)
          .params(buildParams(youtubeTag, data))
          .tag(youtubeTag)
          .execute();
    }
    if (result.isSuccess()) {
      String raw = (String) result.getData();
      if (raw != null) {
        YoutubeGigsResponse response = null;
        try {
          response = App.getGson().fromJson(raw, YoutubeGigsResponse.class);
        } catch (JsonSyntaxException e) {
        }
        if (response != null) {
          return new Result(null, response);
        } else {
          return new Result(torvito.core.Error.DATA);
        }
      }
    }
    return new Result(torvito.core.Error.NETWORK);
  }

  public Result verifyYoutube(Bundle data) {
    if (!Utils.isNetworkConnected()) {
      return new Result(torvito.core.Error.OFFLINE);
    }

    Result result;
    if (Config.SAMPLE_GIGS) {
      result = Http	.create()
          .url("https://www.dropbox.com/s/ygwj7axxc589r8e/youtube_view_json.json?dl=1")
          .execute();
    } else {
      result = Http.create()
          .url(Link.taskUrl)
          .params(buildParams(verifyYoutubeTag, data))
          .tag(verifyYoutubeTag)
          .execute();
    }
    if (result.isSuccess()) {
      String raw = (String) result.getData();
      if (raw != null) {
        YoutubeGigsResponse response = null;
        try {
          response = App.getGson().fromJson(raw, YoutubeGigsResponse.class);
        } catch (JsonSyntaxException e) {
        }
        if (response != null) {
          return new Result(null, response);
        } else {
          return new Result(torvito.core.Error.DATA);
        }
      }
    }
    return new Result(torvito.core.Error.NETWORK);
  }

  public Result getRedirectPage(Bundle data) {
    if (!Utils.isNetworkConnected()) {
      return new Result(torvito.core.Error.OFFLINE);
    }

    Result result;
    // The sample branch skips buildParams, so no "op" or hash is sent and the Bundle is ignored.
    if (Config.SAMPLE_GIGS) {
      result = Http	.create()
          .url("https://www.dropbox.com/s/sja6siweaf0zz8l/auto_redirect_page_json.json?dl=1")
          .execute();

    } else {
      result = Http.create()
          .url(Link.taskUrl)
          .params(buildParams(redirectPageTag, data))
          .tag(redirectPageTag)
          .execute();
    }
    if (result.isSuccess()) {
      String raw = (String) result.getData();
      if (raw != null) {
        AutoRedirectGigsResponse response = null;
        try {
          response = App.getGson().fromJson(raw, AutoRedirectGigsResponse.class);
        } catch (JsonSyntaxException e) {
        }
        if (response != null) {
          return new Result(null, response);
        } else {
          return new Result(torvito.core.Error.DATA);
        }
      }
    }
    return new Result(torvito.core.Error.NETWORK);
  }

  public Result verifyRedirectPage(Bundle data) {
    if (!Utils.isNetworkConnected()) {
      return new Result(torvito.core.Error.OFFLINE);
    }

    Result result;
    if(Config.SAMPLE_GIGS) {
      result = Http	.create()
          .url("https://www.dropbox.com/s/sja6siweaf0zz8l/auto_redirect_page_json.json?dl=1")
          .execute();
    } else {
      result = Http.create()
          .url(Link.taskUrl)
          .params(buildParams(verifyRedirectPageTag, data))
          .tag(verifyRedirectPageTag)
          .execute();
    }

    if (result.isSuccess()) {
      String raw = (String) result.getData();
      if (raw != null) {
        AutoRedirectGigsResponse response = null;
        try {
          response = App.getGson().fromJson(raw, AutoRedirectGigsResponse.class);
        } catch (JsonSyntaxException e) {
        }
        if (response != null) {
          return new Result(null, response);
        } else {
          return new Result(torvito.core.Error.DATA);
        }
      }
    }
    return new Result(torvito.core.Error.NETWORK);
  }

  public Result getPoliceVideo() {
    if (!Utils.isNetworkConnected()) {
      return new Result(torvito.core.Error.OFFLINE);
    }

    // Reads a fixed remote file as an array of YouTube gigs. No params are sent, so policeVideoTag
    // is never seen by buildParams.
    Result result = Http.create()
        .url("https://www.dropbox.com/s/d1iv1prpdf76shg/youtube_task.txt?dl=1")
        .tag(policeVideoTag)
        .execute();

    if (result.isSuccess()) {
      String raw = (String) result.getData();
      // As in the other calls, a null body becomes NETWORK and only unparsable JSON becomes DATA.
      if (raw != null) {
        YoutubeGigsResponse[] response = null;
        try {
          response = App.getGson().fromJson(raw, YoutubeGigsResponse[].class);
        } catch (JsonSyntaxException e) {
        }
        if (response != null) {
          return new Result(null, response);
        } else {
          return new Result(torvito.core.Error.DATA);
        }
      }
    }
    return new Result(torvito.core.Error.NETWORK);
  }

  private Map<String, String> buildParams(String tag, Bundle data) {
    Map<String, String> map = new HashMap<>();
    map.put("view", "json");

    if (Config.DEBUG_GIGS) {
      map.put("dbg", "1");
    }

    // "ft"=1 is sent only when the Bundle has is_featured set to true. The list calls pass an
    // empty Bundle, so they never send it.
    if (data.containsKey("is_featured")) {
      if (data.getBoolean("is_featured", false)) {
        map.put("ft", "1");
      }
    }

    switch (tag) {
      case "GigsBackend.getTasks":
        // Sends "0" when usage access is granted and "1" when it is not.
        map.put("app_use", AppUsageStateManager.isUsageAccessGranted(context) ? "0" : "1");
        break;
      case "GigsBackend.getFeaturedTasks":
        map.put("op", "list_featured");
        map.put("app_use", AppUsageStateManager.isUsageAccessGranted(context) ? "0" : "1");
        break;
      // Both verify tags share the "watched" op. When "tid" is present, the hash is encryptString
      // of "tid,ts". For example, tid "42" and ts 1000 give "42,1000". A missing "ts" reads as 0
      // through Bundle.getInt's default.
      case "GigsBackend.verifiyYoutube":
      case "GigsBackend.verifyRedirectPage":
        map.put("op", "watched");

        if (data.containsKey("tid")) {
          map.put("tid", data.getString("tid"));
          map.put("hsh", Utils.encryptString(data.getString("tid") + "," + data.getInt("ts")));
        }
        break;
      case "GigsBackend.getRedirectPage":
        map.put("op", "get_page");
        break;
      case "GigsBackend.getYoutube":
        // Tags not listed, such as the police video tag, get only "view" and the optional debug
        // and featured fields.
        map.put("op", "get_video");
    }
    return map;
  }
}
