/*
 * Sends pan-tilt-zoom commands to network cameras, with getHandlerForCamera choosing the
 * implementation from the camera URL. URLs containing "axis-cgi" get an Axis handler that sends
 * fire-and-forget HTTP requests to the camera's ptz.cgi. All other URLs, and Axis URLs that fail
 * to parse, get a handler that ignores every command.
 */
package no.torsadex.handlers;

import android.net.Uri;
import android.text.TextUtils;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.URL;
import java.util.Arrays;

import no.torsadex.Debugger;
import no.torsadex.media.mjpeg.MjpegView;

public abstract class PtzHandler {
    public static PtzHandler getHandlerForCamera(String url) {
        if (url.contains("axis-cgi")) {
            // This is an Axis network camera with PTZ
            try {
                return new AxisPtzHandler(url);
            } catch (Exception e) {
                // Falling through returns the no-op handler, so callers always get a usable
                // object.
                Debugger.e(e, "Failed to create PTZ Handler for Axis camera at " + url);
            }
        }

        return new DummyPtzHandler();
    }

    public abstract void setViewCenter(float x, float y);
    public abstract void setZoom(float x1, float y1, float zoom);

    /**
     * Attached to every PTZ request, since the responses carry nothing the caller needs.
     */
    static class EmptyCallback implements Callback {
        @Override
        public void onFailure(Request request, IOException e) {
            Debugger.e("ptz", "Failed to open " + request.urlString() + ": " + e.getMessage());
        }

        @Override
        public void onResponse(Response response) throws IOException {
            // Don't care, but the body is closed to give the connection back
            response.body().close();
        }
    }

    /**
     * Stands in for cameras without PTZ support, so callers need no null checks.
     */
    static class DummyPtzHandler extends PtzHandler {
        @Override
        public void setViewCenter(float x, float y) {

        }

        @Override
        public void setZoom(float x1, float y1, float zoom) {

        }
    }

    static class AxisPtzHandler extends PtzHandler {
        OkHttpClient httpClient;
        String scheme;
        String authority;

        AxisPtzHandler(String url) throws Exception {
            URL parsed = new URL(url);
            // The scheme and the authority, which includes any user info and port, are reused
            // as-is for every request.
            scheme = parsed.getProtocol();
            authority = parsed.getAuthority();

            httpClient = new OkHttpClient();
            // Every request to the camera uses HTTP/1.1 only.
            httpClient.setProtocols(Arrays.asList(Protocol.HTTP_1_1));

            String userInfo = parsed.getUserInfo();
            if (!TextUtils.isEmpty(userInfo)) {
                // Credentials must be "user:pass" with exactly one colon; a password that contains
                // a colon splits into three parts, and then no authenticator is set.
                String[] userPass = userInfo.split(":");
                if (userPass.length == 2) {
                    httpClient.setAuthenticator(new MjpegView.MultiAuthenticator(userPass[0], userPass[1]));
                }
            }
        }

        @Override
        public void setZoom(float x1, float y1, float zoom) {
            // Sent with the camera URL's scheme. Coordinates are truncated and
            // zoom is sent as a percentage, e.g. x1 12.7 and zoom 1.5 give "12,...,150".
            Uri uri = new Uri.Builder()
                    .scheme(scheme)
                    .encodedAuthority(authority)
                    .path("axis-cgi/com/ptz.cgi")
                    .appendQueryParameter("areazoom", "" + (int)(x1) + "," + (int)(y1) + "," + (int)(zoom * 100.0f))
                    .build();

            Request.Builder requestBuilder = new Request.Builder()
                    .url(uri.toString());
            Request request = requestBuilder.build();

            // enqueue runs the request asynchronously, so the call returns at once and failures
            // are only logged.
            httpClient.newCall(request).enqueue(new EmptyCallback());
        }

        @Override
        public void setViewCenter(float x, float y) {
            // Coordinates are sent in Java's float text form without truncation, so 320 and 240
            // give "center=320.0,240.0".
            Uri uri = new Uri.Builder()
                    .scheme(scheme)
                    .encodedAuthority(authority)
                    .path("axis-cgi/com/ptz.cgi")
                    .appendQueryParameter("center", "" + x + "," + y)
                    .build();

            Request.Builder requestBuilder = new Request.Builder()
                    .url(uri.toString());
            Request request = requestBuilder.build();

            httpClient.newCall(request).enqueue(new EmptyCallback());
        }
    }
}
