/*
 * Unwraps the array under the "trafficServers" key of a response object into a list of
 * TrafficServerInfo objects, using its own plain Gson instance rather than the passed context.
 */
package no.torsadex.com.rest.serialization;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import no.torsadex.com.rest.response.TrafficServerInfo;

public class TrafficServerInfoDeserializer implements JsonDeserializer<List<TrafficServerInfo>> {

    Gson gson = new GsonBuilder().create();
    /**
     * The anonymous TypeToken subclass keeps the generic element type so Gson builds
     * TrafficServerInfo elements.
     */
    Type trafficServerInfoListType = new TypeToken<List<TrafficServerInfo>>() {
    }.getType();

    @Override
    public List<TrafficServerInfo> deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
        JsonElement trafficServers = jsonElement.getAsJsonObject().get("trafficServers");
        return gson.fromJson(trafficServers, trafficServerInfoListType);
    }

}
