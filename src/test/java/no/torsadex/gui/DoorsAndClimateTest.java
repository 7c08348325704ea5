/*
 * Covers the security page's door and the climate page. The door status follows door_status lines
 * from the controller, and a locked door shows a blinking lock. A door_event reloads the door web
 * page even after the user has left it. On the climate page, scene knobs are dragged, a week timer
 * is added and toggled, and a wake-up date and time are saved. Each change must reach the
 * controller as a set_value, set_mtimer, set_enable or set_timer line.
 */
package no.torsadex.gui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.TimePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.stream.IntStream;

import no.torsadex.ControllerStandInTest;
import no.torsadex.smartly.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DoorsAndClimateTest extends ControllerStandInTest {

    @Test
    public void doorFollowsTheControllerAndItsEventsReloadTheDoorPage() throws Exception {
        openGui();
        tap("btn_security");
        // The web view loads its pages as a browser engine would
        WebView page = (WebView) view("web_door");
        // Runs the page-load callbacks that Robolectric's WebView would not call by itself, so the
        // page's status can appear.
        shadowOf(page).performSuccessfulPageLoadClientCallbacks();
        waitFor("the door status", () -> "Front door: closed".equals(shownText("txt_door")));
        controller.send("door_status frontdoor 2");
        waitFor("the locked door", () -> "Front door: locked".equals(shownText("txt_door")));
        // Unlocked and locked again: the lock comes back
        controller.send("door_status frontdoor 1");
        waitFor("the closed door", () -> "Front door: closed".equals(shownText("txt_door")));
        controller.send("door_status frontdoor 2");
        // The lock appears once its icon view has a drawable.
        waitFor("the lock", () -> element("txt_lock").guiBaseView.iconView.imageView.getDrawable() != null);
        // It blinks: hidden for the first half of each second
        Animation blink = view("txt_lock").getAnimation();
        Transformation shown = new Transformation();
        // The first call starts the animation at time 1000, so the call at 1250 is a quarter
        // second in, within the hidden half.
        blink.getTransformation(1000, shown);
        blink.getTransformation(1250, shown);
        assertEquals(0, shown.getAlpha(), 0);

        // The door page is loaded once the first loads have finished.
        waitFor("the door page", () -> "http://127.0.0.1/doorcam.html".equals(shadowOf(page).getLastLoadedUrl()));
        // The user follows a link away from it
        page.loadUrl("about:blank");
        // The event must bring the door page back although the view now shows a different URL.
        controller.send("door_event frontdoor");
        waitFor("the door page again", () -> "http://127.0.0.1/doorcam.html".equals(shadowOf(page).getLastLoadedUrl()));
    }

    @Test
    public void climateScenesAndTimersAreSetOnTheController() throws Exception {
        openGui();
        tap("btn_climate");
        HeatScene heat = (HeatScene) element("heat");
        // Scene 2's value of 12 shows the controller's values have arrived.
        waitFor("the scene values", () -> heat.getFloatValue(2) == 12);
        // The controller's current scene, the first, is highlighted: its temperature is written in black
        Bitmap knobs = draw(view("heat"));
        int[] pixels = new int[knobs.getWidth() * knobs.getHeight()];
        knobs.getPixels(pixels, 0, knobs.getWidth(), 0, 0, knobs.getWidth(), knobs.getHeight());
        // Any pure black pixel counts, since only the highlighted scene's text is drawn in black.
        assertTrue(IntStream.of(pixels).anyMatch(pixel -> pixel == Color.BLACK));
        // The "Away" knob (12° of 5..30° on a 560 px track with 70 px knobs) is at x 172: drag it 2°
        drag("heat", 55, 172, 211, 211);
        received("set_value heat1 2 14");

        // A new week timer: weekdays, 10:30, scene Eco
        tap("btn_wt_add");
        assertTrue(element("dlg_wt").isElementShown);
        tap("wt_keySat");
        tap("wt_keySun");
        for (int i = 0; i < 3; i++) {
            tap("wt_inc");
        }
        waitFor("the new time", () -> "10:30".equals(shownText("wt_time")));
        tap("wt_sc1");
        tap("wt_save");
        assertFalse(element("dlg_wt").isElementShown);
        // The time is sent in minutes, 10 × 60 + 30 = 630.
        received("set_mtimer heat_timer 2 3 1 62 630");
        WeekTimer weekTimer = (WeekTimer) element("wt_heat");
        // The controller's update keeps the new slot: the next free one is 3
        waitFor("the stored timer", () -> weekTimer.nextAvailableGroupIndex == 3
                && weekTimer.timers[2].enabled && weekTimer.timers[2].minutes == 630);
        // The knobs of scene 1, which has no name
        draw(view("wt_heat"));
        tap("btn_wt_enable");
        // The toggle sends the new enabled value as 0.0.
        received("set_enable heat_timer 0.0");

        // The wake-up timer: 8 January 2027 at 06:45
        ((DatePicker) view("tmr_wake").findViewById(R.id.datePicker)).updateDate(2027, Calendar.JANUARY, 8);
        TimePicker time = view("tmr_wake").findViewById(R.id.timePicker);
        time.setCurrentHour(6);
        time.setCurrentMinute(45);
        tap("btn_wake_save");
        Calendar wakeUp = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // clear zeroes every field, so after set the seconds and milliseconds are 0.
        wakeUp.clear();
        wakeUp.set(2027, Calendar.JANUARY, 8, 6, 45);
        // The expected value is the UTC instant in seconds, less the fixed offset 315532800.
        received("set_timer wake1 0 0 " + (wakeUp.getTimeInMillis() / 1000 - 315532800));
    }

    /** Lays the knobs out as the screen does. */
    private static Bitmap draw(View view) {
        // Uses the view's laid-out size, so the view must already be measured; a width or height
        // of 0 makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
