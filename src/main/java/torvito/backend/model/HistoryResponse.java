/*
 * Deserializes a history reply into two mixed lists, pending and completed, after reading the
 * shared success and message fields. processData decides each entry's type from its keys and maps
 * it with a fresh Gson that has no adapters. Input that is not a JSON object goes to a plain
 * Response parse.
 */
package torvito.backend.model;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class HistoryResponse extends Response {
    public Object[] pending;
    public Object[] completed;

    public static class Deserializer implements JsonDeserializer<HistoryResponse> {
        @Override
        public HistoryResponse deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            Gson gson = new Gson();

            JsonObject obj;
            try {
                obj = (JsonObject) json;
            } catch (ClassCastException e) {
                return (HistoryResponse) gson.fromJson(json, Response.class);
            }

            HistoryResponse r = new HistoryResponse();
            // success, message, pending and completed are all required. A missing key throws
            // NullPointerException, and a pending or completed value that is not an array throws
            // IllegalStateException.
            r.success = obj.get("success").getAsBoolean();
            r.message = obj.get("message").getAsString();

            List<Object> pending = processData(obj.get("pending").getAsJsonArray(), gson);
            r.pending = pending.toArray(new Object[pending.size()]);
            List<Object> completed = processData(obj.get("completed").getAsJsonArray(), gson);
            r.completed = completed.toArray(new Object[completed.size()]);

            return r;
        }

        /**
         * The checks run in a fixed order, ad_id, then r_name, then id with name, and the first
         * one holding a non-empty string wins; an entry matching none is dropped. For example,
         * {"ad_id":"","r_name":"x"} skips the Ad branch and becomes a Referrer.
         */
        private List<Object> processData(JsonArray ja, Gson gson) {
            List<Object> result = new ArrayList<>();
            for (JsonElement je : ja) {
                // Each element must be a JSON object; anything else throws ClassCastException and
                // aborts the whole parse.
                JsonObject obj = (JsonObject) je;

                if (obj.has("ad_id")) {
                    String ad_id = null;
                    try {
                        // getAsString throws UnsupportedOperationException for null or object
                        // values; catching it leaves ad_id null, so the entry falls through to the
                        // next check.
                        ad_id = obj.get("ad_id").getAsString();
                    } catch (UnsupportedOperationException e) {
                    }
                    if (ad_id != null && !ad_id.isEmpty()) {
                        Ad ad = gson.fromJson(obj, Ad.class);
                        result.add(ad);
                        continue;
                    }
                }

                if (obj.has("r_name")) {
                    String r_name = null;
                    try {
                        // Same fallback as for ad_id: a null or object r_name moves the entry on
                        // to the id and name check.
                        r_name = obj.get("r_name").getAsString();
                    } catch (UnsupportedOperationException e) {
                    }
                    if (r_name != null && !r_name.isEmpty()) {
                        Referrer referrer = gson.fromJson(obj, Referrer.class);
                        result.add(referrer);
                        continue;
                    }
                }

                // The check needs an id key, but the value tested is name; an entry without name is
                // dropped.
                if (obj.has("id") && obj.has("name")) {
                    String name = null;
                    try {
                        name = obj.get("name").getAsString();
                    } catch (UnsupportedOperationException e) {
                    }
                    if (name != null && !name.isEmpty()) {
                        Cashback cashback = gson.fromJson(obj, Cashback.class);
                        result.add(cashback);
                        continue;
                    }
                }
            }

            return result;
        }

    }
}
