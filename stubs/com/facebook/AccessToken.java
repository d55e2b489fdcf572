// Stand-in for the Facebook Android SDK, whose sign-in service can't be had here: a login signs in the account named by the
// System properties facebook.account (user id), facebook.name, facebook.email, facebook.token, read when the login starts;
// without facebook.account the login fails through the registered callback. Logout clears it.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class AccessToken {
    private static AccessToken current;

    private final String token;
    private final String userId;
    private final Set<String> permissions;
    private final Set<String> declinedPermissions;
    // The signed-in profile fields the Graph /me request answers with (stand-in only).
    final String name;
    final String email;

    public AccessToken(String token, String userId, String name, String email, Collection<String> permissions) {
        this.token = token;
        this.userId = userId;
        this.name = name;
        this.email = email;
        this.permissions = Collections.unmodifiableSet(new HashSet<>(permissions));
        this.declinedPermissions = Collections.emptySet();
    }

    public interface AccessTokenRefreshCallback {
        void OnTokenRefreshed(AccessToken accessToken);

        void OnTokenRefreshFailed(FacebookException exception);
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return current;
    }

    public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }

    public static void refreshCurrentAccessTokenAsync(final AccessTokenRefreshCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AccessToken token = getCurrentAccessToken();
                if (callback == null)
                    return;
                if (token != null)
                    callback.OnTokenRefreshed(token);
                else
                    callback.OnTokenRefreshFailed(new FacebookException("No current access token to refresh"));
            }
        });
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public Set<String> getPermissions() {
        return permissions;
    }

    public Set<String> getDeclinedPermissions() {
        return declinedPermissions;
    }
}
