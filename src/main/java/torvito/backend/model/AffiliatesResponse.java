/*
 * Deserializes an affiliates reply by hand, reading only the affiliates array and mapping each
 * object in it to an Affiliate through a fresh Gson with no adapters. Input that is not a JSON
 * object is passed to a plain Response parse instead.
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

public class AffiliatesResponse extends Response {
    public Affiliate[] affiliates;

    public static class Deserializer implements JsonDeserializer<AffiliatesResponse> {
        @Override
        public AffiliatesResponse deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            Gson gson = new Gson();

            JsonObject obj;
            try {
                obj = (JsonObject) json;
            } catch (ClassCastException e) {
                return (AffiliatesResponse) gson.fromJson(json, Response.class);
            }

            AffiliatesResponse r = new AffiliatesResponse();
            // affiliates is required: a missing key throws NullPointerException, and a non-array
            // value makes getAsJsonArray throw IllegalStateException.
            r.affiliates = getAffiliates(obj.get("affiliates").getAsJsonArray(), gson);

            return r;
        }

        private Affiliate[] getAffiliates(JsonArray ja, Gson gson) {
            List<Affiliate> affiliates = new ArrayList<>();

            // An empty array returns a zero-length result at once; in a non-empty array every
            // element must be an object or the cast throws.
            if (ja.size() == 0) {
                return affiliates.toArray(new Affiliate[0]);
            }

            if (ja.isJsonArray()) {
                for (JsonElement ele : ja.getAsJsonArray()) {
                    JsonObject obj = (JsonObject) ele;
                    Affiliate affiliate = gson.fromJson(obj, Affiliate.class);
                    affiliates.add(affiliate);
                }
            }

            return affiliates.toArray(new Affiliate[affiliates.size()]);
        }
    }
}
