package no.torsadex.media.mjpeg;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.View;

import com.squareup.okhttp.Authenticator;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Challenge;
import com.squareup.okhttp.Credentials;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.Proxy;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import no.torsadex.Debugger;

/**
 * Shows an MJPEG stream. A worker thread reads the frames over HTTP and the view draws the latest
 * one. Playback starts with setVideoURI and runs until stopPlayback.
 */
public class MjpegView extends View {
    /**
     * The whole frame is shown as large as fits, centred, keeping its aspect ratio.
     */
    public static final int SIZE_BEST_FIT = 4;
    /**
     * The frame is stretched over the whole view.
     */
    public static final int SIZE_FULLSCREEN = 8;

    private int displayMode = SIZE_BEST_FIT;
    private boolean drawRotated;
    private String url;
    private PlaybackThread playbackThread;

    /**
     * The decoder reuses its bitmap for the next frame, so the shown frame is a copy, guarded by
     * frameLock.
     */
    private final Object frameLock = new Object();
    private Bitmap frame;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final RectF destRect = new RectF();

    public MjpegView(Context context) {
        super(context);
    }

    public void setDisplayMode(int mode) {
        displayMode = mode;
        postInvalidate();
    }

    /**
     * Rotated frames are turned 90 degrees clockwise, for a portrait view of a landscape camera.
     */
    public void setDrawRotated(boolean rotated) {
        drawRotated = rotated;
        postInvalidate();
    }

    /**
     * Starts playing the stream at url, stopping any stream already playing. User and password
     * in the URL, as in http://user:pass@camera/video.mjpg, are used for Basic or Digest
     * authentication.
     */
    public void setVideoURI(String url) {
        stopPlayback();
        this.url = url;
        startPlayback();
    }

    /**
     * Reopens the last URL, e.g. after stopPlayback in onStop.
     */
    public void restart() {
        stopPlayback();
        startPlayback();
    }

    public synchronized void stopPlayback() {
        if (playbackThread != null) {
            playbackThread.cancel();
            playbackThread = null;
        }
    }

    private synchronized void startPlayback() {
        if (url == null) {
            return;
        }
        playbackThread = new PlaybackThread(url);
        playbackThread.start();
    }

    private void showFrame(Bitmap bitmap) {
        synchronized (frameLock) {
            if (frame == null || frame.getWidth() != bitmap.getWidth() || frame.getHeight() != bitmap.getHeight()) {
                frame = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.RGB_565);
            }
            new Canvas(frame).drawBitmap(bitmap, 0, 0, null);
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        synchronized (frameLock) {
            if (frame == null) {
                return;
            }
            int viewWidth = getWidth();
            int viewHeight = getHeight();
            // Size of the frame as it appears on screen, before scaling
            int frameWidth = drawRotated ? frame.getHeight() : frame.getWidth();
            int frameHeight = drawRotated ? frame.getWidth() : frame.getHeight();

            float destWidth = viewWidth;
            float destHeight = viewHeight;
            if (displayMode != SIZE_FULLSCREEN) {
                // Best fit: a 640x480 frame in a 1000x500 view is drawn 667x500, centred.
                float scale = Math.min((float) viewWidth / frameWidth, (float) viewHeight / frameHeight);
                destWidth = frameWidth * scale;
                destHeight = frameHeight * scale;
            }

            canvas.save();
            canvas.translate(viewWidth / 2.0f, viewHeight / 2.0f);
            if (drawRotated) {
                canvas.rotate(90);
                float swap = destWidth;
                destWidth = destHeight;
                destHeight = swap;
            }
            destRect.set(-destWidth / 2, -destHeight / 2, destWidth / 2, destHeight / 2);
            canvas.drawBitmap(frame, null, destRect, paint);
            canvas.restore();
        }
    }

    /**
     * Opens the stream once and shows frames until cancelled or the stream ends or fails.
     */
    private class PlaybackThread extends Thread {
        private final String url;
        private volatile boolean running = true;
        private volatile Call call;

        PlaybackThread(String url) {
            super("MjpegPlayback");
            this.url = url;
        }

        void cancel() {
            running = false;
            // Closes the connection, so a read blocked on the stream returns at once.
            Call currentCall = call;
            if (currentCall != null) {
                currentCall.cancel();
            }
        }

