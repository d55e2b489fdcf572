/*
 * Wraps the account calls (register, login, combined login, invite check, logout, forced logout
 * and top-tier lookup) as blocking Http requests. Each public method first checks connectivity,
 * then builds a form map with buildParams and a log tag with buildTag from one LoginType value,
 * and sends it to adsBaseUrl or rewardsBaseUrl. The body is parsed with the shared Gson instance.
 * Outcomes map to Result: OFFLINE before sending, NETWORK for a failed request or missing body,
 * and in most methods DATA for an unusable body. loginOrRegister, register and forceLogout chain a
 * second call after the first succeeds.
 */
package torvito.backend;

import android.os.Build;
import android.os.Bundle;

import torvito.backend.model.InviteResponse;
import torvito.backend.model.LoginResponse;
import torvito.backend.model.Response;
import torvito.core.App;
import torvito.core.Config;
import torvito.core.Error;
import torvito.core.Http;
import torvito.core.Result;
import torvito.util.Utils;

import com.google.gson.JsonSyntaxException;

import java.util.HashMap;
import java.util.Map;

public class LoginBackend {
  /**
   * Every request carries act=register, view=json and ao=1, and the option then picks a branch.
   * GET_TOP_TIER and INVITE send only their op and one value. Every other option adds mrt=1, and
   * all but LOGOUT also send sid, an optional em and imei. Values read from args are null when the
   * key is absent, and they go into the map as they are. A value outside the five LoginType
   * constants takes the last branch and gets sid, em and imei but no op.
   */
  private static Map<String, String> buildParams(int option, Bundle args) {
    Map<String, String> params = new HashMap<>();

    params.put("act", "register");
    params.put("view", "json");

    params.put("ao", "1");

    if (option == LoginType.GET_TOP_TIER) {
      params.put("op", "cig");
      params.put("cc", Utils.getCountryCode2());
    } else if (option == LoginType.INVITE) {
      params.put("op", "civ");
      params.put("ivc", args.getString("invitation_code"));
    } else {
      params.put("mrt", "1");
      if (option == LoginType.LOGOUT) {
        params.put("op", "lo");
      } else {
        params.put("sid", args.getString("id"));
        String email = args.getString("email");
        if (email != null) {
          params.put("em", email);
        }
        params.put("imei", Utils.getImei());
        // REGISTER starts with rt=fb, and a non-empty phone_number later overwrites rt with ak and
        // adds sty and phn, so the order of these puts matters. Example: phone_number "" keeps
        // rt=fb, while any non-empty number ends with rt=ak.
        if (option == LoginType.REGISTER) {
          params.put("stf", Config.isStaff ? "1" : "0");
          params.put("aty", "2");
          params.put("app", "2");

          params.put("op", "reg");
          params.put("rt", "fb");
          params.put("ivc", args.getString("invitation_code"));
          params.put("nm", args.getString("name"));
          params.put("sat", args.getString("access_token"));
          params.put("udid", Utils.getAndroidId());
          params.put("phm", Build.MODEL);

          String phoneNumber = args.getString("phone_number");

          if (phoneNumber != null && !phoneNumber.isEmpty()) {
            params.put("sty", "accountkit");
            params.put("phn", phoneNumber);
            params.put("rt", "ak");
          }
        } else if (option == LoginType.LOGIN) {
          params.put("op", "cr");
          String from = args.getString("from", "");
          if (from.equals("facebook")) {
            params.put("sty", "facebook");
          } else if (from.equals("accountkit")) {
            params.put("sty", "accountkit");
            String phoneNumber = args.getString("phone_number");

            if (phoneNumber != null && !phoneNumber.isEmpty()) {
              params.put("phn", phoneNumber);
            }
          }
          params.put("sat", args.getString("access_token"));
        }
      }
    }

    return params;
  }

