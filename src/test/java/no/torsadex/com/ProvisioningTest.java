package no.torsadex.com;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import no.torsadex.Global;
import no.torsadex.StandInTest;
import no.torsadex.activities.ProjectSelectionActivity;
import no.torsadex.activities.TorsadexLoginActivity;
import no.torsadex.smartly.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** An installer's PC provisions the panel over the LAN while the login screen shows. */
@RunWith(RobolectricTestRunner.class)
public class ProvisioningTest extends StandInTest {

    /**
     * The connection of the current test, written by command and by the token test; a new socket
     * replaces it on each connect.
     */
    private Socket socket;

    /**
     * Writes one command line and returns its reply text. The first byte must be 0 or the
     * assertion fails, and readUTF then reads a two-byte length and that many bytes.
     * DataInputStream adds no buffer of its own, so a fresh one per call loses nothing read ahead.
     */
    private String command(String line) throws Exception {
        socket.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
        DataInputStream in = new DataInputStream(socket.getInputStream());
        assertEquals(0, in.readByte());
        return in.readUTF();
    }

    /**
     * Stores the socket that waitFor's callable finally returns; any earlier socket is left as it
     * was.
     */
    private void connect() throws Exception {
        socket = waitFor("the login socket", new Callable<Socket>() {
            @Override
            public Socket call() {
                try {
                    // A refused connection becomes null instead of an exception, so the awaited
                    // condition reads as not yet met rather than failing the test.
                    return new Socket("127.0.0.1", 9779);
                } catch (java.io.IOException e) {
                    return null;
                }
            }
        });
    }

    @Test
    public void loginCommandFillsFormAndLogsIn() throws Exception {
        final TorsadexLoginActivity login = startLogin();
        connect();
        assertTrue(command("help").contains("identify: Shows panel MAC, IP and clock."));
        assertTrue(command("identify").contains("<wallpanel mac="));
        // The reply is not checked; the effect is checked by waiting until the username field
        // holds the sent value.
        command("login {\"location\":\"nordby\",\"username\":\"kari\",\"password\":\"sol123\",\"server\":\"127.0.0.1\",\"name\":\"Hall\"}");
        waitFor("the form to fill", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "kari".equals(((EditText) login.findViewById(R.id.edt_username)).getText().toString());
            }
        });
        assertTrue(command("status").contains("location: nordby username: kari"));
        // An unknown command still replies with status byte 0, so command's assertion passes and
        // only the text reports the refusal.
        assertTrue(command("reboot").contains("Unable to process command."));
        socket.close();

        // a second connection is served too
        connect();
        // With "login": true the form is submitted, so the next started activity is project
        // selection and the global user comes from the server's answer.
        command("login {\"location\":\"nordby\",\"username\":\"kari\",\"password\":\"sol123\",\"server\":\"127.0.0.1\",\"login\":true}");
        assertEquals(ProjectSelectionActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        assertEquals("Kari Nordby", Global.getUser().name);
        socket.close();
    }

    @Test
    public void statusDoesNotShowThePassword() throws Exception {
        TorsadexLoginActivity login = startLogin();
        ((EditText) login.findViewById(R.id.edt_password)).setText("sol123");
        connect();
        String status = command("status");
        // The listing has a password line, but the value typed into the field never appears; the
        // reply is the failure message.
        assertTrue(status, status.contains("\npassword: ") && !status.contains("sol123"));
    }

    @Test
    public void loginSocketOpensWhileAnotherProgramHasTheDiscoveryPort() throws Exception {
        // Holds the discovery port first, so the panel cannot bind it; the TCP login socket must
        // still open, and finally frees the port even if an assertion fails.
        DatagramSocket other = new DatagramSocket(DiscoverySocket.DISCOVERY_PORT);
        try {
            startLogin();
            connect();
            assertTrue(command("identify").contains("<wallpanel mac="));
        } finally {
            other.close();
        }
    }

    @Test
    public void tokenCommandLogsInWithoutTyping() throws Exception {
        // Gets a token id and secret from the token endpoint with Basic authentication, before the
        // panel starts.
        HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1/api/v1/tokens").openConnection();
        http.setRequestMethod("POST");
        http.setRequestProperty("Authorization", "Basic " + java.util.Base64.getEncoder()
                .encodeToString("sorby/per:regn456".getBytes(StandardCharsets.UTF_8)));
        http.setDoOutput(true);
        OutputStream out = http.getOutputStream();
        out.write("{}".getBytes(StandardCharsets.UTF_8));
        out.close();
        com.google.gson.JsonObject issued = com.google.gson.JsonParser.parseReader(
                new java.io.InputStreamReader(http.getInputStream(), StandardCharsets.UTF_8)).getAsJsonObject();

        TorsadexLoginActivity login = startLogin();
        connect();
        // With only a server given, the reply names the three fields that are required.
        assertTrue(command("token {\"server\":\"127.0.0.1\"}").contains("Required fields are token, secret and server address."));
        // Written directly with no reply read; success is judged by the activity started next.
        socket.getOutputStream().write(("token {\"server\":\"127.0.0.1\",\"token\":\"" + issued.get("tokenId").getAsString()
                + "\",\"secret\":\"" + issued.get("tokenSecret").getAsString() + "\"}\n").getBytes(StandardCharsets.UTF_8));
        assertEquals(ProjectSelectionActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        // The project list is fetched with the token the panel received, so a non-empty list whose
        // first id is p-3 shows the token reached the server.
        launch(ProjectSelectionActivity.class, null);
        waitFor("the project list with the injected token", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !Global.getUser().listProjects.isEmpty();
            }
        });
        assertEquals("p-3", Global.getUser().listProjects.get(0).id);
    }

    @Test
    public void discoveryAnswersQueryToSenderPort() throws Exception {
        startLogin();
        final DatagramSocket sender = new DatagramSocket();
        final byte[] query = "query_ctrl".getBytes(StandardCharsets.UTF_8);
        // The answer goes to port 9777 of the sender, here the panel's own listener, which logs it
        waitFor("the panel's answer", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // The query is sent again on every try, since a UDP datagram sent before the panel
                // listens is simply lost; the sleep gives the panel time to log its answer.
                sender.send(new DatagramPacket(query, query.length, InetAddress.getByName("127.0.0.1"), 9777));
                Thread.sleep(100);
                for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(DiscoverySocket.DISCOVERY_TAG)) {
                    if (item.msg.startsWith("Processing: <wallpanel mac=")) {
                        return true;
                    }
                }
                return false;
            }
        });
        sender.close();
    }
}
