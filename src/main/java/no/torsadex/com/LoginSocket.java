/*
 * Runs a line-based TCP command console on LOGINSOCKETPORT for the login screen. The constructor
 * starts ServerThread, which binds the server socket and accepts clients. For each client it
 * starts a Communication thread that reads one command per line and dispatches on its lower-cased
 * text. login and token take JSON after the first space and fill in or drive the
 * TorsadexLoginActivity; identify, status and help answer with text. Every reply goes through
 * send, which prefixes the panel MAC. The run flag and the sockets are shared by both threads, and
 * stop() clears them.
 */
package no.torsadex.com;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

import no.torsadex.Debugger;
import no.torsadex.activities.TorsadexLoginActivity;
import no.torsadex.data.LoginPacketJson;
import no.torsadex.data.LoginTokenPacketJson;
import no.torsadex.data.WallpanelIdentifyResponse;

/**
 * Login Socket
 */
public class LoginSocket {
    public static final String TAG = "LoginSocket";
    /**
     * TCP port ServerThread binds to.
     */
    public static final int LOGINSOCKETPORT = 9779;

    public static final String IDENTIFY = "identify";
    public static final String HELP = "help";
    public static final String INJECT_TOKEN = "token";
    public static final String LOGIN = "login";
    public static final String TEXT_BOX_STATE = "status";

    public static final int CHECK_INTERVAL = 60000;

    /**
     * Handler of the most recently accepted client; sendMessage writes only to this one.
     */
    protected Communication currentComm;
    protected Thread communicationThread;
    /**
     * Set true by ServerThread only after the port is bound; both the accept loop and the read
     * loop end when it is false.
     */
    protected boolean run = false;
    public Thread serverThread;
    protected ServerSocket serverSocket;
    /**
     * Latest socket returned by ServerThread's accept. A Communication that accepts a replacement
     * client keeps that socket in its own field, and this field is not updated.
     */
    protected Socket listenSocket;
    private TorsadexLoginActivity activity;

    public LoginSocket(TorsadexLoginActivity act) {
        this.activity = act;
        serverThread = new Thread(new ServerThread());
        serverThread.start();
    }

    /**
     * Send a message to the current client
     * @param message text to send
     */
    public void sendMessage(String message) {
        // Nothing is sent before the port is bound and a client has connected.
        if (run && currentComm != null)
            currentComm.send(message);
    }

    /**
     * @return true if socket killed successfully
     */
    public boolean stop() {
        // Closing serverSocket makes a blocked accept throw. ServerThread's catch then calls
        // stop() again, which clears run and ends its loop. If a close throws, the remaining steps
        // and field resets are skipped and false is returned.
        try {
            if (listenSocket != null) {
                listenSocket.close();
            }
            if (serverSocket != null) {
                serverSocket.close();
            }
            if (communicationThread != null) {
                communicationThread.interrupt();
            }
            if (serverThread != null) {
                serverThread.interrupt();
            }
            run = false;
            serverThread = null;
            serverSocket = null;
            listenSocket = null;
            communicationThread = null;

        } catch (Exception e) {
            Debugger.e("SetupSocket", "Stop failed: " + e.getMessage());
            return false;

        }
        return true;
    }

    /**
     * Wait for connections
     */
    class ServerThread implements Runnable {
        public void run() {
            listenSocket = null;

            try {
                serverSocket = new ServerSocket(LOGINSOCKETPORT);
            } catch (IOException e) {
                // If the port cannot be bound (for example, it is already in use), stop() resets
                // the fields and the thread ends without ever setting run.
                Debugger.e("SetupSocket", e.getMessage());
                LoginSocket.this.stop();
                return;
            }
            Debugger.d(TAG, "Current thread status: " + Thread.currentThread().isInterrupted());
            run = true;
            // Both checks are needed: an interrupt does not unblock accept, so a stop from another
            // thread works by closing serverSocket.
            while (!Thread.currentThread().isInterrupted() && run) {
                try {
                    //wait for a connection
                    listenSocket = serverSocket.accept();
                    // With a 5000 ms timeout, an idle client makes readLine throw
                    // SocketTimeoutException. Communication's catch logs it and simply reads
                    // again.
                    listenSocket.setSoTimeout(5000);
                    currentComm = new Communication(listenSocket);
                    // A new client replaces the previous one: the old handler is interrupted and
                    // leaves its loop at its next interrupt check.
                    if (communicationThread != null) {
                        communicationThread.interrupt();
                        communicationThread = null;
                    }
                    communicationThread = new Thread(currentComm);
                    communicationThread.start();

                } catch (IOException e) {
                    Debugger.e("SetupSocket", "ServerThread" + e.getMessage());
                    // Every accept failure runs stop(), including the one caused by stop() closing
                    // serverSocket, so the loop always ends after such an error.
                    LoginSocket.this.stop();
                }
            }
        }
    }

    /**
     * Handles the commands of a connected client
     */
    class Communication implements Runnable {

        private Socket socket;
        private BufferedReader reader;
        private Gson gson;

        public Communication(Socket s) {
            this.socket = s;
            gson = new GsonBuilder().create();
            try {
                reader = new BufferedReader(new InputStreamReader(this.socket.getInputStream(), "UTF-8"));
            } catch (IOException e) {
                Debugger.e("SetupSocket", "CommThread:" + e.getMessage());
            }
        }

