/*
 * Wraps the Facebook SDK for login, logout, token refresh and a permission check, all as static
 * methods sharing one CallbackManager. login registers a callback on that manager and starts a
 * read-permission login for public_profile and email; the hosting activity must pass its activity
 * results to handleActivityResult so the manager can deliver the outcome. On success a Graph "me"
 * request runs asynchronously, and its fields are packed into a Bundle for
 * Listener.onLoginSuccess. Errors that look like network trouble become a generic network message,
 * and other errors pass on with their own text.
 */
package torvito.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import torvito.core.Config;
import torvito.core.Logger;
import torvito.core.Result;
import torvito.util.Utils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class Facebook {
    /**
     * Shared by login, which registers callbacks on it, and handleActivityResult, which feeds it
     * results.
     */
    private static CallbackManager callbackManager = CallbackManager.Factory.create();

    public interface Listener {
        void onLoginSuccess(Bundle userAuthData);

        void onLoginError(Exception error, String message);
    }

    public interface AccessTokenListener {
        void onTokenRefreshed(String newAccessToken);
    }

    /**
     * Must run before the SDK is used by the other methods.
     */
    public static void initialize(Context context) {
        FacebookSdk.sdkInitialize(context);
    }

    public static void login(Activity activity, final Listener listener) {
        final LoginManager loginManager = LoginManager.getInstance();
        loginManager.registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    public void onSuccess(final LoginResult result) {
                        handleLoginResult(result);
                    }

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onError(FacebookException e) {
                        // After an authorization error any current token is logged out, so the
                        // next attempt starts without it.
                        if (e instanceof FacebookAuthorizationException) {
                            if (AccessToken.getCurrentAccessToken() != null)
                                loginManager.logOut();
                        }
                        // With no network, or one of these three exact messages, the listener gets
                        // a null exception and the shared network error text.
                        if (!Utils.isNetworkConnected() || e.getMessage().equalsIgnoreCase("CONNECTION_FAILURE: CONNECTION_FAILURE") || e.getMessage().equalsIgnoreCase("net::ERR_NAME_NOT_RESOLVED") || e.getMessage().equalsIgnoreCase("Couldn't find the URL.")) {
                            if (listener != null)
                                listener.onLoginError(null, Result.getErrorMessage(torvito.core.Error.NETWORK));
                        } else if (listener != null)
                            listener.onLoginError(e, "error:" + e.getMessage());

                    }

                    // Fetches the user's profile with the login's token and reports the result
                    // through the listener.
                    private void handleLoginResult(final LoginResult result) {
                        GraphRequest request = GraphRequest.newMeRequest(
                                result.getAccessToken(),
                                new GraphRequest.GraphJSONObjectCallback() {
                                    @Override
                                    public void onCompleted(JSONObject object, GraphResponse response) {
                                        // A Graph error is reported as its code and message on two
                                        // lines.
                                        if (response.getError() != null) {
                                            if (listener != null)
                                                listener.onLoginError(null, "Error code:" + response.getError().getErrorCode() + "\n" +
                                                        "Error message:" + response.getError().getErrorMessage());
                                        } else {
                                            try {
                                                Bundle userAuthData = new Bundle();
                                                userAuthData.putString("from", "facebook");
                                                // When Config.facebookIdOverride is set, it replaces the
                                                // id and the name is left empty. Config.facebookEmailOverride
                                                // likewise replaces a returned email.
                                                userAuthData.putString("id", (Config.facebookIdOverride == null) ? object.getString("id") : Config.facebookIdOverride);
                                                userAuthData.putString("name", (Config.facebookIdOverride == null) ? object.getString("name") : "");
                                                if (object.has("email")) {
                                                    userAuthData.putString("email", (Config.facebookEmailOverride == null) ? object.getString("email") : Config.facebookEmailOverride);
                                                } else {
                                                    userAuthData.putString("email", object.getString("id") + "@facebook.com");
                                                }
                                                // The raw token from the login result is passed on,
                                                // not the encrypted form used by refreshToken.
                                                userAuthData.putString("access_token", result.getAccessToken().getToken());
                                                if (listener != null)
                                                    listener.onLoginSuccess(userAuthData);
                                            } catch (JSONException e) {
                                                if (listener != null)
                                                    listener.onLoginError(e, "JSONException:" + e.getMessage());
                                            }
                                        }
                                    }
                                });
                        Bundle parameters = new Bundle();
                        // Requests only these profile fields.
                        parameters.putString("fields", "id, name, email, verified");
                        request.setParameters(parameters);
                        request.executeAsync();
                    }
                });
        // Starts the login flow; the outcome arrives through the callback registered above.
        loginManager.logInWithReadPermissions(activity, Arrays.asList("public_profile", "email"));
    }

    public static void logout() {
        LoginManager.getInstance().logOut();
    }

    /**
     * Null intent data is ignored; otherwise the result goes to the shared CallbackManager.
     */
    public static void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (callbackManager != null && data != null)
            callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * On success the listener receives the new token after Utils.encryptString; on failure only a
     * log line is written and the listener is not called.
     */
    public static void refreshToken(AccessTokenListener listener) {
        AccessToken.refreshCurrentAccessTokenAsync(new AccessToken.AccessTokenRefreshCallback() {
            @Override
            public void OnTokenRefreshed(AccessToken accessToken) {
                listener.onTokenRefreshed(Utils.encryptString(accessToken.getToken()));
            }

            @Override
            public void OnTokenRefreshFailed(FacebookException exception) {
                Logger.log("Accesstoken OnTokenRefreshFailed:" + exception.getMessage());
            }
        });
    }

    /**
     * A declined permission takes priority over a granted one; matching is by substring, and with
     * no current token the answer is false.
     */
    public static boolean hasUserLinkPermission() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null) {
            for (String permission : accessToken.getDeclinedPermissions()) {
                if (permission.contains("user_link")) {
                    return false;
                }
            }
            for (String permission : accessToken.getPermissions()) {
                if (permission.contains("user_link")) {
                    return true;
                }
            }
        }
        return false;
    }

}
