// Stand-in for the OneSignal push SDK, whose push service can't be had here: it keeps the app's tags, subscription
// setting and opened-handler in memory; pushes come in through NotificationExtenderService (intent extra "json_payload").
// The payload is read from JSON with these field names: title, body, additionalData (object),
// actionButtons (array of {id, text}).
package com.onesignal;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class OSNotificationPayload {
    public String title;
    public String body;
    public JSONObject additionalData;
    public List<ActionButton> actionButtons;
    public String rawPayload;

    public static class ActionButton {
        public String id;
        public String text;
    }

    static OSNotificationPayload fromJson(String json) {
        OSNotificationPayload payload = new OSNotificationPayload();
        payload.rawPayload = json;
        JSONObject object;
        try {
            object = new JSONObject(json);
        } catch (Exception e) {
            return payload;
        }
        payload.title = object.optString("title", null);
        payload.body = object.optString("body", null);
        payload.additionalData = object.optJSONObject("additionalData");
        JSONArray buttons = object.optJSONArray("actionButtons");
        if (buttons != null) {
            payload.actionButtons = new ArrayList<>();
            for (int i = 0; i < buttons.length(); i++) {
                JSONObject item = buttons.optJSONObject(i);
                if (item == null)
                    continue;
                ActionButton button = new ActionButton();
                button.id = item.optString("id", null);
                button.text = item.optString("text", null);
                payload.actionButtons.add(button);
            }
        }
        return payload;
    }
}