        /**
         * Each reply is framed as a zero byte followed by writeUTF output: a two-byte big-endian
         * length, then modified UTF-8 of "\n" + mac + "> " + message + "\n". A client reading
         * plain text sees these three prefix bytes. Any failure is ignored, including writeUTF's
         * error for text longer than 65535 encoded bytes.
         */
        public final void send(String message) {
            WallpanelIdentifyResponse identify = new WallpanelIdentifyResponse();
            String mac = identify.mac;

            String fullMessage = "\n"
                    + mac + ">"
                    + " "
                    + message
                    + "\n";

            try {
                DataOutputStream dstream = new DataOutputStream(socket.getOutputStream());
                dstream.writeByte(0);
                dstream.writeUTF(fullMessage);
                dstream.flush();
            } catch (Exception e) {
            }
        }

        public void run() {
            while (!Thread.currentThread().isInterrupted() && run) {
                try {
                    String message = reader.readLine();
                    //on EOF close the socket and wait for the next client
                    if (message == null) {
                        socket.close();
                        socket = serverSocket.accept();
                        reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                    }
                    // After a reconnect, message is still null, so that pass sends nothing and the
                    // next readLine reads from the new client.
                    if (message != null) {
                        // LOGIN handler
                        if (message.toLowerCase().matches("^" + LOGIN + "\\ .*$")) {
                            try {
                                LoginPacketJson lpj = gson.fromJson(message.substring(message.indexOf(' ') + 1), LoginPacketJson.class);
                                send("Recived message.\n" +
                                        "Processing: " +
                                        "location:'" + lpj.location + "', " +
                                        "username:'" + lpj.username + "', " +
                                        "password: '" + lpj.password + "', " +
                                        "server: '" + lpj.server + "' " +
                                        "token: '" + lpj.token + "', " +
                                        "login: '" + lpj.login + "' " +
                                        "name: '" + lpj.name + "'\n"
                                );
                                // Only fields present in the JSON overwrite text boxes; fields
                                // left out keep their current text.
                                if (lpj.location != null)
                                    activity.setLocationText(lpj.location);
                                if (lpj.username != null)
                                    activity.setUserNameText(lpj.username);
                                if (lpj.password != null)
                                    activity.setPasswordText(lpj.password);
                                if (lpj.name != null)
                                    activity.setDeviceNameText(lpj.name);
                                if (lpj.server != null)
                                    activity.setServerText(lpj.server);
                                // Login needs login true and username, password, server and
                                // location all present in this same packet. Values set by earlier
                                // packets do not count, and name is optional.
                                if (lpj.login && lpj.username != null && lpj.password != null && lpj.server != null && lpj.location != null) {
                                    activity.remoteLogin();
                                } else {
                                    if (lpj.login) {
                                        send("Reqiured fields for login are: location, username, password, server and login");
                                    }
                                }

                            } catch (Exception ex) {
                                Debugger.d(TAG, "Could not parse login package: " + ex.getMessage());
                                send("Could not parse login package.");
                            }
                        }
                        // IDENTIFY handler
                        else if (message.toLowerCase().matches("^" + IDENTIFY + "$")) {
                            WallpanelIdentifyResponse response = new WallpanelIdentifyResponse();
                            send(response.getResponseString());
                        }
                        // TEXT BOX STATUS handler
                        else if (message.toLowerCase().matches("^" + TEXT_BOX_STATE + "$")) {
                            // The password is never shown: eight asterisks when it is set, empty
                            // otherwise.
                            send("\n" +
                                    "location: " + activity.getLocationText() +
                                    " username: " + activity.getUserNameText() +
                                    "\npassword: " + (activity.getPasswordText().isEmpty() ? "" : "********") +
                                    "\nserver: " + activity.getServerText() +
                                    "\nname: " + activity.getDeviceNameText() +
                                    "\n"
                            );
                        }
                        // HELP handler
                        else if (message.toLowerCase().matches("^" + HELP + "$") || message.matches("^\\?$") || message.matches("^h$")) {
                            send("\n" +
                                    "help, h, ?: Shows help text.\n" +
                                    "identify: Shows panel MAC, IP and clock.\n" +
                                    "status " +
                                    "Shows status of text boxes.\n" +
                                    "login: " +
                                    "Followed by a space and JSON with username, password, server, name and login set to true will attempt login.\n" +
                                    "token: " +
                                    "Followed by a space and JSON with server, token and secret.");
                        }
                        // INJECT TOKEN handler
                        else if (message.toLowerCase().matches("^" + INJECT_TOKEN + "\\ .*$")) {
                            try {
                                // All three of server, token and secret must be present in the
                                // JSON, otherwise nothing is injected and only the hint is sent.
                                LoginTokenPacketJson ltpj = gson.fromJson(message.substring(message.indexOf(' ') + 1), LoginTokenPacketJson.class);
                                if (ltpj.server != null && ltpj.secret != null && ltpj.token != null) {
                                    activity.injectToken(ltpj.server, ltpj.token, ltpj.secret);

                                } else {
                                    send("Required fields are token, secret and server address.");
                                }
                            } catch (Exception ex) {
                                send("Could not parse token package.");
                            }

                        }
                        // GIBBERISH handler
                        else {
                            send("Unable to process command. Send 'help' for info.");
                        }

                    }
                } catch (Exception e) {
                    // Read timeouts and any other errors are logged, and the loop continues with
                    // the next read.
                    Debugger.d(TAG, "Communication exception: " + e.getMessage() + ".");
                }
            }
        }
    }
}
