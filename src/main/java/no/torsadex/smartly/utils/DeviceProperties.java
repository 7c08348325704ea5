package no.torsadex.smartly.utils;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Build;

import java.io.InputStream;

import no.torsadex.Debugger;
import no.torsadex.FileHandler;
import no.torsadex.Global;
import no.torsadex.smartly.BuildConfig;

public final class DeviceProperties {
    /**
     * Fixed once when the class loads, and true only on panel builds running on one of the two
     * listed models.
     */
    public final static boolean isSmartlyHomeDisplay = BuildConfig.FLAVOR.startsWith("SmartlyPanel") &&
                                                       (Build.MODEL.equals("SHD_MX6SL") || Build.MODEL.equals("SHD_MX6DL"));

    /**
     * Write the current timestamp to a private file as the time of the last confirmed TLS connection.
     */
    public static void confirmTLSConnected() {
        if (!isSmartlyHomeDisplay) {
            return;
        }
        FileHandler fileHandler = Global.getFh();
        String timeStamp = Long.toString(System.currentTimeMillis());
        // The file holds the time in milliseconds as decimal text.
        fileHandler.writeToFile(FileHandler.FileName.TLSTIMESTAMP, null, timeStamp);
    }

    /**
     * Read timestamp when the device last confirmed a TLS connection
     * @return returns a timestamp, either found in the persisted file or the current timestamp
     */
    protected static long getLastConfirmedTLSConnected() {
        if (isSmartlyHomeDisplay) {
            FileHandler fileHandler = Global.getFh();
            try {
                InputStream is = fileHandler.readFromFile(FileHandler.FileName.TLSTIMESTAMP, null);
                return new Long(StreamUtility.streamToString(is));
            } catch (Exception e) {
                Debugger.e("com", "Unable to load Time Stamp from file. Returning default. Exception: " + e);
            }
        }
        return System.currentTimeMillis();
    }

    /**
     * Moves the system clock forward to the last confirmed TLS timestamp if the current clock is behind it
     */
    public static void restoreLastConfirmedTLSClock() {
        if (!isSmartlyHomeDisplay) {
            return;
        }
        long clockTime = getLastConfirmedTLSConnected();
        // The clock is only ever moved forward, so a stored time at or before now leaves it
        // unchanged.
        if (clockTime <= System.currentTimeMillis()) {
            return;
        }
        try {
            AlarmManager am = ((AlarmManager) Global.getContext().getSystemService(Context.ALARM_SERVICE));
            am.setTime(clockTime);
        } catch (Exception e) {
            Debugger.e("com", "Unable to reslove TLS block caused by wrong clock. Exception: " + e);
        }
    }
}
