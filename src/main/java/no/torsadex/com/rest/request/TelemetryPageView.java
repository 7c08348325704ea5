/*
 * The body of postTelemetryPageView, giving a viewed page's name and its URL.
 */
package no.torsadex.com.rest.request;

/**
 * A page view telemetry event sent to the web service.
 */
public class TelemetryPageView {

    public String name;
    public String url;

    public TelemetryPageView(String name, String url) {
        this.name = name;
        this.url = url;
    }

}
