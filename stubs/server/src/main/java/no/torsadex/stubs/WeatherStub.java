package no.torsadex.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/**
 * Stand-in for the weather forecast source (Yr-style XML) a GUI's weather elements name: an HTTP
 * server on 127.0.0.1 port 8082. For each place in stubs/server/data/weather.json it serves
 * /forecast/PLACE/forecast.xml, a tabular forecast of six-hour periods from today's midnight
 * (local time) for the data's number of days, each period taking the place's slot for that time
 * of day, and /forecast/PLACE/now.txt, the current period's temperature as plain text.
 * {@link #stop} takes it off the network.
 */
public class WeatherStub {

    public static final int PORT = 8082;

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    private static WeatherStub running;

    private final HttpServer server;
    private JsonObject data;
    private int requests;

    private WeatherStub() throws IOException {
        server = Servers.bind(PORT);
        server.createContext("/", this::handle);
        server.start();
    }

    public static synchronized WeatherStub start() throws IOException {
        if (running == null || !Servers.isCurrent(PORT, running.server)) {
            running = new WeatherStub();
        }
        synchronized (running) {
            running.data = Servers.data("weather.json");
            running.requests = 0;
        }
        return running;
    }

    public static synchronized void stop() {
        if (running != null) {
            running.server.stop(0);
            running = null;
        }
    }

    /** How many forecasts were asked for since the start. */
    public synchronized int requests() {
        return requests;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        JsonObject place = parts.length == 4 && parts[1].equals("forecast")
                ? data.getAsJsonObject("places").getAsJsonObject(parts[2]) : null;
        if (place != null && parts[3].equals("forecast.xml")) {
            requests++;
            send(exchange, "text/xml; charset=UTF-8", forecast(place));
        } else if (place != null && parts[3].equals("now.txt")) {
            JsonObject slot = place.getAsJsonArray("slots").get(LocalDateTime.now().getHour() / 6).getAsJsonObject();
            send(exchange, "text/plain; charset=UTF-8", String.format(Locale.US, "%s %.1f °C",
                    place.get("name").getAsString(), slot.get("temperature").getAsFloat()));
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        }
    }

    private String forecast(JsonObject place) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<weatherdata>\n")
                .append("  <location><name>").append(place.get("name").getAsString()).append("</name></location>\n")
                .append("  <forecast>\n    <tabular>\n");
        JsonArray slots = place.getAsJsonArray("slots");
        LocalDateTime from = LocalDate.now().atStartOfDay();
        for (int i = 0; i < data.get("days").getAsInt() * 4; i++, from = from.plusHours(6)) {
            JsonObject slot = slots.get(i % 4).getAsJsonObject();
            xml.append(String.format(Locale.US, "      <time from=\"%s\" to=\"%s\" period=\"%d\">\n"
                            + "        <symbol number=\"%d\" name=\"%s\"/>\n"
                            + "        <windDirection deg=\"%.1f\"/>\n"
                            + "        <windSpeed mps=\"%.1f\"/>\n"
                            + "        <temperature unit=\"celsius\" value=\"%.1f\"/>\n      </time>\n",
                    TIME.format(from), TIME.format(from.plusHours(6)), i % 4, slot.get("symbol").getAsInt(), slot.get("name").getAsString(),
                    slot.get("windDirection").getAsFloat(), slot.get("windSpeed").getAsFloat(),
                    slot.get("temperature").getAsFloat()));
        }
        return xml.append("    </tabular>\n  </forecast>\n</weatherdata>\n").toString();
    }

    private static void send(HttpExchange exchange, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        exchange.close();
    }
}
