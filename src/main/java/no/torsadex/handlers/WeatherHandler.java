/*
 * Downloads a weather forecast XML document over HTTP, caches it in the preferred GUI's directory
 * and parses it with SAX into a list of time periods, each holding symbol, wind and temperature
 * values. The constructor loads any cached copy straight away. updateForecast refreshes the cache
 * at most once an hour, then reparses it and tells the registered GUI elements and the legacy
 * activity to redraw. The handler is itself the SAX callback, so startElement and endElement share
 * the inTabular flag and currentPeriod while a file is parsed. getValidForecast picks the period
 * covering a given time and asks for a download when none does.
 */
package no.torsadex.handlers;

import android.net.Uri;
import android.util.Xml;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import no.torsadex.Debugger;
import no.torsadex.Global;
import no.torsadex.activities.GuiActivity;
import no.torsadex.gui.GuiElement;
import no.torsadex.gui1.LegacyGuiActivity;

import okio.BufferedSink;
import okio.Okio;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class WeatherHandler extends DefaultHandler {

    /**
     * Held in a copy-on-write list so getValidForecast can iterate while the HTTP callback thread
     * reparses. Parsing clears the list at the tabular start tag, so a reader may meanwhile see it
     * empty or partly filled.
     */
    private CopyOnWriteArrayList<ForecastPeriod> forecastPeriods;
    boolean inTabular;
    ForecastPeriod currentPeriod;
    private String sourceUrl;
    private String cacheFileName;
    /**
     * Zero until the first successful download, so the first updateForecast call always fetches
     * when a GuiActivity is showing.
     */
    private long lastUpdateTime;
    private static int updateIntervalMillis = 3600 * 1000;
    private ArrayList < GuiElement > listeners;
    private ForecastPeriod validForecast;

    public WeatherHandler(String url) {

        sourceUrl = url;

        // create file name from the URL path, replacing slashes
        Uri uri = Uri.parse (url);
        // A path such as /a/b/forecast.xml becomes _a_b_forecast.xml, giving one flat file per
        // source URL path. The query string plays no part in the name.
        cacheFileName = uri.getPath().replace("/", "_");
        forecastPeriods = new CopyOnWriteArrayList<ForecastPeriod>();
        listeners = new ArrayList<GuiElement>();

        File file = new File(Global.getUser().getPreferredGui().getGuiDir(), cacheFileName);
        parseForecastFile (file);
    }

    public void addListener (GuiElement listener) {

        listeners.add(listener);
    }

    public void updateForecast () {

        long now = System.currentTimeMillis();
        // Skips the request until an hour has passed since the last successful download, and while
        // the current activity is not a GuiActivity.
        if ((now - lastUpdateTime) >= updateIntervalMillis && Global.getCurrentActivity() instanceof GuiActivity) {

            final File file = new File(Global.getUser().getPreferredGui().getGuiDir(), cacheFileName);

            OkHttpClient client = Global.getWebServiceCom().getHttpClient();
            Request.Builder requestBuilder = new Request.Builder()
                    .url(sourceUrl);
            // enqueue runs the callbacks on OkHttp's own threads, so the file write, the reparse
            // and the listener updates below happen off the caller's thread.
            client.newCall(requestBuilder.build()).enqueue(new Callback() {
                @Override
                public void onFailure(Request request, IOException e) {

                    Debugger.e("weather", "Failed to download file " + file.getAbsolutePath() + " from " + sourceUrl + ":" + e.getMessage());

                    // We failed, so schedule a retry
                    ScheduledExecutorService retryExecutor = Executors.newSingleThreadScheduledExecutor();
                    retryExecutor.schedule(new Runnable() {
                        @Override
                        public void run() {
                            updateForecast();
                        }
                    }, 1, TimeUnit.MINUTES);
                    // Its thread ends once the retry has run
                    retryExecutor.shutdown();
                }

                @Override
                public void onResponse(Response response) throws IOException {
                    if (response.isSuccessful()) {

                        BufferedSink sink = Okio.buffer(Okio.sink(file));
                        sink.writeAll(response.body().source());
                        sink.close();

                        // Set only after the file is written, so failed or non-2xx downloads leave
                        // the interval open and the next call tries again.
                        lastUpdateTime = System.currentTimeMillis();
                        parseForecastFile(file);

                        // Notify the activity that new data is available
                        if (Global.getCurrentActivity() instanceof LegacyGuiActivity)
                            ((LegacyGuiActivity)Global.getCurrentActivity()).newForecastAvailable();
                    } else {
                        // No retry is scheduled here; the next updateForecast or getValidForecast
                        // call asks again.
                        Debugger.e("weather", "Weather request failed with code " + response.code());
                    }
                }
            });
        }
    }

    /**
     * Does nothing when no cached file exists. Listeners are refreshed even when parsing throws,
     * and then the list holds whatever periods were added before the error.
     */
    private void parseForecastFile (File file) {

        // Parse the cached file and notify listeners
        if (file.exists()) {
            try {
                Xml.parse(new FileReader(file), this);
            } catch (Exception e) {

                // Parsing failed
                Debugger.e(e, "Unable to parse file " + cacheFileName);
            }

            for (GuiElement guiElement : listeners) {
                if (guiElement.guiBaseView != null) {
                    guiElement.guiBaseView.updateGuiControl();
                }
            }
        }
    }

    public ForecastPeriod getValidForecast (Date date) {

        // A null date means now. Bounds are strict, so a time exactly on a period boundary matches
        // no period in the loop.
        if (date == null)
            date = new Date();

        validForecast = null;
        for (ForecastPeriod forecast : forecastPeriods) {
            if (forecast != null && date.after(forecast.getValidFrom()) && date.before(forecast.getValidTo())) {
                validForecast = forecast;
                break;
            }
        }

        // Times before the first period or after the last get the nearest end period, which relies
        // on document order. Anything else, such as a boundary or a gap, returns null: for periods
        // 12:00–18:00 and 18:00–24:00, asking for 18:00 fails both tests and gives null. Every
        // miss also calls updateForecast, which is rate limited.
        if (validForecast == null && forecastPeriods.size() > 0) {
            if (date.before(forecastPeriods.get(0).getValidFrom()))
                validForecast = forecastPeriods.get(0);
            else if (date.after(forecastPeriods.get(forecastPeriods.size() - 1).getValidTo()))
                validForecast = forecastPeriods.get(forecastPeriods.size() - 1);

            updateForecast();
        }
        return validForecast;
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts)
            throws SAXException {

        // A new tabular element drops all earlier periods, so each parse replaces the list rather
        // than appending to it.
        if (localName.equals("tabular")) {
            inTabular = true;
            forecastPeriods.clear();
        }

        try {
            if (inTabular) {
                // If from or to cannot be parsed, the exception is caught below and currentPeriod
                // keeps its old value, which is null after a completed period, so that period's
                // child tags are ignored.
                if (localName.equals("time"))
                    currentPeriod = new ForecastPeriod(atts.getValue("from"), atts.getValue("to"));

                if (currentPeriod != null) {
                    if (localName.equals("symbol"))
                        currentPeriod.symbolNumber = Integer.parseInt(atts.getValue("number"));
                    else if (localName.equals("windDirection"))
                        currentPeriod.windDirection = Float.parseFloat(atts.getValue("deg"));
                    else if (localName.equals("windSpeed"))
                        currentPeriod.windSpeed = Float.parseFloat(atts.getValue("mps"));
                    else if (localName.equals("temperature"))
                        currentPeriod.temperature = Float.parseFloat(atts.getValue("value"));
                }
            }
        } catch (Exception e) {
            // A missing or malformed attribute only skips that one value, which keeps its default
            // of zero.
            Debugger.e("weather", "Exception while parsing Yr XML tag " + localName + ": " + e);
        }
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName)
            throws SAXException {

        // A period is published only when its time element closes, after its child values are set.
        if (localName.equals("time") && currentPeriod != null) {
            forecastPeriods.add(currentPeriod);
            currentPeriod = null;
        } else if (localName.equals("tabular"))
            inTabular = false;
    }

    public static class ForecastPeriod {

        /**
         * Times are read as wall-clock values without a zone, so they are interpreted in the
         * device's default time zone.
         */
        private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        private Date validFrom, validTo;
        public float windSpeed, windDirection;
        public float temperature;
        public int symbolNumber;

        public ForecastPeriod(String fromTime, String toTime) throws ParseException {
            validFrom = dateFormat.parse(fromTime);
            validTo = dateFormat.parse(toTime);
        }

        public  Date getValidFrom() { return validFrom; }
        public  Date getValidTo() { return validTo; }

        @Override
        public String toString() {
            return "[" + dateFormat.format(validFrom) + "-" + dateFormat.format(validTo) +
                    "]: s=" + symbolNumber + ", w=" + windSpeed + "m/s@" + windDirection + " deg, temp=" + temperature + " deg C";
        }
    }

}