  /**
   * Builds "LoginBackend." plus a per-option suffix, for example LOGOUT gives
   * "LoginBackend.logout". An unknown option leaves the bare prefix.
   */
  private static String buildTag(int option) {
    String tag = "LoginBackend.";
    switch (option) {
      case LoginType.REGISTER:
        tag += "register";
        break;
      case LoginType.LOGIN:
        tag += "login";
        break;
      case LoginType.LOGOUT:
        tag += "logout";
        break;
      case LoginType.INVITE:
        tag += "invite";
        break;
      case LoginType.GET_TOP_TIER:
        tag += "top_tier";
        break;
    }
    return tag;
  }

    /**
     * Sends LOGIN params to rewardsBaseUrl. A failed request, a null body, a JSON syntax error and
     * a body that parses to null all end in Error.NETWORK here, not DATA. The response's own
     * success flag is not checked, so any parsed LoginResponse is returned with a null error.
     */
    public Result login(Bundle args) {
        if (!Utils.isNetworkConnected()) return new Result(Error.OFFLINE);
        Result result = Http.create().setUrl(Link.rewardsBaseUrl).setParams(buildParams(LoginType.LOGIN, args)).setTag(buildTag(LoginType.LOGIN)).execute();

        if (result.isSuccess()) {
            String body = (String) result.getData();
            if (body != null) {
                LoginResponse loginResponse = null;
                try {
                    loginResponse = App.getGson().fromJson(body, LoginResponse.class);
                } catch (JsonSyntaxException ignored) {
                }
                if (loginResponse != null) {
                    return toResult(loginResponse);
                }
            }
        }
        return new Result(Error.NETWORK);
    }

    /**
     * Sends two requests in order: first LOGIN params to adsBaseUrl with the cache bypassed, then
     * login(args) to rewardsBaseUrl. The first response is returned only if the second call succeeds. If
     * the second call fails, its own error is passed through.
     */
    public Result loginOrRegister(Bundle args) {
        if (!Utils.isNetworkConnected()) return new Result(Error.OFFLINE);
        Result result = Http.create().setUrl(Link.adsBaseUrl).forceRefresh().ignoreCache().setParams(buildParams(LoginType.LOGIN, args)).setTag(buildTag(LoginType.LOGIN)).execute();

        if (result.isSuccess()) {
            String body = (String) result.getData();
            if (body != null) {
                LoginResponse loginResponse = null;
                try {
                    loginResponse = App.getGson().fromJson(body, LoginResponse.class);
                } catch (JsonSyntaxException ignored) {

                }
                if (loginResponse != null) {
                    // login(args) repeats the connectivity check and rebuilds the same LOGIN
                    // params for rewardsBaseUrl. Its parsed response is dropped, and only its
                    // success or error decides what happens to the first one.
                    Result loginResponseResult = login(args);
                    if(loginResponseResult.isSuccess()) {
                        return toResult(loginResponse);
                    }
                    // A failed login that reports no error falls through to Error.DATA. So does a
                    // first body that throws a syntax error or parses to null.
                    if (loginResponseResult.getError() != null){
                        return loginResponseResult;
                    }
                }
                return new Result(Error.DATA);
            }
        }
        return new Result(Error.NETWORK);    }

    /**
     * Registers on adsBaseUrl, then logs in with the same args. Any failure of that login collapses
     * to Error.DATA.
     */
    public Result register(Bundle args) {
      if (!Utils.isNetworkConnected()) return new Result(Error.OFFLINE);
      Result result = Http.create().setUrl(Link.adsBaseUrl).setParams(buildParams(LoginType.REGISTER, args)).setTag(buildTag(LoginType.REGISTER)).execute();

      if (result.isSuccess()) {
        String body = (String) result.getData();
        if (body != null) {
          LoginResponse loginResponse = null;
          try {
            loginResponse = App.getGson().fromJson(body, LoginResponse.class);
          } catch (JsonSyntaxException ignored) {

          }
          if (loginResponse != null) {
            // The same args Bundle feeds login, so the second request sends whatever from,
            // access_token, id and email it holds. REGISTER-only keys such as name are not read
            // there.
            Result loginResponseResult = login(args);
            if(loginResponseResult.isSuccess()) {
              return toResult(loginResponse);
            }
          }
          return new Result(Error.DATA);
        }
      }
      return new Result(Error.NETWORK);
    }

