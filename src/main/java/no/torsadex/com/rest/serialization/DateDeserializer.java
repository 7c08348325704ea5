package no.torsadex.com.rest.serialization;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import no.torsadex.Debugger;

/**
 * Reads dates from the web service in the format yyyy-MM-dd'T'HH:mm:ss, the same format the
 * project list deserializer uses. A trailing fraction or zone designator is ignored.
 */
public class DateDeserializer implements JsonDeserializer<Date> {

    @Override
    public Date deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
        if (jsonElement == null || jsonElement.isJsonNull() || jsonElement.getAsString().length() == 0) {
            return null;
        }

        // A new format per call: SimpleDateFormat is not thread safe and responses are parsed
        // on several threads. parse() ignores the text after the seconds.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        try {
            return dateFormat.parse(jsonElement.getAsString());
        } catch (ParseException e) {
            Debugger.e("webservice", "Unable to parse date " + jsonElement.getAsString());
            throw new JsonParseException(e);
        }
    }

}
