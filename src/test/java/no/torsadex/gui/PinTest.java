/*
 * Tests PIN entry on the security page. Arming the alarm opens a numpad dialog, whose digits are
 * clicked through DIGITS. The controller must then receive set_alarmstatus with the hash of the
 * padded PIN. A right PIN turns the status on, and a wrong one brings the invalid-PIN toast while
 * the status stays off. The on-page keypad shows one star per key, refuses a wrong four-digit
 * entry and opens the secret panel for the right one.
 */
package no.torsadex.gui;

import android.app.Dialog;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import no.torsadex.ControllerStandInTest;
import no.torsadex.Utils;
import no.torsadex.smartly.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PinTest extends ControllerStandInTest {

    /**
     * Indexed by digit value, so DIGITS[7] is the numpad 7 button.
     */
    private static final int[] DIGITS = {R.id.numpad_0, R.id.numpad_1, R.id.numpad_2, R.id.numpad_3, R.id.numpad_4,
            R.id.numpad_5, R.id.numpad_6, R.id.numpad_7, R.id.numpad_8, R.id.numpad_9};

    @Test
    public void alarmIsArmedWithItsPin() throws Exception {
        openSecurityPage();
        waitFor("the alarm status", () -> "Alarm: off".equals(shownText("txt_alarm")));
        tap("btn_arm");
        enterPin("2468");
        // NordanPin: the md5 of the PIN padded with F to 8 characters
        received("set_alarmstatus alarm1 on " + Utils.md5("FFFF2468"));
        waitFor("the armed alarm", () -> "Alarm: on".equals(shownText("txt_alarm")));
    }

    @Test
    public void alarmRefusesAWrongPin() throws Exception {
        openSecurityPage();
        tap("btn_arm");
        enterPin("1111");
        // A wrong PIN is hashed and sent just like a right one; only the controller's refusal
        // tells them apart.
        received("set_alarmstatus alarm1 on " + Utils.md5("FFFF1111"));
        waitForToast(R.string.alarm_status_invalid_pin);
        assertEquals("Alarm: off", shownText("txt_alarm"));
    }

    @Test
    public void keypadOpensThePanelOnlyForTheRightPin() throws Exception {
        openSecurityPage();
        for (String key : new String[]{"key_1", "key_1"}) {
            tap(key);
        }
        // Each key adds one star, so two taps show two.
        waitFor("two stars", () -> "**".equals(shownText("txt_pin")));
        tap("key_9");
        tap("key_9");
        waitFor("the refusal", () -> gui.getString(R.string.alarm_status_invalid_pin).equals(shownText("txt_pin_status")));
        assertFalse(element("pnl_secret").isElementShown);
        // After 1 1 9 9 is refused, the four keys 1 3 5 7 open the panel and clear the stars.
        for (String key : new String[]{"key_1", "key_3", "key_5", "key_7"}) {
            tap(key);
        }
        assertTrue(element("pnl_secret").isElementShown);
        assertEquals(View.VISIBLE, view("txt_secret").getVisibility());
        waitFor("no stars", () -> "".equals(shownText("txt_pin")));
    }

    private void openSecurityPage() throws Exception {
        openGui();
        tap("btn_security");
    }

    private void enterPin(String pin) throws Exception {
        // waitFor gets the dialog once getLatestDialog stops returning null.
        Dialog dialog = waitFor("the PIN dialog", ShadowDialog::getLatestDialog);
        View keypad = dialog.getWindow().getDecorView();
        for (char digit : pin.toCharArray()) {
            // The character minus '0' gives the index, e.g. '7' gives 7; a non-digit falls outside
            // 0 to 9 and the array access throws.
            keypad.findViewById(DIGITS[digit - '0']).performClick();
        }
        // OK submits the digits clicked so far.
        keypad.findViewById(R.id.numpad_ok).performClick();
    }
}
