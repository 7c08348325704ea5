/*
 * Checks that a controller search restarted after stop is not ended by the first search's timeout.
 * The test idles the main looper across both timeouts, then answers from its own UDP socket. The
 * answer goes to port 9777 and is repeated until the callback reports a serial. It ends by
 * stopping the search.
 */
package no.torsadex.com;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;

/** The controller search by UDP, as Com restarts it; no controller answers until the test does. */
@RunWith(RobolectricTestRunner.class)
public class UdpSearchTest {

    @Test
    public void restartedSearchOutlivesTheEarlierOnesTimeout() throws Exception {
        final String[] found = {null};
        // Only the serial is kept; the one-element array lets the lambda write it.
        UdpHandler search = new UdpHandler((mac, ip, serial, type, tls) -> found[0] = serial);
        search.startSearchForMAC("02:00:00:00:10:03", 3000);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        search.stop();
        // Started at 2 s of looper time with 3000 ms, this search times out at 5 s, while the
        // first one's fell at 3 s; the next idle ends at 4 s.
        search.startSearchForMAC("02:00:00:00:10:03", 3000);
        // the first search's timeout passes, the second's not
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // the controller's answer: text, a NUL, its MAC and a 'Z'
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        // The serial between the @ signs is what the callback must pass on.
        answer.write("1 CTRL c v11 !c ID@SN1003@127.0.0.1".getBytes(StandardCharsets.US_ASCII));
        // Bytes 2, 0, 0, 0, 0x10, 0x03 are the searched MAC 02:00:00:00:10:03, so the answer
        // matches this search.
        answer.write(new byte[]{0, 2, 0, 0, 0, 0x10, 0x03, 'Z'});
        DatagramSocket controller = new DatagramSocket();
        // At most 20 sends 100 ms apart, about 2 s, stopping once the callback has run.
        for (int i = 0; i < 20 && found[0] == null; i++) {
            controller.send(new DatagramPacket(answer.toByteArray(), answer.size(), InetAddress.getByName("127.0.0.1"), 9777));
            Thread.sleep(100);
        }
        controller.close();
        search.stop();
        assertEquals("SN1003", found[0]);
    }
}
