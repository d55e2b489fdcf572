/*
 * Builds a dialog description from JSON. title, content and cover are copied when present, buttons
 * become DialogButtonResponse objects through the Gson from App.getGson(), isTextMarkdown defaults
 * to false, and list becomes an ordered string map. Keys left out stay null, except the markdown
 * flag. Input that is not a JSON object falls back to a plain Gson parse of DialogResponse.
 */
package torvito.backend.model;

import torvito.core.App;
import torvito.core.Logger;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;

public class DialogResponse {
    public String title;
    public String content;
    public String cover;
    public boolean isTextMarkdown;
    public DialogButtonResponse[] buttons;
    public Map<String, String> list;

    public static class Deserializer implements JsonDeserializer<DialogResponse> {
        @Override
        public DialogResponse deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            Gson gson = new Gson();

            JsonObject obj;
            try {
                obj = (JsonObject) json;
            } catch (ClassCastException e) {
                return gson.fromJson(json, DialogResponse.class);
            }

            DialogResponse dialogResponse = new DialogResponse();

            if (obj.has("title")) {
                // A key that is present with a null value still passes has, and getAsString on
                // JsonNull throws UnsupportedOperationException.
                dialogResponse.title = obj.get("title").getAsString();
            }
            if (obj.has("content")) {
                dialogResponse.content = obj.get("content").getAsString();
            }
            if (obj.has("cover")) {
                dialogResponse.cover = obj.get("cover").getAsString();
            }
            if (obj.has("buttons")) {
                Logger.debug("buttons:" + obj.get("buttons").getAsJsonArray());
                JsonArray jsAry = obj.get("buttons").getAsJsonArray();
                // The array is turned back into text and parsed again, so the button mapping runs
                // through the Gson from App.getGson() rather than the bare Gson created above.
                String data = jsAry.toString();
                dialogResponse.buttons = App.getGson().fromJson(data, DialogButtonResponse[].class);
            }
            if (obj.has("isTextMarkdown")) {
                dialogResponse.isTextMarkdown = obj.get("isTextMarkdown").getAsBoolean();
            } else {
                dialogResponse.isTextMarkdown = false;
            }
            if (obj.has("list")) {
                JsonObject jsObj = obj.getAsJsonObject("list");
                dialogResponse.list = processData(jsObj);
            }
            return dialogResponse;
        }

        private Map<String, String> processData(JsonObject obj) {
            // LinkedHashMap keeps the JSON key order, and each value is read as a string. For
            // example, {"a":"x","b":2} yields a=x then b=2, while an object value throws.
            Map<String, String> list = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> es : obj.entrySet()) {
                list.put(es.getKey(), es.getValue().getAsString());
            }
            return list;
        }
    }
}
