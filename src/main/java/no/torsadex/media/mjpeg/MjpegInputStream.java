/*
 * Reads an MJPEG stream one JPEG frame at a time and decodes each frame into a Bitmap.
 * readMjpegFrame marks the stream and scans for the JPEG start marker to measure the part header,
 * then rewinds and reads that header. It takes the frame size from the header's Content-Length
 * line or, failing that, from the distance to the JPEG end marker. Frame bytes go into a reusable
 * buffer that grows on demand, and each decode reuses the previous bitmap's memory where the
 * platform allows.
 */
package no.torsadex.media.mjpeg;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import no.torsadex.Debugger;

public class MjpegInputStream extends DataInputStream {
    private final byte[] startMarker = {(byte) 0xFF, (byte) 0xD8};
    private final byte[] endMarker = {(byte) 0xFF, (byte) 0xD9};
    private static final byte[] contentLengthTag = "Content-Length".getBytes();
    private static final byte[] contentLengthTagLower = "Content-length".getBytes();
    private static final byte[] lineEnd = "\n".getBytes();
    /**
     * Also the buffered stream's size and the mark limit, which bounds how far findMarker may scan
     * while reset still works.
     */
    private final static int BUFFER_SIZE = 40100;
    private byte[] frameBuffer = new byte[BUFFER_SIZE];
    private byte[] headerBuffer = new byte[100];

    private int frameIndex = -1;
    BitmapFactory.Options decodeOptions = new BitmapFactory.Options();

    public MjpegInputStream(InputStream in) {
        super(new BufferedInputStream(in, BUFFER_SIZE));
        decodeOptions.inSampleSize = 1;
        // RGB_565 uses two bytes per pixel and has no alpha, which halves memory compared with the
        // default format.
        decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        decodeOptions.inPreferQualityOverSpeed = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            decodeOptions.inMutable = true;
    }

    /**
     * Returns the index just past the first match of pattern in data between offsetIn and
     * endOffset, or -1 when there is none.
     */
    private static int indexOf(final byte[] data, final int endOffset, final byte[] pattern, int offsetIn) {
        int matchCount = 0;
        int offset = offsetIn;

        for (; offset < endOffset; offset++) {
            if (data[offset] == pattern[matchCount]) {
                matchCount++;
                if (matchCount == pattern.length) {
                    return offset + 1;
                }
            } else {
                matchCount = 0;
            }
        }
        return -1;
    }

    /**
     * Doubles the buffer, capped at size, each time it fills: a 100000-byte frame grows it from
     * 40100 to 80200 and then to 100000 bytes. The buffer never shrinks, and bytes past size still
     * hold data from earlier frames.
     */
    private void readFrame (int size) throws IOException {

        int filled = 0;
        while (filled < size) {
            if (filled == frameBuffer.length) {
                byte[] grown = new byte[(int) Math.min(size, 2L * frameBuffer.length)];
                System.arraycopy(frameBuffer, 0, grown, 0, filled);
                frameBuffer = grown;
            }
            int chunk = Math.min(size, frameBuffer.length) - filled;
            readFully (frameBuffer, filled, chunk);
            filled += chunk;
        }
    }

    /**
     * Consumes bytes from the stream and returns how many were read up to and including the
     * marker, or -1 after BUFFER_SIZE bytes without one. At the end of the stream,
     * readUnsignedByte throws EOFException.
     */
    private static int findMarker (final DataInputStream stream, final byte marker[]) throws IOException {

        int matchCount = 0, offset = 0;

        for (; offset < BUFFER_SIZE; offset++) {

            if ((byte) stream.readUnsignedByte() == marker[matchCount]) {
                matchCount++;
                if (matchCount == marker.length)
                    return offset+1;
            }
            else
                matchCount = 0;
        }

        return -1;
    }

    private static int parseContentLength (final byte[] headerBytes, int length) throws IOException {

        int indexOfContentLength = indexOf (headerBytes, length, contentLengthTag, 0);

        if (indexOfContentLength < 0)
            indexOfContentLength = indexOf (headerBytes, length, contentLengthTagLower, 0);

        // If the tag is missing, fail so the caller can fall back to the end marker
        if (indexOfContentLength < 0) {
            Debugger.e ("mjpeg", "Unable to parse content length");
            throw new IOException("Missing content length field");
        }

        // Points at the newline that ends the Content-Length line, and only digits before it
        // count: for Content-Length: 1234 followed by CR LF, the colon, space and CR are skipped
        // and the result is 1234. With no newline in the header the loop never runs and the length
        // is 0.
        int numberEndIndex = indexOf (headerBytes, length, lineEnd, indexOfContentLength) - lineEnd.length;

        // Parse the decimal digits up to the end of the line
        long result = 0;

        for (int i = indexOfContentLength; i < numberEndIndex; i++) {

            if (headerBytes[i] >= '0' && headerBytes[i] <= '9') {
                result = result * 10 + (headerBytes[i] - '0');
                if (result > Integer.MAX_VALUE)
                    throw new IOException("Content length out of range");
            }
        }

        return (int) result;
    }

    public Bitmap readMjpegFrame() throws IOException {

        // The mark lets the header be read again after findMarker has consumed it.
        mark (BUFFER_SIZE);

        int headerLen = -1;

        // Find header portion
        int markerLength = startMarker.length;
        int headerEnd = findMarker (this, startMarker);

        // headerEnd counts bytes through the start marker, so headerLen leaves the marker out: a
        // marker at bytes 60 and 61 gives 62 and a 60-byte header.
        if (headerEnd < 0)
            headerLen = -1;
        else
            headerLen = headerEnd - markerLength;


        if (headerLen < 0) {

            Debugger.e ("mjpeg", "Invalid header length " + headerLen);
            return null;
        }

        // Rewinding leaves the stream at the header, so once the header is read the next byte is
        // the 0xFF of the start marker and the frame includes both markers.
        reset();

        // Grow header buffer
        if (headerLen > headerBuffer.length)
            headerBuffer = new byte[headerLen];

        // Read the header
        readFully (headerBuffer, 0, headerLen);

        int frameSizeBytes = 0;
        try {

            // Extract length of the frame portion
            frameSizeBytes = parseContentLength (headerBuffer, headerLen);
        }
        catch (IOException e) {

            // unable to parse content length, use the distance to the end marker instead
            Debugger.e ("mjpeg", "catch IOException:" + e);
            mark (BUFFER_SIZE);
            // The fallback size runs from the start marker through the end marker inclusive. reset
            // puts the stream back at the start marker so readFrame reads exactly that span.
            frameSizeBytes = findMarker(this, endMarker);
            reset();
        }

        if (frameSizeBytes < 0) {

            // Failed to determine the frame size, so the frame is skipped
            Debugger.e ("mjpeg", "Unable to determine frame size. Skipping frame.");
            return null;
        }

        // Read the frame, growing the frame buffer as data arrives
        readFrame (frameSizeBytes);

        Bitmap bitmap = null;

        try {

            bitmap = BitmapFactory.decodeByteArray(frameBuffer, 0, frameSizeBytes, decodeOptions);
            // The next decode writes into this same bitmap, so a caller that keeps the returned
            // bitmap sees it replaced by the following frame.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                decodeOptions.inBitmap = bitmap;
        } catch (IllegalArgumentException e) {

            // Reuse fails when the new frame does not fit the old bitmap, so the frame is decoded
            // again into a fresh bitmap. On older versions the frame yields null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

                decodeOptions.inBitmap = null;
                bitmap = BitmapFactory.decodeByteArray(frameBuffer, 0, frameSizeBytes, decodeOptions);
            }
        }
        return bitmap;
    }
}
