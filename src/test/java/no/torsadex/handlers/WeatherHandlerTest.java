package no.torsadex.handlers;

import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

import no.torsadex.Global;
import no.torsadex.MediaStandInTest;
import no.torsadex.activities.Gui2Activity;
import no.torsadex.stubs.WeatherStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w600dp-h1024dp")
public class WeatherHandlerTest extends MediaStandInTest {

    /** The GUI names it without its scheme. */
    static final String FORECAST = "http://127.0.0.1:8082/forecast/lund/forecast.xml";

    @Test
    public void forecastFetchedCachedShownAndNotFetchedAgainWithinTheHour() throws Exception {
        final Gui2Activity gui = openMediaPanel();
        final ImageView icon = (ImageView) view(gui, "wx_lund");
        waitFor("the forecast's symbol", () -> icon.getDrawable() != null);
        // Exactly one request so far: the GUI fetched the forecast once.
        assertEquals(1, weather.requests());
        // The cache name is the URL's path with each '/' turned into '_'.
        File cache = new File(Global.getUser().getPreferredGui().getGuiDir(), "_forecast_lund_forecast.xml");
        // The cache must hold exactly the served bytes; this fetch is the test's own request and
        // is counted further down.
        assertEquals(fetch(FORECAST), new String(java.nio.file.Files.readAllBytes(cache.toPath()), "UTF-8"));
        // The data's six-hour slots have the symbols 1, 3, 9 and 4
        int symbol = new int[]{1, 3, 9, 4}[Calendar.getInstance().get(Calendar.HOUR_OF_DAY) / 6];
        // The hour of day divided by 6 picks the slot: at 14:00, 14 / 6 = 2 gives symbol 9, and
        // getValidForecast(null) is expected to give that current slot.
        assertEquals(symbol, gui.getRoot().weatherHandlers.get(FORECAST).getValidForecast(null).symbolNumber);
        screenshot(gui, "/tmp/i6-weather.png");

        // Back on screen: the hourly task runs again at once but keeps the fresh forecast
        guiController.pause().resume();
        // A fixed wait lets the hourly task that the resume starts finish before the count is
        // read.
        Thread.sleep(1000);
        // 2 = the GUI's first fetch plus the test's fetch above; a third request would mean the
        // resumed task fetched again.
        assertEquals("only the test's own fetch since", 2, weather.requests());
    }

    @Test
    public void dateAfterTheForecastGetsItsLastPeriodAfterAnEarlierCall() throws Exception {
        final Gui2Activity gui = openMediaPanel();
        waitFor("the forecast's symbol", () -> ((ImageView) view(gui, "wx_lund")).getDrawable() != null);
        WeatherHandler handler = gui.getRoot().weatherHandlers.get(FORECAST);
        handler.getValidForecast(null);
        long tomorrow = System.currentTimeMillis() + 86400000L;
        // Eight days ahead lies past the data, yet a period must come back whose end is after
        // tomorrow, which the test takes as the last one.
        assertTrue(handler.getValidForecast(new Date(tomorrow + 7 * 86400000L)).getValidTo().getTime() > tomorrow);
    }

    @Test
    public void unreachableForecastLeavesTheElementEmpty() throws Exception {
        // Stopped before the GUI opens, so its first fetch fails.
        WeatherStub.stop();
        Gui2Activity gui = openMediaPanel();
        // No drawable will appear to wait for, so a fixed second lets the failing fetch finish.
        Thread.sleep(1000);
        assertNull(((ImageView) view(gui, "wx_lund")).getDrawable());
        assertNull(gui.getRoot().weatherHandlers.get(FORECAST).getValidForecast(null));
        // The failed fetch must not finish the activity.
        assertFalse(gui.isFinishing());
    }
}
