package no.torsadex.gui1;

import android.graphics.Color;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import no.torsadex.Global;
import no.torsadex.MediaStandInTest;
import no.torsadex.activities.FullScreenWebActivity;
import no.torsadex.activities.GuiActivity;
import no.torsadex.media.mjpeg.MjpegView;
import no.torsadex.smartly.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w600dp-h1024dp")
public class LegacyGuiActivityTest extends MediaStandInTest {

    private LegacyGuiActivity openLegacy() throws Exception {
        final LegacyGuiActivity legacy = openGui("p-5", "g-5", LegacyGuiActivity.class);
        final File page = new File(legacy.selectedGui.getGuiDir(), "init.html");
        waitFor("the page", () -> ("file://" + page.getAbsolutePath()).equals(shadowOf(legacy.webView).getLastLoadedUrl()));
        return legacy;
    }

    private static String lastScript(LegacyGuiActivity legacy) {
        return shadowOf(legacy.webView).getLastEvaluatedJavascript();
    }

    @Test
    public void pageMadeForTheScreenIsShownAndDrivenThroughNativeApp() throws Exception {
        final LegacyGuiActivity legacy = openLegacy();
        String html = new String(Files.readAllBytes(new File(legacy.selectedGui.getGuiDir(), "init.html").toPath()), "UTF-8");
        assertTrue(html.contains("width=" + legacy.container.getWidth() + ", height=" + legacy.container.getHeight()));
        LegacyGuiView.WebViewScriptInterface nativeApp =
                (LegacyGuiView.WebViewScriptInterface) shadowOf(legacy.webView).getJavascriptInterface("NativeApp");

        // Scripts wait for the page's "ready"
        legacy.onComProcessTCP(new String[]{"RSN", "garage_door", "Door", "2", "1", "1"});
        waitFor("the queue", () -> true);
        assertNull(lastScript(legacy));
        nativeApp.GeneralMsg("ready");
        waitFor("the queued command", () -> "ProcessCommandFromNativeApp(\"RSN garage_door Door 2 1 1\");".equals(lastScript(legacy)));
        nativeApp.SendCmd("new_state garage_door 1");

        nativeApp.GetWatherData("", "wx1", "http://127.0.0.1:8082/forecast/lund/forecast.xml", "3");
        waitFor("the weather", () -> lastScript(legacy).startsWith("WeatherShowData('wx1',"));

        nativeApp.NavToPage(0, 0);
        nativeApp.NavToPage(1, 0);
        nativeApp.NavToPage(2, 1);
        legacy.onBackPressed();
        waitFor("back", () -> "navJumpToPage(1, 0)".equals(lastScript(legacy)));
        legacy.onBackPressed();
        waitFor("home", () -> "navJumpToHome()".equals(lastScript(legacy)));

        // Portrait: the camera under the page's card, stretched and turned
        nativeApp.StartCamera("Garage", "http://cam:secret@127.0.0.1:8081/garden/video.mjpg", 0, 0, 0, 0, 1, 0);
        waitFor("the camera", () -> legacy.mjpegView != null && legacy.mjpegView.getParent() == legacy.container);
        final View camera = legacy.mjpegView;
        waitFor("a garden frame", () -> Color.green(sampleColour(camera)) > 100);
        assertTrue(cameras.received("/garden/video.mjpg").get(1).startsWith("Basic "));
        screenshot(legacy, "/tmp/i6-legacy.png");
        nativeApp.NavToPage(1, 0);
        assertNull(legacy.mjpegView);

        nativeApp.OpenWebView("http://127.0.0.1/welfareapp/pictures/slideshow?album=garage");
        assertEquals(FullScreenWebActivity.class.getName(), nextStarted(legacy).getComponent().getClassName());
    }

    @Test
    public void localLinkIsToldToThePage() throws Exception {
        controllerOnLan("p-5");
        LegacyGuiActivity legacy = openLegacy();
        Field queued = LegacyGuiView.class.getDeclaredField("pendingJs");
        queued.setAccessible(true);
        // The link may come up after the page is loaded
        waitFor("the link's status", () -> ((List<?>) queued.get(legacy.webView)).size() >= 2);
        assertEquals(Arrays.asList("SetComInfo('false','','127.0.0.1');", "SetNetworkStatus('local');"),
                ((List<?>) queued.get(legacy.webView)).subList(0, 2));
        ((LegacyGuiView.WebViewScriptInterface) shadowOf(legacy.webView).getJavascriptInterface("NativeApp")).GeneralMsg("ready");
        waitFor("the queued calls", () -> "SetNetworkStatus('local');".equals(lastScript(legacy)));
    }

    @Test
    public void restartsLeaveNoForecastThreadsBehind() throws Exception {
        openLegacy();
        long threads = pools();
        for (int i = 0; i < 3; i++) {
            guiController.pause().stop().restart().resume();
        }
        waitFor("the threads of the earlier starts to end", () -> pools() <= threads);
    }

    @Test
    public void localLinkOnARemoteLinkIsRefusedInADialog() throws Exception {
        LegacyGuiActivity legacy = openLegacy();
        Thread bridge = new Thread(() -> ((LegacyGuiView.WebViewScriptInterface) shadowOf(legacy.webView)
                .getJavascriptInterface("NativeApp")).OpenWebView("http://<local>/door.html"));
        bridge.start();
        bridge.join();
        waitFor("the dialog", ShadowAlertDialog::getLatestAlertDialog);
        assertEquals(legacy.getString(R.string.need_local_connection),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** The web service drops the connection in the middle of the legacy page's body. */
    private static HttpServer droppingPages() {
        HttpServer server = (HttpServer) System.getProperties().get("no.torsadex.stubs.server.80");
        server.createContext("/gui1htmlgenapp/", exchange -> {
            exchange.sendResponseHeaders(200, 1000);
            exchange.getResponseBody().write(new byte[10]);
            exchange.getResponseBody().flush();
            throw new IOException("dropped");
        });
        return server;
    }

    @Test
    public void droppedFirstDownloadKeepsNoPartOfThePage() throws Exception {
        HttpServer server = droppingPages();
        try {
            LegacyGuiActivity legacy = openGui("p-5", "g-5", LegacyGuiActivity.class);
            waitFor("the screen to close", legacy::isFinishing);
            assertEquals(GuiActivity.RESULT_XML_NOT_FOUND, shadowOf(legacy).getResultCode());
            assertFalse(new File(legacy.selectedGui.getGuiDir(), "init.html").exists());
        } finally {
            server.removeContext("/gui1htmlgenapp/");
        }
    }

    @Test
    public void droppedReloadKeepsNoPartOfThePage() throws Exception {
        LegacyGuiActivity legacy = openLegacy();
        File page = new File(legacy.selectedGui.getGuiDir(), "init.html");
        page.delete();
        HttpServer server = droppingPages();
        try {
            legacy.reloadGui();
            waitFor("the screen to close", legacy::isFinishing);
        } finally {
            server.removeContext("/gui1htmlgenapp/");
        }
        assertEquals(GuiActivity.RESULT_XML_NOT_FOUND, shadowOf(legacy).getResultCode());
        assertFalse(page.exists());
    }

    @Test
    public void refusedDownloadClosesWithResult2() throws Exception {
        LegacyGuiActivity legacy = openLegacy();
        web.revoke(Global.getUser().token);
        new File(legacy.selectedGui.getGuiDir(), "init.html").delete();
        legacy.reloadGui();
        waitFor("the screen to close", legacy::isFinishing);
        assertEquals(GuiActivity.RESULT_XML_NOT_FOUND, shadowOf(legacy).getResultCode());
    }
}
