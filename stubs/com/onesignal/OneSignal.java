// Stand-in for the OneSignal push SDK, whose push service can't be had here: it keeps the app's tags, subscription
// setting and opened-handler in memory; pushes come in through NotificationExtenderService (intent extra "json_payload").
// The player id is the System property onesignal.player_id (none set: not registered, idsAvailable never answers).
package com.onesignal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class OneSignal {
    private static final String TAG = "OneSignal";
    static Context appContext;
    static NotificationOpenedHandler notificationOpenedHandler;
    static OSInFocusDisplayOption inFocusDisplayOption = OSInFocusDisplayOption.InAppAlert;
    private static final Map<String, String> tags = new LinkedHashMap<>();
    private static boolean subscriptionSetting = true;

    public enum OSInFocusDisplayOption {
        None, InAppAlert, Notification
    }

    public interface NotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenResult result);
    }

    public interface IdsAvailableHandler {
        void idsAvailable(String userId, String registrationId);
    }

    public interface GetTagsHandler {
        void tagsAvailable(JSONObject tags);
    }

    public static class Builder {
        private final Context context;
        private OSInFocusDisplayOption displayOption = OSInFocusDisplayOption.InAppAlert;
        private NotificationOpenedHandler openedHandler;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder inFocusDisplaying(OSInFocusDisplayOption displayOption) {
            this.displayOption = displayOption;
            return this;
        }

        public Builder setNotificationOpenedHandler(NotificationOpenedHandler handler) {
            this.openedHandler = handler;
            return this;
        }

        public void init() {
            appContext = context.getApplicationContext();
            inFocusDisplayOption = displayOption;
            notificationOpenedHandler = openedHandler;
        }
    }

    public static Builder startInit(Context context) {
        return new Builder(context);
    }

    public static synchronized void setSubscription(boolean enable) {
        subscriptionSetting = enable;
    }

    public static void sendTag(String key, String value) {
        synchronized (tags) {
            if (value == null || value.isEmpty())
                tags.remove(key);
            else
                tags.put(key, value);
        }
    }

    public static void sendTags(String jsonString) {
        try {
            JSONObject json = new JSONObject(jsonString);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                sendTag(key, json.optString(key));
            }
        } catch (JSONException e) {
            Log.w(TAG, "sendTags: not a JSON object: " + jsonString);
        }
    }

    public static void getTags(GetTagsHandler handler) {
        JSONObject json;
        synchronized (tags) {
            json = new JSONObject(tags);
        }
        handler.tagsAvailable(json);
    }

    static String getUserId() {
        String id = System.getProperty("onesignal.player_id");
        return id == null || id.isEmpty() ? null : id;
    }

    public static void idsAvailable(final IdsAvailableHandler handler) {
        final String userId = getUserId();
        if (userId != null)
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    handler.idsAvailable(userId, null);
                }
            });
    }

    public static OSPermissionSubscriptionState getPermissionSubscriptionState() {
        boolean enabled = appContext != null && NotificationManagerCompat.from(appContext).areNotificationsEnabled();
        boolean setting;
        synchronized (OneSignal.class) {
            setting = subscriptionSetting;
        }
        return new OSPermissionSubscriptionState(new OSPermissionState(enabled), new OSSubscriptionState(setting, getUserId(), enabled));
    }
}
