/*
 * Sends a code to a caller-supplied URL and parses the reply as an EncryptResponse. The
 * connectivity check, the request and Gson parsing all happen in one call.
 */
package torvito.backend;

import torvito.backend.model.EncryptResponse;
import torvito.core.App;
import torvito.core.Http;
import torvito.core.Result;
import torvito.util.Utils;

import com.google.gson.JsonSyntaxException;

import java.util.HashMap;
import java.util.Map;

public class GamesBackend {

  public Result encrypt(String url, String code) {
    if (!Utils.isNetworkConnected()) {
      return new Result(torvito.core.Error.OFFLINE);
    }
    Map<String, String> params = new HashMap<>();
    params.put("code", code);

    Result result = Http.create().url(url).tag("encrypt").params(params).execute();
    if (result.isSuccess()) {
      String raw = (String) result.getData();
      // A successful call with a null body falls through to NETWORK, the same as a failed call.
      // Only unparsable JSON gives DATA.
      if (raw != null) {
        EncryptResponse response = null;
        try {
          response = App.getGson().fromJson(raw, EncryptResponse.class);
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
}