  /**
   * Checks the invitation_code from args on adsBaseUrl. Any parsed InviteResponse is returned
   * whatever its contents, and only a syntax error or null parse gives Error.DATA.
   */
  public Result acceptInvite(Bundle args) {
    if (!Utils.isNetworkConnected()) return new Result(Error.OFFLINE);
    Result result = Http.create().setUrl(Link.adsBaseUrl).setParams(buildParams(LoginType.INVITE, args)).setTag(buildTag(LoginType.INVITE)).execute();

    if (result.isSuccess()) {
      String body = (String) result.getData();
      if (body != null) {
        InviteResponse inviteResponse = null;
        try {
          inviteResponse = App.getGson().fromJson(body, InviteResponse.class);
        } catch (JsonSyntaxException ignored) {

        }
        if (inviteResponse != null) {
          return new Result(null, inviteResponse);
        }
        return new Result(Error.DATA);
      }
    }
    return new Result(Error.NETWORK);
  }

  /**
   * Wraps a parsed login response in a Result with no error.
   */
  private Result toResult(LoginResponse loginResponse) {
    return new Result(null, loginResponse);
  }

  /**
   * An empty Bundle is enough because the LOGOUT branch of buildParams reads nothing from args.
   * Unlike the login calls, the parsed Response must also report success, otherwise the result is
   * Error.DATA.
   */
  public Result logout() {
    if (!Utils.isNetworkConnected()) return new Result(Error.OFFLINE);
    Result result = Http.create().setUrl(Link.rewardsBaseUrl).setParams(buildParams(LoginType.LOGOUT, new Bundle())).setTag(buildTag(LoginType.LOGOUT)).execute();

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

  public Result forceLogout() {
    if (!Utils.isNetworkConnected()) return new Result(Error.OFFLINE);
    Result result = Http.create().setUrl(Link.adsBaseUrl).setParams(buildParams(LoginType.LOGOUT, new Bundle())).setTag(buildTag(LoginType.LOGOUT)).execute();

    if (result.isSuccess()) {
      String body = (String) result.getData();
      if (body != null) {
        Response response = null;
        try {
          response = App.getGson().fromJson(body, Response.class);
        } catch (JsonSyntaxException ignored) {

        }
        // logout() runs as soon as the adsBaseUrl body is non-null, even if that body failed to
        // parse, so the rewards request is sent either way. Its own error is discarded, and a
        // failure on either side becomes Error.DATA.
        Result logoutResponse = logout();
        if (response != null && response.isSuccess() && logoutResponse.isSuccess()) {
          return new Result(null, response);
        }
        return new Result(Error.DATA);
      }
    }
    return new Result(Error.NETWORK);
  }

  /**
   * The empty Bundle suffices since the GET_TOP_TIER branch reads only Utils.getCountryCode2. Any
   * parsed Response is returned without checking its success flag.
   */
  public Result getTopTier() {
    if (!Utils.isNetworkConnected()) return new Result(Error.OFFLINE);
    Result result = Http.create().setUrl(Link.adsBaseUrl).setParams(buildParams(LoginType.GET_TOP_TIER, new Bundle())).setTag(buildTag(LoginType.GET_TOP_TIER)).execute();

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
   * The option values that buildParams and buildTag take.
   */
  public static class LoginType {
    public static final int REGISTER = 1;
    public static final int LOGIN = 2;
    public static final int LOGOUT = 3;
    public static final int INVITE = 4;
    public static final int GET_TOP_TIER = 5;
  }
}
