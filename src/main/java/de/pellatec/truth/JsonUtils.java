/*
 * Gson helpers that read an optional member and parse text into an object. Both turn JSON null
 * into Java null.
 */
package de.pellatec.truth;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public abstract class JsonUtils {
   public static final com.google.gson.JsonElement getJsonElement(JsonObject jsonObject, String name) {
      // Gives null both for a missing name and for an explicit JSON null, so callers can't tell
      // the two apart.
      return jsonObject.has(name) && !(jsonObject.get(name) instanceof com.google.gson.JsonNull) ? jsonObject.get(name) : null;
   }

   public static final com.google.gson.JsonObject parseJsonObject(String json) {
      com.google.gson.JsonElement jsonElement = JsonParser.parseString(json);
      // getAsJsonObject throws when the text parses to an array or a primitive, for example "[1]".
      return jsonElement != null && !(jsonElement instanceof com.google.gson.JsonNull) ? jsonElement.getAsJsonObject() : null;
   }
}
