package no.torsadex.gui.drawing;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import no.torsadex.MediaStandInTest;
import no.torsadex.activities.Gui2Activity;
import no.torsadex.media.StillImageCamView;
import no.torsadex.media.mjpeg.MjpegView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w600dp-h1024dp")
public class CameraViewTest extends MediaStandInTest {

    /** Within JPEG's error of the camera's colour. */
    static boolean shows(View view, String colour) {
        int seen = sampleColour(view);
        int want = Color.parseColor(colour);
        return Math.abs(Color.red(seen) - Color.red(want)) < 12 && Math.abs(Color.green(seen) - Color.green(want)) < 12
                && Math.abs(Color.blue(seen) - Color.blue(want)) < 12;
    }

    @Test
    public void remoteLinkShowsDigestStreamPolledTokenStillsAndRtsp() throws Exception {
        Gui2Activity gui = openMediaPanel();

        // Not on a local link: the porch stream, answering its Digest challenge
        final View stream = child(view(gui, "cam_front"));
        assertTrue(stream instanceof MjpegView);
        waitFor("a porch frame", () -> shows(stream, "#6a1b9a"));
        assertEquals("", cameras.received("/porch/video.mjpg").get(0));
        assertTrue(cameras.received("/porch/video.mjpg").get(1).startsWith("Digest username=\"viewer\", realm=\"porch\""));

        // Stills every refresh=2 s, the torsadex- prefix dropped and the token sent
        final View still = child(view(gui, "cam_drive"));
        assertTrue(still instanceof StillImageCamView);
        waitFor("a driveway still", () -> shows(still, "#1565c0"));
        waitFor("three stills", () -> cameras.received("/drive/image.jpg").size() >= 3);
        assertTrue(cameras.received("/drive/image.jpg").get(2).startsWith("Token "));

        VideoView rtsp = (VideoView) child(view(gui, "cam_door"));
        assertEquals("rtsp://127.0.0.1:8554/door", shadowOf(rtsp).getVideoURIString());
        // The door's second stream is not played as well
        assertEquals(1, ((ViewGroup) view(gui, "cam_door")).getChildCount());
        screenshot(gui, "/tmp/i6-cameras.png");
    }

    @Test
    public void localLinkShowsTheLocalStream() throws Exception {
        controllerOnLan("p-4");
        controllerStub.setProfileTag("LUND-MEDIA-1");
        Gui2Activity gui = openMediaPanel();
        final View stream = child(view(gui, "cam_front"));
        waitFor("a garden frame", () -> shows(stream, "#2e7d32"));
        assertTrue(cameras.received("/porch/video.mjpg").isEmpty());
        screenshot(gui, "/tmp/i6b-local-camera.png");
    }

    @Test
    public void refusedPasswordShowsNothingAndLostStreamIsReopenedByRestart() throws Exception {
        Gui2Activity gui = openMediaPanel();
        final MjpegView stream = (MjpegView) child(view(gui, "cam_front"));
        final MjpegView refused = new MjpegView(gui);
        ((ViewGroup) view(gui, "cam_front")).addView(refused, new ViewGroup.LayoutParams(320, 240));
        refused.setVideoURI("http://cam:wrong@127.0.0.1:8081/garden/video.mjpg");
        waitFor("the refused answer", () -> cameras.received("/garden/video.mjpg").size() == 2);
        assertTrue(cameras.received("/garden/video.mjpg").get(1).startsWith("Basic "));
        Thread.sleep(500);
        assertEquals("asked once more, not again", 2, cameras.received("/garden/video.mjpg").size());
        assertEquals(Color.TRANSPARENT, sampleColour(refused));

        // The porch camera goes off the network: the last frame stays, nothing reconnects
        waitFor("a porch frame", () -> shows(stream, "#6a1b9a"));
        cameras.dropStreams();
        Thread.sleep(500);
        int opened = cameras.received("/porch/video.mjpg").size();
        assertTrue(shows(stream, "#6a1b9a"));
        stream.restart();
        waitFor("the stream reopened", () -> cameras.received("/porch/video.mjpg").size() == opened + 2);
    }
}
