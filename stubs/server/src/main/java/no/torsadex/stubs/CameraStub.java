package no.torsadex.stubs;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stand-in for the network cameras a GUI names: an HTTP server on 127.0.0.1 port 8081 serving,
 * for each camera in stubs/server/data/cameras.json, an MJPEG stream (/NAME/video.mjpg,
 * multipart JPEG frames it draws) and single stills (/NAME/image.jpg), behind Basic or Digest
 * authentication when the camera has a user. The Authorization header of every request is kept
 * per path for a test to read; {@link #dropStreams} ends the open streams as a lost link would.
 */
public class CameraStub {

    public static final int PORT = 8081;
    private static final Pattern PARAMETER = Pattern.compile("(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|([^\\s,]*))");

    private static CameraStub running;

    private final HttpServer server;
    private JsonObject data;
    private final Map<String, List<String>> received = new HashMap<>();
    private volatile int streamGeneration;

    private CameraStub() throws IOException {
        System.setProperty("java.awt.headless", "true");
        server = Servers.bind(PORT);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    public static synchronized CameraStub start() throws IOException {
        if (running == null || !Servers.isCurrent(PORT, running.server)) {
            running = new CameraStub();
        }
        synchronized (running) {
            running.data = Servers.data("cameras.json");
            running.received.clear();
        }
        return running;
    }

    /** The Authorization headers (empty when none) of the requests for path, in order. */
    public synchronized List<String> received(String path) {
        List<String> list = received.get(path);
        return list == null ? new ArrayList<String>() : new ArrayList<>(list);
    }

    /** Ends every open stream, as a camera that goes off the network. */
    public void dropStreams() {
        streamGeneration++;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        JsonObject camera;
        synchronized (this) {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            String path = exchange.getRequestURI().getPath();
            if (!received.containsKey(path)) {
                received.put(path, new ArrayList<String>());
            }
            received.get(path).add(authorization == null ? "" : authorization);
            camera = parts.length == 3 ? data.getAsJsonObject("cameras").getAsJsonObject(parts[1]) : null;
        }
        if (camera == null || !(parts[2].equals("video.mjpg") || parts[2].equals("image.jpg"))) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        if (!authorized(exchange, camera, parts[1])) {
            return;
        }
        if (parts[2].equals("image.jpg")) {
            send(exchange, 200, "image/jpeg", frame(camera, 0));
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace; boundary=frame");
        exchange.sendResponseHeaders(200, 0);
        int generation = streamGeneration;
        try (OutputStream out = exchange.getResponseBody()) {
            for (int n = 1; generation == streamGeneration; n++) {
                byte[] jpeg = frame(camera, n);
                out.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n")
                        .getBytes(StandardCharsets.US_ASCII));
                out.write(jpeg);
                out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                Thread.sleep(data.get("frameIntervalMs").getAsLong());
            }
        } catch (IOException | InterruptedException e) {
            // the viewer went away
        }
        exchange.close();
    }

    /** Checks the camera's user, answering 401 with its challenge when it fails. */
    private boolean authorized(HttpExchange exchange, JsonObject camera, String realm) throws IOException {
        if (!camera.has("user")) {
            return true;
        }
        String user = camera.get("user").getAsString();
        String password = camera.get("password").getAsString();
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        boolean digest = camera.get("auth").getAsString().equals("Digest");
        if (authorization != null) {
            if (!digest && authorization.equals("Basic " + Base64.getEncoder().encodeToString(
                    (user + ":" + password).getBytes(StandardCharsets.ISO_8859_1)))) {
                return true;
            }
            if (digest && authorization.startsWith("Digest ")) {
                Map<String, String> p = new HashMap<>();
                Matcher m = PARAMETER.matcher(authorization.substring(7));
                while (m.find()) {
                    p.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
                }
                String ha1 = Servers.md5(user + ":" + realm + ":" + password, StandardCharsets.ISO_8859_1);
                String ha2 = Servers.md5(exchange.getRequestMethod() + ":" + p.get("uri"), StandardCharsets.ISO_8859_1);
                String expected = p.containsKey("qop")
                        ? Servers.md5(ha1 + ":" + p.get("nonce") + ":" + p.get("nc") + ":" + p.get("cnonce") + ":" + p.get("qop") + ":" + ha2, StandardCharsets.ISO_8859_1)
                        : Servers.md5(ha1 + ":" + p.get("nonce") + ":" + ha2, StandardCharsets.ISO_8859_1);
                if (user.equals(p.get("username")) && expected.equals(p.get("response"))
                        && exchange.getRequestURI().getRawPath().equals(p.get("uri"))) {
                    return true;
                }
            }
        }
        exchange.getResponseHeaders().set("WWW-Authenticate", digest
                ? "Digest realm=\"" + realm + "\", nonce=\"" + UUID.randomUUID() + "\", qop=\"auth\", algorithm=MD5"
                : "Basic realm=\"" + realm + "\"");
        send(exchange, 401, "text/plain", new byte[0]);
        return false;
    }

    /** A JPEG frame drawn from the camera's data: its colour, its label and the frame number. */
    private static byte[] frame(JsonObject camera, int number) throws IOException {
        BufferedImage image = new BufferedImage(camera.get("width").getAsInt(), camera.get("height").getAsInt(),
                BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.decode(camera.get("color").getAsString()));
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, image.getHeight() / 8));
        g.drawString(camera.get("label").getAsString() + " #" + number, image.getWidth() / 10, image.getHeight() / 2);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}
