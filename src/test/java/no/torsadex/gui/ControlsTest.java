/*
 * Drives the GUI's controls against a controller. Values the controller reports must appear in
 * text, gauge and slider elements. Taps, a drag and key events send lines such as new_state and
 * set_value, each checked with received. The shown state is then awaited with waitFor until the
 * controller's answer arrives. The second test also covers actions, the idle return to the home
 * page, and the fresh status requested after restored_finished.
 */
package no.torsadex.gui;

import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import no.torsadex.ControllerStandInTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest extends ControllerStandInTest {

    @Test
    public void controlsShowTheControllerAndSendTheUsersChanges() throws Exception {
        openGui();
        // Waited for, because the value only appears after the controller reports it.
        waitFor("the temperature", () -> "21.5 °C".equals(shownText("txt_temp")));
        assertEquals("The light is off", shownText("txt_light_state"));
        assertTrue(shownText("txt_clock").matches("\\d\\d:\\d\\d"));
        Gauge gauge = (Gauge) element("gauge_power");
        // The gauge's maximum also comes from the controller, so both values are awaited together.
        waitFor("the power", () -> gauge.getFloatValue() == 1234 && gauge.maxValue == 5000);
        assertEquals(40, ((Slider) element("sld_dimmer")).getFloatValue(), 0);
        assertFalse(element("bar_on").isElementShown);

        tap("btn_light");
        received("new_state light1 1");
        // The text changes only after the controller answers the new state, so it is awaited.
        waitFor("the light on", () -> "The light is on".equals(shownText("txt_light_state")));
        assertEquals("Light: on", ((Button) element("btn_light")).guiStateStep.text);
        assertEquals(View.VISIBLE, view("bar_on").getVisibility());
        assertTrue(element("bar_known").isElementShown);

        // Knob 40 px wide on a 560 px bar: x 410 is 75 %
        drag("sld_dimmer", 40, 230, 300, 410);
        received("set_value dimmer1 75");
        tap("btn_light");
        received("new_state light1 0");
        waitFor("the light off", () -> "The light is off".equals(shownText("txt_light_state")));
    }

    @Test
    public void actionsKeysIdleAndRefresh() throws Exception {
        openGui();
        tap("btn_hide_tip");
        assertEquals(View.GONE, view("txt_tip").getVisibility());
        tap("btn_show_tip");
        assertEquals(View.VISIBLE, view("txt_tip").getVisibility());
        tap("btn_info");
        assertTrue(element("pnl_info").isElementShown);
        tap("btn_close_info");
        assertFalse(element("pnl_info").isElementShown);
        tap("btn_awake");
        // Checks the keep-screen-on bit in the window's flags mask.
        assertTrue((gui.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        // The wheel: turning goes to the climate page, pressing turns the light on
        gui.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        assertTrue(element("p_climate").isElementShown);
        gui.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        received("new_state light1 1");
        // Two idle minutes bring the home page back
        shadowOf(gui.getMainLooper()).idleFor(Duration.ofSeconds(121));
        assertTrue(element("p_home").isElementShown);
        assertFalse(element("p_climate").isElementShown);

        // Counts the status requests already received, since earlier ones are recorded too;
        // restored_finished must add at least one more.
        int asked = controller.received("status temp1").size();
        controller.send("restored_finished");
        waitFor("a fresh status", () -> controller.received("status temp1").size() > asked);
    }
}