        @Override
        public void run() {
            HttpUrl httpUrl = HttpUrl.parse(url);
            if (httpUrl == null) {
                Debugger.e("mjpeg", "Invalid stream URL " + url);
                return;
            }

            OkHttpClient httpClient = new OkHttpClient();
            httpClient.setProtocols(Arrays.asList(Protocol.HTTP_1_1));
            if (!TextUtils.isEmpty(httpUrl.username())) {
                httpClient.setAuthenticator(new MultiAuthenticator(httpUrl.username(), httpUrl.password()));
            }

            Response response = null;
            try {
                call = httpClient.newCall(new Request.Builder().url(httpUrl).build());
                if (!running) {
                    return;
                }
                response = call.execute();
                if (!response.isSuccessful()) {
                    Debugger.e("mjpeg", "Failed to open " + httpUrl.host() + ": HTTP " + response.code());
                    return;
                }
                MjpegInputStream stream = new MjpegInputStream(response.body().byteStream());
                while (running) {
                    // A null frame could not be read and is skipped.
                    Bitmap bitmap = stream.readMjpegFrame();
                    if (bitmap != null && running) {
                        showFrame(bitmap);
                    }
                }
            } catch (IOException e) {
                if (running) {
                    Debugger.e("mjpeg", "Stream from " + httpUrl.host() + " ended: " + e);
                }
            } finally {
                if (response != null) {
                    try {
                        response.body().close();
                    } catch (IOException e) {
                        // Closing anyway
                    }
                }
            }
        }
    }

    /**
     * Answers Basic and Digest challenges from the server with the given user and password.
     * Digest is preferred when both are offered.
     */
    public static class MultiAuthenticator implements Authenticator {
        private static final Pattern PARAMETER = Pattern.compile("(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|([^\\s,]*))");

        private final String user;
        private final String pass;
        private int nonceCount;

        public MultiAuthenticator(String user, String pass) {
            this.user = user;
            this.pass = pass;
        }

        @Override
        public Request authenticate(Proxy proxy, Response response) throws IOException {
            // Credentials that were already sent and refused are not tried again.
            if (response.request().header("Authorization") != null) {
                return null;
            }

            boolean basic = false;
            for (Challenge challenge : response.challenges()) {
                if ("Digest".equalsIgnoreCase(challenge.getScheme())) {
                    String credential = digest(response);
                    if (credential != null) {
                        return response.request().newBuilder().header("Authorization", credential).build();
                    }
                } else if ("Basic".equalsIgnoreCase(challenge.getScheme())) {
                    basic = true;
                }
            }
            if (basic) {
                return response.request().newBuilder().header("Authorization", Credentials.basic(user, pass)).build();
            }
            return null;
        }

        @Override
        public Request authenticateProxy(Proxy proxy, Response response) throws IOException {
            return null;
        }

        /**
         * The Digest answer (RFC 2617, MD5) to the first Digest challenge, or null if there is
         * none.
         */
        private String digest(Response response) {
            Map<String, String> params = null;
            for (String header : response.headers("WWW-Authenticate")) {
                if (header.regionMatches(true, 0, "Digest", 0, 6)) {
                    params = new HashMap<>();
                    Matcher matcher = PARAMETER.matcher(header.substring(6));
                    while (matcher.find()) {
                        String value = matcher.group(2) != null ? matcher.group(2) : matcher.group(3);
                        params.put(matcher.group(1).toLowerCase(), value);
                    }
                    break;
                }
            }
            if (params == null || params.get("nonce") == null) {
                return null;
            }

            Request request = response.request();
            String realm = params.get("realm") != null ? params.get("realm") : "";
            String nonce = params.get("nonce");
            String opaque = params.get("opaque");
            String algorithm = params.get("algorithm");
            String qop = params.get("qop");
            HttpUrl httpUrl = request.httpUrl();
            String uri = httpUrl.encodedPath() + (httpUrl.encodedQuery() != null ? "?" + httpUrl.encodedQuery() : "");

            String ha1 = md5(user + ":" + realm + ":" + pass);
            String ha2 = md5(request.method() + ":" + uri);
            StringBuilder credential = new StringBuilder("Digest ");
            credential.append("username=\"").append(user).append("\", realm=\"").append(realm)
                    .append("\", nonce=\"").append(nonce).append("\", uri=\"").append(uri).append("\"");
            if (qop != null && Arrays.asList(qop.split("\\s*,\\s*")).contains("auth")) {
                String nc;
                synchronized (this) {
                    nc = String.format("%08x", ++nonceCount);
                }
                byte[] random = new byte[8];
                new SecureRandom().nextBytes(random);
                String cnonce = toHex(random);
                String answer = md5(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":auth:" + ha2);
                credential.append(", qop=auth, nc=").append(nc).append(", cnonce=\"").append(cnonce)
                        .append("\", response=\"").append(answer).append("\"");
            } else {
                credential.append(", response=\"").append(md5(ha1 + ":" + nonce + ":" + ha2)).append("\"");
            }
            if (algorithm != null) {
                credential.append(", algorithm=").append(algorithm);
            }
            if (opaque != null) {
                credential.append(", opaque=\"").append(opaque).append("\"");
            }
            return credential.toString();
        }

        private static String md5(String text) {
            try {
                MessageDigest digest = MessageDigest.getInstance("MD5");
                return toHex(digest.digest(text.getBytes(StandardCharsets.ISO_8859_1)));
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * Lower-case hex, as Digest requires.
         */
        private static String toHex(byte[] bytes) {
            StringBuilder hex = new StringBuilder();
            for (byte b : bytes) {
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        }
    }
}
