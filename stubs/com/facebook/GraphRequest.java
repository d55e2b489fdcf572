// Stand-in for the Facebook Android SDK, whose sign-in service can't be had here: a login signs in the account named by the
// System properties facebook.account (user id), facebook.name, facebook.email, facebook.token, read when the login starts;
// without facebook.account the login fails through the registered callback. Logout clears it.
// newMeRequest answers with the signed-in account's fields (only those asked for in "fields"), or error 190 for a token
// that is not the current one.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public Bundle getParameters() {
        return parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                GraphResponse response = executeAndWait();
                if (callback != null)
                    callback.onCompleted(response.getJSONObject(), response);
            }
        });
    }

    public GraphResponse executeAndWait() {
        AccessToken token = accessToken;
        if (token == null || token != AccessToken.getCurrentAccessToken())
            return new GraphResponse(null, new FacebookRequestError(190, "Invalid OAuth access token."));
        JSONObject me = new JSONObject();
        try {
            String fields = parameters != null ? parameters.getString("fields") : null;
            String wanted = "," + (fields == null ? "id,name,email" : fields.replace(" ", "")) + ",";
            if (wanted.contains(",id,"))
                me.put("id", token.getUserId());
            if (wanted.contains(",name,"))
                me.put("name", token.name);
            if (wanted.contains(",email,") && token.email != null)
                me.put("email", token.email);
            if (wanted.contains(",verified,"))
                me.put("verified", true);
        } catch (JSONException e) {
            return new GraphResponse(null, new FacebookRequestError(-1, e.getMessage()));
        }
        return new GraphResponse(me, null);
    }
}
