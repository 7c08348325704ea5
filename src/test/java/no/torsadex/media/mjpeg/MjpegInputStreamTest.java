/*
 * Checks that MjpegInputStream splits a multipart JPEG stream whose parts carry no Content-Length
 * header, as CameraStub's do. The test builds two identical 32x24 parts in memory and reads each
 * one back.
 */
package no.torsadex.media.mjpeg;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MjpegInputStreamTest {

    @Test
    public void partsWithoutContentLengthGiveEachFrame() throws Exception {
        Bitmap image = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
        image.eraseColor(0xFF1565C0);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Each part is a boundary line, a Content-Type line, a blank line, the JPEG bytes, then
        // CRLF before the next boundary.
        for (int i = 0; i < 2; i++) {
            stream.write("--frame\r\nContent-Type: image/jpeg\r\n\r\n".getBytes());
            image.compress(Bitmap.CompressFormat.JPEG, 90, stream);
            stream.write("\r\n".getBytes());
        }
        MjpegInputStream in = new MjpegInputStream(new ByteArrayInputStream(stream.toByteArray()));
        assertEquals(32, in.readMjpegFrame().getWidth());
        // The second read works only if the first one stopped at the next boundary without a
        // length to go by.
        assertEquals(32, in.readMjpegFrame().getWidth());
    }
}
