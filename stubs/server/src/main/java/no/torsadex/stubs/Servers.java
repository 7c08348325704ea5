package no.torsadex.stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

/**
 * The stand-ins' HTTP servers on 127.0.0.1. Robolectric loads the test classes anew for each
 * sandbox (another SDK or graphics mode), so a stand-in's "one per JVM" is one per sandbox: the
 * server an earlier sandbox left on the port is kept in the JVM's properties and stopped here,
 * and a stand-in whose server was stopped so is made anew.
 */
final class Servers {

    private Servers() {
    }

    static synchronized HttpServer bind(int port) throws IOException {
        Object left = System.getProperties().get(key(port));
        if (left instanceof HttpServer) {
            ((HttpServer) left).stop(0);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        System.getProperties().put(key(port), server);
        return server;
    }

    /** False once another sandbox's stand-in has taken the port over. */
    static synchronized boolean isCurrent(int port, HttpServer server) {
        return System.getProperties().get(key(port)) == server;
    }

    /** A data file of stubs/server/data, as JSON. */
    static JsonObject data(String name) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(new File(WebServiceStub.DATA, name).toPath()),
                StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** The MD5 of the text in the given encoding, as lower-case hex. */
    static String md5(String text, Charset charset) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(charset))) {
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String key(int port) {
        return "no.torsadex.stubs.server." + port;
    }
}
