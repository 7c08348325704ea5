package no.torsadex.activities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.Settings;

import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.lang.reflect.Field;
import java.util.Base64;

import no.torsadex.ControllerStandInTest;
import no.torsadex.com.Com;
import no.torsadex.smartly.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GuiMonitoringTest extends ControllerStandInTest {

    /**
     * Five minutes in milliseconds, the app's own value. A test lowers it before starting the GUI,
     * because beforeCreate copies it in only then.
     */
    private int remoteTimeoutMs = 300000;

    /** The GUI's own five-minute check, shortened to two seconds. */
    @Override
    protected void beforeCreate(Gui2Activity activity) throws Exception {
        Field timeout = Gui2Activity.class.getDeclaredField("remoteTimeoutMs");
        timeout.setAccessible(true);
        timeout.setInt(activity, remoteTimeoutMs);
    }

    @Test
    public void noRemoteLinkRaisesTheMalfunctionAlertAndItsReturnDeletesIt() throws Exception {
        // With 2000 ms, the alert falls due two seconds after the GUI starts with neither the
        // local link nor the traffic server up.
        remoteTimeoutMs = 2000;
        controller.setLocalLink(false);
        controller.setTrafficServer(false);
        startGui(null);
        waitFor("the alert", () -> !web.received("POST clients/self/events/966").isEmpty());
        assertTrue(statusIconIs(R.drawable.forbidden_red));
        controller.setTrafficServer(true);
        waitUntil("the remote link", () -> status() == Com.ComStatus.REMOTE);
        waitFor("the alert deleted", () -> !web.received("DELETE clients/self/events/966").isEmpty());
        assertTrue(statusIconIs(R.drawable.ic_0914_sphere));
    }

    @Test
    public void controllerTakesAScreenshotAndSetsThePanelsBrightness() throws Exception {
        openGui();
        controller.send("screenshot");
        String posted = waitFor("the screenshot", () -> web.received("PUT clients/self/screenshot").isEmpty()
                ? null : web.received("PUT clients/self/screenshot").get(0));
        // The PUT body is a JSON string holding the PNG in Base64, so it is unwrapped and decoded
        // before comparing sizes with the window.
        byte[] png = Base64.getDecoder().decode(JsonParser.parseString(posted).getAsString());
        Bitmap screen = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(gui.getWindow().getDecorView().getWidth(), screen.getWidth());
        assertEquals(gui.getWindow().getDecorView().getHeight(), screen.getHeight());

        ShadowBuild.setModel("SHD_MX6SL");
        controller.send("PANEL_BRIGHTNESS 40");
        // The model is set before the command is sent, and the 40 sent is expected to arrive as
        // 102 in the system brightness setting.
        waitFor("the brightness", () -> Settings.System.getInt(gui.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0) == 102);
    }
}
