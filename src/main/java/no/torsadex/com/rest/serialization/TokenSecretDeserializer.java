/*
 * Reads a token id and secret from the "tokenId" and "tokenSecret" members of a JSON object and
 * returns them as a pair, id first.
 */
package no.torsadex.com.rest.serialization;

import android.util.Pair;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class TokenSecretDeserializer implements JsonDeserializer<Pair<String, String>> {

    @Override
    public Pair<String, String> deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {

        JsonObject jsonObject = jsonElement.getAsJsonObject();

        JsonElement id = jsonObject.get("tokenId");
        JsonElement secret = jsonObject.get("tokenSecret");

        // If either member is missing the result is null rather than a half-filled pair; a
        // non-object input makes getAsJsonObject throw.
        if(id != null && secret != null)
            return new Pair<String, String>(id.getAsString(), secret.getAsString());

        return null;
    }

}
