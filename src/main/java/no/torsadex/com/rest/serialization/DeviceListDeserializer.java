/*
 * Unwraps the device array held under the "devices" key of a web service response object and turns
 * it into a list of Device objects, using its own default Gson instance.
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

import no.torsadex.com.rest.response.Device;

/**
 * Converts a device from the json format from the web serivce to the Device java Object.
 */
public class DeviceListDeserializer implements JsonDeserializer<List<Device>> {

    Gson gson = new GsonBuilder().create();
    Type deviceListType = new TypeToken<List<Device>>() {
    }.getType();

    @Override
    public List<Device> deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
        JsonElement devices = jsonElement.getAsJsonObject().get("devices");
        // Yields null when the key is absent, because Gson returns null for a null element.
        return gson.fromJson(devices, deviceListType);
    }

}
