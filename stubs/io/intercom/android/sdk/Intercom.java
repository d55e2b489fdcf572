// Stand-in for the Intercom support-chat SDK, whose service can't be had here: it keeps the registered user, attributes
// and launcher visibility in memory and writes every call to the Android log (tag "Intercom"); the messenger cannot open.
package io.intercom.android.sdk;

import android.app.Application;
import android.util.Log;

import io.intercom.android.sdk.identity.Registration;

import java.util.HashMap;
import java.util.Map;

public class Intercom {
    private static final String TAG = "Intercom";
    public static final Visibility VISIBLE = Visibility.VISIBLE;
    public static final Visibility GONE = Visibility.GONE;
    private static Intercom client;

    private String userId;
    private boolean registered;
    private final Map<String, Object> attributes = new HashMap<>();
    private Visibility launcherVisibility = GONE;

    public enum Visibility {
        VISIBLE, GONE
    }

    public static synchronized void initialize(Application application, String apiKey, String appId) {
        if (client == null)
            client = new Intercom();
        Log.i(TAG, "initialize " + appId);
    }

    public static synchronized Intercom client() {
        if (client == null)
            client = new Intercom();
        return client;
    }

    public synchronized void registerUnidentifiedUser() {
        userId = null;
        registered = true;
        Log.i(TAG, "registerUnidentifiedUser");
    }

    public synchronized void registerIdentifiedUser(Registration registration) {
        userId = registration.getUserId();
        registered = true;
        if (registration.getUserAttributes() != null)
            attributes.putAll(registration.getUserAttributes().getAttributes());
        Log.i(TAG, "registerIdentifiedUser " + userId);
    }

    public void handlePushMessage() {
        Log.i(TAG, "handlePushMessage");
    }

    public synchronized void setLauncherVisibility(Visibility visibility) {
        launcherVisibility = visibility;
        Log.i(TAG, "setLauncherVisibility " + visibility);
    }

    public synchronized void updateUser(UserAttributes userAttributes) {
        attributes.putAll(userAttributes.getAttributes());
        Log.i(TAG, "updateUser " + userAttributes.getAttributes());
    }

    public void logEvent(String eventName) {
        Log.i(TAG, "logEvent " + eventName);
    }

    public void logEvent(String eventName, Map<String, ?> metaData) {
        Log.i(TAG, "logEvent " + eventName + " " + metaData);
    }

    public synchronized void logout() {
        userId = null;
        registered = false;
        attributes.clear();
        Log.i(TAG, "logout");
    }

    public void displayMessenger() {
        Log.w(TAG, "displayMessenger: the Intercom messenger is not available here");
    }
}
