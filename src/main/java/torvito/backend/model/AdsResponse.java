/*
 * Turns an ads reply from JSON into an AdsResponse by hand. It reads success and message, then the
 * optional reason and no_offer, then maps each element of ads through a fresh Gson. A fresh Gson
 * has no adapters registered, so the nested parses never reach this deserializer again.
 */
package torvito.backend.model;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class AdsResponse extends Response {
    public boolean no_offer;
    public String ads_reason = "";

    public Ad[] ads;

    public static class Deserializer implements JsonDeserializer<AdsResponse> {

        @Override
        public AdsResponse deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            Gson gson = new Gson();

            JsonObject obj;
            try {
                // A non-object element, such as an array or primitive, fails this cast and goes to
                // the plain Response parse below.
                obj = (JsonObject) json;
            } catch (ClassCastException e) {
                return (AdsResponse) gson.fromJson(json, Response.class);
            }

            AdsResponse response = new AdsResponse();
            // success and message are required: a missing key makes get return null, and the
            // chained call then throws NullPointerException.
            response.success = obj.get("success").getAsBoolean();
            response.message = obj.get("message").getAsString();
            if (obj.get("reason") != null) {
                response.ads_reason = obj.get("reason").getAsString();
            }
            // no_offer is optional too and stays false when absent.
            if (obj.get("no_offer") != null) {
                response.no_offer = obj.get("no_offer").getAsBoolean();
            }

            // ads is never left null: an absent or non-array ads key yields a zero-length array,
            // and each element must be an object or the cast throws ClassCastException.
            List<Ad> list = new ArrayList<>();

            JsonElement _ads = obj.get("ads");
            if (_ads != null && _ads.isJsonArray()) {
                for (JsonElement ele : _ads.getAsJsonArray()) {
                    JsonObject _ad = (JsonObject) ele;
                    Ad ad = gson.fromJson(_ad, Ad.class);
                    list.add(ad);
                }
            }

            response.ads = list.toArray(new Ad[list.size()]);

            return response;
        }
    }
}
