package no.torsadex.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the home controller and the traffic server that links it to the cloud, all on
 * 127.0.0.1: the controller's LAN port 10023, the traffic server's ports 3428-3432 and the
 * controller search's UDP answer (port {@link #SEARCH_PORT}; the app is pointed at it by the
 * system property controllerSearchAddress). Frames are text between \x01 and \x02. The element
 * states and values (by match id), serial, MAC, profile tag, alarm statuses and PINs and door
 * statuses come from stubs/server/data/controller.json; commands from the app change them and
 * each change is pushed back to every controller link as an RSN line. Traffic-server logins are
 * checked against the tokens the web service stand-in has issued. Every frame the app sends is
 * kept for a test to read. One stand-in runs per JVM; {@link #start} gives it with its data
 * loaded afresh and its links dropped.
 */
public class ControllerStub implements Closeable {

    public static final int LOCAL_PORT = 10023;
    public static final int[] TRAFFIC_PORTS = {3428, 3429, 3430, 3431, 3432};
    public static final int SEARCH_PORT = 9787;
    private static final Charset CP1252 = Charset.forName("cp1252");

    private static ControllerStub running;

    private volatile WebServiceStub web;
    private JsonObject data;
    private ServerSocket localServer;
    private final List<ServerSocket> trafficServers = new ArrayList<>();
    private DatagramSocket searchSocket;
    private final List<Link> links = new CopyOnWriteArrayList<>();
    private final List<String> received = new ArrayList<>();

    public static synchronized ControllerStub start(WebServiceStub web) throws IOException {
        // Robolectric loads this class anew for each sandbox: the stand-in of another is stopped
        Object left = System.getProperties().get(ControllerStub.class.getName());
        if (running == null || left != running) {
            if (left instanceof Closeable) {
                ((Closeable) left).close();
            }
            running = new ControllerStub();
            System.getProperties().put(ControllerStub.class.getName(), running);
        }
        running.web = web;
        running.load();
        running.setLocalLink(true);
        running.setTrafficServer(true);
        running.startSearchAnswer();
        return running;
    }

    private synchronized void load() throws IOException {
        data = Servers.data("controller.json");
        received.clear();
        dropLinks();
    }

    /** The frames the app has sent that start with prefix, in order. */
    public synchronized List<String> received(String prefix) {
        List<String> frames = new ArrayList<>();
        for (String frame : received) {
            if (frame.startsWith(prefix)) {
                frames.add(frame);
            }
        }
        return frames;
    }

    /** Sends a frame to the app on every controller link, as the controller does on its own. */
    public void send(String frame) {
        for (Link link : links) {
            if (link.controller) {
                link.send(frame);
            }
        }
    }

    /** A new profile for the controller: later d_head answers carry this tag. */
    public synchronized void setProfileTag(String tag) {
        data.addProperty("profileTag", tag);
    }

    /** Stands for another of the web service's controllers: its serial, which the app checks on the LAN. */
    public synchronized void setSerial(String sn) {
        data.addProperty("sn", sn);
    }

    @Override
    public synchronized void close() throws IOException {
        setLocalLink(false);
        setTrafficServer(false);
        searchSocket.close();
    }

    /** Cuts every link, as a controller restart does; the ports stay open. */
    public synchronized void dropLinks() {
        for (Link link : links) {
            link.close();
        }
    }

    /** Opens or closes the controller's LAN port; closing also cuts its links. */
    public synchronized void setLocalLink(boolean up) throws IOException {
        if (up && localServer == null) {
            localServer = listen(LOCAL_PORT, false);
        } else if (!up && localServer != null) {
            localServer.close();
            localServer = null;
            cut(true);
        }
    }

    /** Opens or closes the traffic server's ports; closing also cuts its links. */
    public synchronized void setTrafficServer(boolean up) throws IOException {
        if (up && trafficServers.isEmpty()) {
            for (int port : TRAFFIC_PORTS) {
                trafficServers.add(listen(port, true));
            }
        } else if (!up && !trafficServers.isEmpty()) {
            for (ServerSocket server : trafficServers) {
                server.close();
            }
            trafficServers.clear();
            cut(false);
        }
    }

    private void cut(boolean local) {
        for (Link link : links) {
            if (link.local == local) {
                link.close();
            }
        }
    }

    private ServerSocket listen(int port, final boolean traffic) throws IOException {
        final ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("127.0.0.1", port));
        Thread accept = new Thread("controller-stub-" + port) {
            @Override
            public void run() {
                while (!server.isClosed()) {
                    try {
                        Socket socket = server.accept();
                        Link link = new Link(socket, !traffic);
                        synchronized (ControllerStub.this) {
                            // Accepted just before the port was closed
                            if (server.isClosed()) {
                                link.close();
                                continue;
                            }
                            links.add(link);
                        }
                        link.start();
                    } catch (IOException e) {
                        // closed
                    }
                }
            }
        };
        accept.setDaemon(true);
        accept.start();
        return server;
    }

    /** Answers the controller search's query_ctrl with this controller's serial, address and MAC. */
    private synchronized void startSearchAnswer() throws IOException {
        if (searchSocket != null) {
            return;
        }
        searchSocket = new DatagramSocket(new InetSocketAddress("127.0.0.1", SEARCH_PORT));
        Thread answer = new Thread("controller-stub-search") {
            @Override
            public void run() {
                byte[] buffer = new byte[2048];
                while (true) {
                    try {
                        DatagramPacket query = new DatagramPacket(buffer, buffer.length);
                        searchSocket.receive(query);
                        if (!new String(buffer, 0, query.getLength(), StandardCharsets.US_ASCII).trim().equals("query_ctrl")) {
                            continue;
                        }
                        synchronized (ControllerStub.this) {
                            received.add("query_ctrl");
                        }
                        byte[] reply = searchReply();
                        // The search listens for answers on port 9777 of the asking host
                        searchSocket.send(new DatagramPacket(reply, reply.length, query.getAddress(), 9777));
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        };
        answer.setDaemon(true);
        answer.start();
    }

    /** Version 11 answer: text, a NUL, the six MAC bytes and a 'Z'. */
    private synchronized byte[] searchReply() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String text = "1 CTRL " + string("name") + " v11 !" + string("name") + " ID@" + string("sn") + "@127.0.0.1";
        out.write(text.getBytes(StandardCharsets.US_ASCII), 0, text.length());
        out.write(0);
        for (String part : string("mac").split(":")) {
            out.write(Integer.parseInt(part, 16));
        }
        out.write('Z');
        return out.toByteArray();
    }

    private String string(String key) {
        return data.get(key).getAsString();
    }

    /** Handles one frame from the app and returns the answer, or null for none. */
    private synchronized String handle(Link link, String frame) {
        received.add(frame);
        String[] args = frame.split(" ");
        JsonObject element = args.length > 1 ? data.getAsJsonObject("elements").getAsJsonObject(args[1]) : null;
        switch (args[0]) {
            case "d_head":
                return "HEADER\nID=" + string("profileTag");
            case "status":
                return element == null ? null : line("RSN", args[1], element);
            case "d_obj":
                return element == null ? null : line("SSN", args[1], element);
            case "echo":
                return frame.substring(5);
            case "<ping/>":
                return "<pong>";
            case "new_state":
                if (element != null && args.length > 2) {
                    element.addProperty("state", Integer.parseInt(args[2]));
                    values(element).set(0, json(args[2]));
                    changed(args[1], element);
                }
                return null;
            case "set_value":
                if (element != null && args.length == 3) {
                    values(element).set(0, json(args[2]));
                    changed(args[1], element);
                } else if (element != null && args.length > 3) {
                    // One slot of an array object, e.g. a climate scene
                    int slot = Integer.parseInt(args[2]);
                    values(element).set(slot, json(args[3]));
                    element.addProperty("state", slot);
                    send("RSN " + args[1] + " " + element.get("name").getAsString() + " " + element.get("type").getAsInt()
                            + " " + element.get("enable").getAsInt() + " " + slot + " " + args[3]);
                }
                return null;
            case "set_timer":
                if (element != null && args.length > 4) {
                    JsonArray values = new JsonArray();
                    for (int i = 2; i < args.length; i++) {
                        values.add(args[i]);
                    }
                    element.add("values", values);
                    changed(args[1], element);
                }
                return null;
            case "set_mtimer":
                if (element != null && args.length > 6) {
                    // Slot: days (2 hex digits), minutes (3), scene (1), 3 for used or 0 for free
                    int days = Integer.parseInt(args[5]);
                    values(element).set(1 + Integer.parseInt(args[2]), json(String.format("%02X%03X%X%X",
                            days, Integer.parseInt(args[6]), Integer.parseInt(args[4]), days == 0 ? 0 : Integer.parseInt(args[3]))));
                    changed(args[1], element);
                }
                return null;
            case "set_enable":
                if (element != null && args.length > 2) {
                    element.addProperty("enable", (int) Float.parseFloat(args[2]));
                    changed(args[1], element);
                }
                return null;
            case "get_alarmstatus":
                return args.length < 2 || alarm(args[1]) == null ? null : "alarmstatus " + args[1] + " " + alarm(args[1]).get("status").getAsString();
            case "set_alarmstatus":
                return setAlarm(args);
            case "door_status":
                JsonElement door = args.length < 2 ? null : data.getAsJsonObject("doors").get(args[1]);
                return door == null ? null : "door_status " + args[1] + " " + door.getAsString();
            default:
                return null;
        }
    }

    private JsonObject alarm(String id) {
        return data.getAsJsonObject("alarms").getAsJsonObject(id);
    }

    /** set_alarmstatus id on|off|partial pin: the PIN as typed, or its md5 padded with F to 8. */
    private String setAlarm(String[] args) {
        JsonObject alarm = args.length > 3 ? alarm(args[1]) : null;
        if (alarm == null) {
            return null;
        }
        String pin = alarm.get("pin").getAsString();
        String padded = String.format("%8s", pin).replace(' ', 'F');
        if (!args[3].equals(pin) && !args[3].equalsIgnoreCase(Servers.md5(padded, StandardCharsets.UTF_8))) {
            return "alarmstatus " + args[1] + " badpin";
        }
        alarm.addProperty("status", args[2]);
        return "alarmstatus " + args[1] + " " + args[2];
    }

    private static JsonArray values(JsonObject element) {
        return element.getAsJsonArray("values");
    }

    private static JsonElement json(String value) {
        return new com.google.gson.JsonPrimitive(value);
    }

    private void changed(String id, JsonObject element) {
        send(line("RSN", id, element));
    }

    /** "RSN id name type enable state value..." */
    private static String line(String kind, String id, JsonObject element) {
        StringBuilder line = new StringBuilder(kind).append(' ').append(id).append(' ')
                .append(element.get("name").getAsString()).append(' ').append(element.get("type").getAsInt()).append(' ')
                .append(element.get("enable").getAsInt()).append(' ').append(element.get("state").getAsInt());
        for (JsonElement value : values(element)) {
            line.append(' ').append(value.getAsString());
        }
        return line.toString();
    }

    /** A TCP link from the app: to the LAN port, or to the traffic server. */
    private class Link extends Thread {
        final Socket socket;
        final boolean local;
        /** Carries the controller's pushes: a LAN link, or a traffic-server link logged in with the MAC. */
        volatile boolean controller;
        private boolean loggedIn;
        private Charset charset = CP1252;

        Link(Socket socket, boolean local) {
            super("controller-stub-link");
            setDaemon(true);
            this.socket = socket;
            this.local = local;
            this.controller = local;
            this.loggedIn = local;
        }

        @Override
        public void run() {
            try {
                if (local) {
                    send("<connect sn=\"" + string("sn") + "\" name=\"" + string("name") + "\">");
                    // A controller may turn on UTF-8 at any time
                    send("unicode on");
                    charset = StandardCharsets.UTF_8;
                } else {
                    send("Welcome");
                }
                InputStream in = socket.getInputStream();
                ByteArrayOutputStream frame = null;
                for (int b; (b = in.read()) >= 0; ) {
                    if (b == 1) {
                        frame = new ByteArrayOutputStream();
                    } else if (b == 2 && frame != null) {
                        onFrame(new String(frame.toByteArray(), charset).trim());
                        frame = null;
                    } else if (frame != null) {
                        frame.write(b);
                    }
                }
            } catch (IOException e) {
                // link cut
            } finally {
                close();
            }
        }

        private void onFrame(String text) {
            if (text.equals("unicode on")) {
                send("unicode on");
                charset = StandardCharsets.UTF_8;
            } else if (!loggedIn) {
                login(text);
            } else {
                try {
                    String answer = handle(this, text);
                    if (answer != null) {
                        send(answer);
                    }
                } catch (RuntimeException e) {
                    // A frame the stand-in can't read: the controller ignores it
                    System.err.println("ControllerStub: can't handle " + text + ": " + e);
                }
            }
        }

        /** The app's login line: a token the web service issued, and the MAC of this controller. */
        private void login(String text) {
            synchronized (ControllerStub.this) {
                received.add(text);
            }
            Matcher token = Pattern.compile("<tokenId>(.*?)</tokenId>").matcher(text);
            Matcher mac = Pattern.compile("<mac>(.*?)</mac>").matcher(text);
            if (!token.find() || !web.isValidToken(token.group(1))) {
                send("login invalid-token");
                close();
            } else if (mac.find()) {
                if (mac.group(1).equalsIgnoreCase(string("mac"))) {
                    loggedIn = true;
                    controller = true;
                    send("ahc connected");
                } else {
                    close();
                }
            } else {
                loggedIn = true;
            }
        }

        synchronized void send(String text) {
            try {
                OutputStream out = socket.getOutputStream();
                out.write(1);
                out.write(text.getBytes(charset));
                out.write(2);
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            links.remove(this);
            try {
                // An abrupt reset, as when the controller goes away
                socket.setSoLinger(true, 0);
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
