/*
 * Deserializes install steps into an ordered map from each step key to a LangItems that holds an
 * optional video string and per-language texts. Only list is read, and a missing list leaves the
 * field null. Input that is not a JSON object goes to a plain Gson parse of InstallStepResponse.
 */
package torvito.backend.model;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;

public class InstallStepResponse extends Response {
    public Map<String, LangItems> list;

    public static class Deserializer implements JsonDeserializer<InstallStepResponse> {
        @Override
        public InstallStepResponse deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            Gson gson = new Gson();

            JsonObject obj;
            try {
                obj = (JsonObject) json;
            } catch (ClassCastException e) {
                return gson.fromJson(json, InstallStepResponse.class);
            }

            InstallStepResponse r = new InstallStepResponse();
            if (obj.has("list")) {
                JsonObject jsObj = obj.getAsJsonObject("list");
                r.list = processData(jsObj);
            }

            return r;
        }

        private Map<String, LangItems> processData(JsonObject obj) {
            // LinkedHashMap keeps the step order. For example,
            // {"s1":{"video":"v","lang":{"en":"Tap"}}} yields s1 mapped to video v and lang
            // {en=Tap}.
            Map<String, LangItems> list = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> es : obj.entrySet()) {
                // Each step value must be an object, or getAsJsonObject throws
                // IllegalStateException.
                JsonObject child = es.getValue().getAsJsonObject();

                LangItems item = new LangItems();
                if (child.has("video")) {
                    item.setVideo(child.get("video").getAsString());
                }
                if (child.has("lang")) {
                    JsonObject objLang = child.get("lang").getAsJsonObject();
                    for (Map.Entry<String, JsonElement> e : objLang.entrySet()) {
                        // Every lang value goes through getAsString, so text or numbers work but a
                        // nested object throws.
                        item.setLang(e.getKey(), e.getValue().getAsString());
                    }
                }
                list.put(es.getKey(), item);
            }

            return list;
        }
    }
}
