/*
 * Answers UDP discovery probes with the identity of this wallpanel. The constructor starts a
 * listener thread at once. That thread binds to DISCOVERY_PORT on all interfaces, receives
 * datagrams, decodes each one as a string and passes it to processMessage. When the text matches
 * IDENTIFY, a ClientSend thread sends the WallpanelIdentifyResponse string back to the sender's
 * host from a socket bound to SENDING_PORT. The outer run flag is shared by both classes: the
 * ClientListen constructor sets it and stop() clears it.
 */
package no.torsadex.com;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;

import no.torsadex.Debugger;
import no.torsadex.data.WallpanelIdentifyResponse;

/**
 * UDP socket answering discovery queries with the identity of this wallpanel.
 */
public class DiscoverySocket {

    public static final String DISCOVERY_TAG = "DiscoverySocket";
    /**
     * Port the listener binds to, and also the port that replies are addressed to on the querying
     * host.
     */
    public static final int DISCOVERY_PORT = 9777;
    /**
     * Local port each reply socket binds to before sending its single packet.
     */
    public static final int SENDING_PORT = 9778;
    /**
     * Receive buffer size in bytes; the datagram socket discards any part of a longer datagram
     * beyond this length.
     */
    public static final int MESSAGE_SIZE = 8000;
    public static final int CHECK_INTERVAL = 60000;
    /**
     * Compared case-insensitively after trimming, so "QUERY_CTRL" and "query_ctrl\n" both match.
     */
    public static final String IDENTIFY = "query_ctrl";

    /**
     * Loop condition for ClientListen.run, read once per pass; a receive that is already blocked
     * is ended by closing the socket, not by clearing this flag.
     */
    public boolean run = false;

    public ClientListen clientListen;
    public Thread clientThread;
    public Thread sendThread;

    /**
     * Binding happens in the ClientListen constructor before the thread starts; if binding fails,
     * socket stays null and the thread's loop exits at once.
     */
    public DiscoverySocket() {
        super();
        clientListen = new ClientListen();
        clientThread = new Thread(clientListen);
        clientThread.start();
    }

    /**
     * Closes the listening socket and stops the listener thread.
     */
    public void stop() {
        // Closing the socket makes a blocked receive throw SocketException, which ends the
        // listener loop; an interrupt alone does not wake a plain DatagramSocket receive.
        if (clientListen != null && clientListen.socket != null) {
            clientListen.socket.close();
        }
        if (clientThread != null) {
            clientThread.interrupt();
            clientThread = null;
            // run is only cleared when a listener thread is still recorded, so a second stop()
            // call only closes the socket again.
            run = false;
        }
    }

    /**
     * Process common commands without user interaction
     * @param message message in string form
     * @param address returning address
     */
    public void processMessage(String message, InetAddress address) {
        WallpanelIdentifyResponse identify;
        message = message.trim().toLowerCase();
        Debugger.d(DISCOVERY_TAG, "Processing: " + message
                + " length: " + message.length());
        if (message.equalsIgnoreCase(IDENTIFY)) {
            //identify as wallpanel
            if (sendThread != null) {
                sendThread.interrupt();
                sendThread = null;
            }
            try {
                Debugger.d(DISCOVERY_TAG, "Should identify here to: " + address);
                identify = new WallpanelIdentifyResponse();
                // The reply is sent on its own thread so the listener can go back to receive
                // straight away.
                sendThread = new Thread(new ClientSend(identify.getResponseString(), address));
                sendThread.start();
                Debugger.d(DISCOVERY_TAG, "Should be sent...:" + address.toString());
            } catch (Exception e) {
                Debugger.d(DISCOVERY_TAG, "Could send response: " + e.getMessage());
            }

        }
    }

    /**
     * Listens for discovery datagrams and passes them on for processing.
     */
    class ClientListen implements Runnable {

        public DatagramSocket socket;

        ClientListen() {
            // The shared flag is set before binding, so run is true even when the socket could not
            // be created.
            run = true;
            //datagram socket to reply to udp broadcast packets
            try {
                // The wildcard address accepts broadcast and unicast probes arriving on any
                // interface.
                socket = new DatagramSocket(DISCOVERY_PORT, InetAddress.getByName("0.0.0.0"));

            } catch (Exception e) {
                Debugger.wtf(DISCOVERY_TAG, "Could not make DatagramSocket: " + e.getMessage() + ".");
                if (socket != null) {
                    socket.close();
                }
            }
        }

        @Override
        public void run() {
            try {
                while (run && socket != null) {
                    DatagramPacket packet;
                    byte[] buffer;
                    //wait for UDP broadcast packet from clients
                    buffer = new byte[MESSAGE_SIZE];
                    packet = new DatagramPacket(buffer, buffer.length);
                    socket.receive(packet);
                    // Only packet.getLength() bytes are decoded, with the platform default
                    // charset, so the unused rest of the buffer is left out.
                    String message = new String(buffer, 0, packet.getLength());
                    Debugger.d(DISCOVERY_TAG, "Packet: " + packet.getSocketAddress());
                    //process it
                    processMessage(message, packet.getAddress());
                }
            } catch (SocketException e) {
                Debugger.e(DISCOVERY_TAG, "Client Socket fail: " + e.getMessage());
                socket.close();
            } catch (IOException e) {
                Debugger.e(DISCOVERY_TAG, "Client IO fail: " + e.getMessage());
                socket.close();
            }
        }

    }

    class ClientSend implements Runnable {
        public String message;
        public byte[] data = null;
        public InetAddress address;
        public DatagramSocket socket;

        /**
         * If the socket cannot be created, the error is only logged and socket stays null; send in
         * run then fails and is caught there.
         */
        public ClientSend(String message, InetAddress address) {
            try {
                this.message = message;
                this.address = address;
                data = message.getBytes();
                socket = new DatagramSocket(SENDING_PORT);
            } catch (Exception e) {
                Debugger.d(DISCOVERY_TAG, "Could not make socket: " + e.getMessage() + ".");
            }
        }

        @Override
        public void run() {
            // The reply goes to the sender's IP address but always to DISCOVERY_PORT, not to the
            // source port of the query.
            InetSocketAddress address = new InetSocketAddress(this.address.getHostAddress(), DISCOVERY_PORT);
            //send the response to the discovery port of the sender
            DatagramPacket packet = new DatagramPacket(data, data.length, address);
            try {
                socket.send(packet);
                Debugger.d(DISCOVERY_TAG, "Message: " + message + ".");
                // Each ClientSend closes its socket after its one packet, which frees SENDING_PORT
                // for the next reply.
                socket.close();
            } catch (Exception e) {
                Debugger.d(DISCOVERY_TAG, "Could not send packet: " + e.getMessage() + ".");
                if (socket != null) {
                    socket.close();
                }
            }
        }
    }
}
