/*
 * The body of postTelemetry: a title, a message and a string-to-string property map, all set in
 * the constructor.
 */
package no.torsadex.com.rest.request;

import java.util.Map;

/**
 * A telemetry event sent to the web service.
 */
public class TelemetryMessage {

    public String title;
    public String message;
    public Map<String, String> properties;

    public TelemetryMessage(String title, String message, Map<String, String> properties) {
        this.title = title;
        this.message = message;
        this.properties = properties;
    }

}
