package no.torsadex.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the vendor's web service (sign-in and project server), an HTTP server on
 * 127.0.0.1 port 80 (the app builds its base URL from a bare host, so it can't name a port).
 * Users, projects and GUI files come from the files in stubs/server/data, and so do the latest
 * app or system version and its package (served without login under /software/); tokens it issues are
 * checked on every call (401 when bad), and everything the app sends is kept in
 * {@link #received} for a test to read. One server runs per JVM; {@link #start} gives it with
 * its data loaded afresh.
 */
public class WebServiceStub {

    public static final File DATA = new File(System.getProperty("user.dir"), "stubs/server/data");

    private static WebServiceStub running;

    private final HttpServer server;
    private JsonObject data;
    /** tokenId to [tokenSecret, user index]. */
    private final Map<String, String[]> tokens = new HashMap<>();
    private final Set<String> raisedEvents = new HashSet<>();
    /** "METHOD path" to the error status a test made the server answer it with. */
    private final Map<String, Integer> faults = new HashMap<>();
    /** "METHOD path" to the bodies received, in order. */
    private final Map<String, List<String>> received = new HashMap<>();

    private WebServiceStub() throws IOException {
        server = Servers.bind(80);
        server.createContext("/", this::handle);
        server.start();
    }

    public static synchronized WebServiceStub start() throws IOException {
        if (running == null || !Servers.isCurrent(80, running.server)) {
            running = new WebServiceStub();
        }
        running.load();
        return running;
    }

    private synchronized void load() throws IOException {
        data = Servers.data("webservice.json");
        tokens.clear();
        raisedEvents.clear();
        faults.clear();
        received.clear();
    }

    /** The address typed in the login form's server field. */
    public String address() {
        return "127.0.0.1";
    }

    public synchronized List<String> received(String methodAndPath) {
        List<String> bodies = received.get(methodAndPath);
        return bodies == null ? new ArrayList<String>() : new ArrayList<>(bodies);
    }

    /** The server fails "METHOD path" with the given status until the next start. */
    public synchronized void fail(String methodAndPath, int status) {
        faults.put(methodAndPath, status);
    }

    /** The server answers "METHOD path" from its data again. */
    public synchronized void heal(String methodAndPath) {
        faults.remove(methodAndPath);
    }

    public synchronized boolean isValidToken(String tokenId) {
        return tokens.containsKey(tokenId);
    }

    /** The server side of a revoked token: later calls with it get 401. */
    public synchronized void revoke(String tokenId) {
        tokens.remove(tokenId);
    }

    /** The server side of a GUI assignment: null projectId removes it. */
    public synchronized void setGuiSelection(String username, String projectId, String guiId) {
        JsonObject user = user(username);
        if (projectId == null) {
            user.remove("guiSelection");
        } else {
            JsonObject selection = new JsonObject();
            selection.addProperty("projectId", projectId);
            selection.addProperty("guiId", guiId);
            user.add("guiSelection", selection);
        }
    }

    /** The server side of an access change: the projects the user may reach from now on. */
    public synchronized void setProjects(String username, String... projectIds) {
        JsonArray projects = new JsonArray();
        for (String id : projectIds) {
            projects.add(id);
        }
        user(username).add("projects", projects);
    }

    /** The latest app or system version the data offers, for a test to change. */
    public synchronized JsonObject software() {
        return data.getAsJsonObject("software");
    }

    public synchronized JsonObject project(String id) {
        for (JsonElement project : data.getAsJsonArray("projects")) {
            if (project.getAsJsonObject().get("id").getAsString().equals(id)) {
                return project.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject user(String username) {
        for (JsonElement user : data.getAsJsonArray("users")) {
            if (user.getAsJsonObject().get("username").getAsString().equals(username)) {
                return user.getAsJsonObject();
            }
        }
        return null;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath();
        byte[] body = readAll(exchange.getRequestBody());
        try {
            File software = new File(DATA, URLDecoder.decode(path, "UTF-8"));
            if (path.startsWith("/software/") && software.isFile()) {
                // the update package the app downloads (its size read with HEAD first), no login
                byte[] file = Files.readAllBytes(software.toPath());
                exchange.getResponseHeaders().set("Content-Length", String.valueOf(file.length));
                send(exchange, 200, file, "application/octet-stream");
                return;
            }
            if (!path.startsWith("/api/v1/")) {
                page(exchange, path, exchange.getRequestURI().getRawQuery());
                return;
            }
            path = path.substring("/api/v1/".length());
            List<String> bodies = received.get(method + " " + path);
            if (bodies == null) {
                received.put(method + " " + path, bodies = new ArrayList<>());
            }
            bodies.add(new String(body, StandardCharsets.UTF_8));
            if (method.equals("POST") && path.equals("tokens")) {
                createToken(exchange);
                return;
            }
            JsonObject user = authorized(exchange.getRequestHeaders().getFirst("Authorization"));
            if (user == null) {
                reply(exchange, 401, null);
                return;
            }
            if (faults.containsKey(method + " " + path)) {
                reply(exchange, faults.get(method + " " + path), null);
                return;
            }
            route(exchange, method, path, user);
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply(exchange, 500, null);
        }
    }

    private void route(HttpExchange exchange, String method, String path, JsonObject user) throws IOException {
        Matcher m;
        String request = method + " " + path;
        if (request.equals("GET version")) {
            reply(exchange, 200, data.get("version"));
        } else if ((m = match("DELETE tokens/([^/]+)", request)) != null) {
            tokens.remove(m.group(1));
            reply(exchange, 200, null);
        } else if (request.equals("GET users/self")) {
            JsonObject self = new JsonObject();
            for (String key : new String[]{"id", "name", "eMail", "phone"}) {
                self.add(key, user.get(key));
            }
            reply(exchange, 200, self);
        } else if (request.equals("GET projects")) {
            JsonArray projects = new JsonArray();
            for (JsonElement id : user.getAsJsonArray("projects")) {
                projects.add(project(id.getAsString()));
            }
            JsonObject list = new JsonObject();
            list.add("projects", projects);
            reply(exchange, 200, list);
        } else if ((m = match("GET projects/([^/]+)", request)) != null) {
            JsonObject project = project(m.group(1));
            reply(exchange, project == null ? 404 : owns(user, m.group(1)) ? 200 : 403, project);
        } else if (request.equals("GET clients/self/guiselection")) {
            JsonElement selection = user.get("guiSelection");
            reply(exchange, selection == null ? 204 : 200, selection);
        } else if (request.equals("GET clients/self/configuration")) {
            reply(exchange, 200, data.get("configuration"));
        } else if (request.equals("GET trafficservers")) {
            JsonObject list = new JsonObject();
            list.add("trafficServers", data.get("trafficServers"));
            reply(exchange, 200, list);
        } else if ((m = match("GET controllers/([^/]+)", request)) != null) {
            reply(exchange, 200, controller(m.group(1)));
        } else if ((m = match("POST clients/self/events/([^/]+)", request)) != null) {
            raisedEvents.add(m.group(1));
            reply(exchange, 200, null);
        } else if ((m = match("DELETE clients/self/events/([^/]+)", request)) != null) {
            reply(exchange, raisedEvents.remove(m.group(1)) ? 200 : 404, null);
        } else if ((m = match("POST projects/([^/]+)/guis/rebuild", request)) != null) {
            reply(exchange, owns(user, m.group(1)) ? 200 : 403, null);
        } else if ((m = match("GET projects/([^/]+)/guis/([^/]+)/files/([^/]+)", request)) != null) {
            File file = new File(new File(DATA, "guis/" + m.group(2)), URLDecoder.decode(m.group(3), "UTF-8"));
            if (!owns(user, m.group(1)) || !file.isFile()) {
                reply(exchange, 404, null);
            } else {
                send(exchange, 200, Files.readAllBytes(file.toPath()), "application/octet-stream");
            }
        } else if (request.equals("POST software/latest")) {
            // 204 unless the app's version code is lower than the latest one's
            JsonObject software = data.getAsJsonObject("software");
            List<String> forms = received.get(request);
            Matcher code = Pattern.compile("(^|&)appVersionCode=(\\d+)(&|$)").matcher(forms.get(forms.size() - 1));
            if (code.find() && Integer.parseInt(code.group(2)) < software.get("versionCode").getAsInt()) {
                String file = software.get("file").getAsString();
                JsonObject info = new JsonObject();
                info.add("version", software.get("version"));
                info.addProperty("firmwareLocation", "http://" + exchange.getRequestHeaders().getFirst("Host") + "/software/" + file);
                info.addProperty("fileSize", new File(DATA, "software/" + file).length());
                info.addProperty("shouldUpdate", true);
                info.add("forceUpdate", software.get("forceUpdate"));
                info.add("platformUpdate", software.get("platformUpdate"));
                reply(exchange, 200, info);
            } else {
                reply(exchange, 204, null);
            }
        } else if ((m = match("GET zoneproperties/([^/]+)", request)) != null) {
            // a zone property as GetZonePropResult XML; result code 1 for an unknown one
            JsonElement value = data.getAsJsonObject("zoneProperties").get(m.group(1));
            send(exchange, 200, ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<GetZonePropResult><ResultCode>"
                    + (value == null ? "1</ResultCode>" : "0</ResultCode><TextValue>" + value.getAsString() + "</TextValue>")
                    + "</GetZonePropResult>").getBytes(StandardCharsets.UTF_8), "text/xml; charset=UTF-8");
        } else if (method.equals("PUT") || method.equals("POST")) {
            // status, push token, log, telemetry, page view, screenshot: kept in received
            reply(exchange, 200, null);
        } else {
            reply(exchange, 404, null);
        }
    }

    private void createToken(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization != null && authorization.startsWith("Basic ")) {
            String[] login = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8)
                    .split(":", 2);
            String[] locationUser = login[0].split("/", 2);
            JsonArray users = data.getAsJsonArray("users");
            for (int i = 0; i < users.size(); i++) {
                JsonObject user = users.get(i).getAsJsonObject();
                if (login.length == 2 && locationUser.length == 2
                        && user.get("location").getAsString().equals(locationUser[0])
                        && user.get("username").getAsString().equals(locationUser[1])
                        && user.get("password").getAsString().equals(login[1])) {
                    String tokenId = UUID.randomUUID().toString();
                    String secret = UUID.randomUUID().toString();
                    tokens.put(tokenId, new String[]{secret, String.valueOf(i)});
                    JsonObject token = new JsonObject();
                    token.addProperty("tokenId", tokenId);
                    token.addProperty("tokenSecret", secret);
                    reply(exchange, 201, token);
                    return;
                }
            }
        }
        reply(exchange, 401, null);
    }

    private JsonObject authorized(String authorization) {
        if (authorization == null || !authorization.startsWith("Token ")) {
            return null;
        }
        String[] token = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8)
                .split(":", 2);
        return token.length == 2 ? userOfToken(token[0], token[1]) : null;
    }

    private JsonObject userOfToken(String tokenId, String secret) {
        String[] issued = tokenId == null ? null : tokens.get(tokenId);
        if (issued == null || !issued[0].equals(secret)) {
            return null;
        }
        return data.getAsJsonArray("users").get(Integer.parseInt(issued[1])).getAsJsonObject();
    }

    /**
     * The web pages outside the REST API, from the data's files: the legacy GUI page made for
     * the asked screen size, and the slideshow, which sends a caller without a valid token to
     * invalidtoken://login with the page to return to.
     */
    private void page(HttpExchange exchange, String path, String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] nameValue = pair.split("=", 2);
            query.put(URLDecoder.decode(nameValue[0], "UTF-8"), nameValue.length < 2 ? "" : URLDecoder.decode(nameValue[1], "UTF-8"));
        }
        String html;
        if (path.equals("/gui1htmlgenapp/generatehtml.aspx")) {
            JsonObject user = userOfToken(query.get("token"), query.get("secret"));
            File file = new File(new File(DATA, "guis/" + query.get("gui")), "init.html");
            if (user == null || !owns(user, query.get("project")) || !file.isFile()) {
                reply(exchange, user == null ? 401 : 404, null);
                return;
            }
            html = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)
                    .replace("$WIDTH$", query.get("width")).replace("$HEIGHT$", query.get("height"));
        } else if (path.equals("/welfareapp/pictures/slideshow")) {
            boolean signedIn = userOfToken(query.get("tokenId"), query.get("tokenSecret")) != null;
            html = new String(Files.readAllBytes(new File(DATA, signedIn ? "pages/slideshow.html" : "pages/invalidtoken.html")
                    .toPath()), StandardCharsets.UTF_8).replace("$ALBUM$", String.valueOf(query.get("album")))
                    .replace("$RETURNURL$", URLEncoder.encode(path + "?" + String.valueOf(rawQuery)
                            .replaceAll("&?token(Id|Secret)=[^&]*", ""), "UTF-8"));
        } else {
            reply(exchange, 404, null);
            return;
        }
        send(exchange, 200, html.getBytes(StandardCharsets.UTF_8), "text/html; charset=UTF-8");
    }

    private boolean owns(JsonObject user, String projectId) {
        for (JsonElement id : user.getAsJsonArray("projects")) {
            if (id.getAsString().equals(projectId)) {
                return true;
            }
        }
        return false;
    }

    private JsonObject controller(String id) {
        for (JsonElement project : data.getAsJsonArray("projects")) {
            for (JsonElement controller : project.getAsJsonObject().getAsJsonArray("controllers")) {
                if (controller.getAsJsonObject().get("id").getAsString().equals(id)) {
                    return controller.getAsJsonObject();
                }
            }
        }
        return null;
    }

    private static Matcher match(String pattern, String request) {
        Matcher m = Pattern.compile(pattern).matcher(request);
        return m.matches() ? m : null;
    }

    private static void reply(HttpExchange exchange, int status, JsonElement json) throws IOException {
        send(exchange, status, json == null ? new byte[0] : new Gson().toJson(json).getBytes(StandardCharsets.UTF_8),
                "application/json; charset=UTF-8");
    }

    private static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean empty = body.length == 0 || exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(status, empty ? -1 : body.length);
        if (!empty) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
