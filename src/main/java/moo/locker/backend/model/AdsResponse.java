/*
 * Holds an ad-list reply from the backend: the success and message fields from the base Response,
 * plus a reason and an array of Ad. The nested Deserializer builds it by hand from a JSON object,
 * reading each field by name and parsing every ads entry with a new Gson.
 */
package moo.locker.backend.model;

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

	public String reason = "";

	public Ad ads[];

	public static class Deserializer implements JsonDeserializer<AdsResponse> {

		@Override
		public AdsResponse deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
			Gson gson = new Gson();
			JsonObject jsonObject;
			try {
				// A JSON element that is not an object throws ClassCastException here and is
				// handed to a plain Gson parse of the base Response type.
				jsonObject = (JsonObject) json;
			} catch (ClassCastException e) {
				return (AdsResponse) gson.fromJson(json, Response.class);
			}
			AdsResponse response = new AdsResponse();
			response.success = jsonObject.get("success").getAsBoolean();
			response.message = jsonObject.get("message").getAsString();
			// When reason is absent it keeps its default empty string.
			if (jsonObject.get("reason") != null)
				response.reason = jsonObject.get("reason").getAsString();

			List<Ad> list = new ArrayList<>();
			JsonElement adsElem = jsonObject.get("ads");
			// A missing ads key, a JSON null or any non-array value leaves the list empty, so ads
			// ends up as a zero-length array.
			if (adsElem != null && adsElem.isJsonArray()) {
				for (JsonElement element : adsElem.getAsJsonArray()) {
					list.add(gson.fromJson((JsonObject) element, Ad.class));
				}
			}
			// ads is never null after this path, even with no entries.
			response.ads = list.toArray(new Ad[list.size()]);

			return response;
		}
	}
}
