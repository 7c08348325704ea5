/*
 * Static helpers for URLs, clamping, IPv4 checks, hashing, a list highlight drawable and device
 * identity. The most involved is formatText, which fills a display format from one raw value.
 * Several helpers read app state through Global: the current user's project and master controller,
 * or the shared preferences that hold the device name and a generated device id. The class keeps
 * no state of its own beyond precompiled patterns and constants.
 */
package no.torsadex;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.Patterns;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import no.torsadex.data.Project;
import no.torsadex.data.ProjectController;
import no.torsadex.gui.GuiRoot;
import no.torsadex.gui.GuiSymbol;

public class Utils {

    private static final String PREFS_DEVICE_NAME = "deviceName";
    private static final String PREFS_DEVICE_ID = "deviceId";

    /**
     * The literal placeholder that replaceUrlTokens searches for.
     */
    private static final String LOCAL_TOKEN = "<local>";

    /**
     * Seconds from 1970-01-01 to 1980-01-01, the epoch of the controller's time values.
     */
    private static final long SECONDS_1970_TO_1980 = 315532800L;

    /**
     * Matches, for example, "%st:3". The whole match, not only the digits, is passed to
     * getSymbolInTable.
     */
    private static final Pattern SYMBOL_TABLE_PATTERN = Pattern.compile("%st:\\d+");
    /**
     * Group 1 holds the decimal count; for example, "%f2" gives "2".
     */
    private static final Pattern DECIMALS_PATTERN = Pattern.compile("%f(\\d+)");
    /**
     * The reluctant match ends at the first "]", so a date pattern cannot itself contain "]".
     */
    private static final Pattern DATE_PATTERN = Pattern.compile("%t\\[(.+?)\\]");

    /**
     * ARGB with alpha 0x60 of 0xFF, so the blue highlight is about 38% opaque.
     */
    private static final int LIST_SELECTOR_COLOR = 0x6033B5E5;

    /**
     * Joins the parts with single spaces.
     */
    public static String arrayToString(String[] array) {
        return TextUtils.join(" ", array);
    }

    /**
     * Replaces "&lt;local&gt;" with the local IP of the current project's master controller.
     * Other tokens are left as they are.
     */
    public static String replaceUrlTokens(String url) {
        // Returns early, without touching the user, when there is nothing to replace. URLs without
        // the token therefore never load user data.
        if (url == null || !url.contains(LOCAL_TOKEN)) {
            return url;
        }
        ProjectController master = Global.getUser().getPreferredMasterController();
        if (master == null || master.localIp == null) {
            Debugger.e("url", "No local address for " + url);
            // An unresolved token stays in the URL, so the caller gets the string back unchanged.
            return url;
        }
        return url.replace(LOCAL_TOKEN, master.localIp);
    }

    public static int clamp(int value, int min, int max) {
        // min is applied last, so if min exceeds max the result is min. For example, clamp(15, 0,
        // 10) gives 10 and clamp(-3, 0, 10) gives 0.
        return Math.max(min, Math.min(max, value));
    }

    public static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * True for a literal IPv4 address, with or without a port. A null or a host name gives false.
     */
    public static boolean isIpAddress(String address) {
        return address != null && Patterns.IP_ADDRESS.matcher(address.replaceFirst(":\\d+$", "")).matches();
    }

    /**
     * Milliseconds to add to UTC to get the local time now.
     */
    public static long getUtcOffset() {
        // Uses the offset valid at this instant, so it includes daylight saving time when that is
        // in effect.
        return TimeZone.getDefault().getOffset(System.currentTimeMillis());
    }

    /**
     * Puts value into format. Placeholders: "%st:N" is the text of the symbol with id value in
     * symbol table N, "%fN" is value with N decimals, and "%t[pattern]" is value, local seconds
     * since 1980-01-01, formatted as a date with the SimpleDateFormat pattern. Any other text of
     * format is kept. An empty format gives value.
     *
     * @return the text, or null if value doesn't fit a placeholder (the old text is then kept)
     */
    public static String formatText(String value, String format) {
        if (TextUtils.isEmpty(format)) {
            // A null or "" format returns value unchanged, and value may itself be null.
            return value;
        }
        // The three kinds are handled in this fixed order, each found once. String.replace then
        // swaps every copy of that exact text, so "%f1 %f1" becomes two numbers while "%f1 %f2"
        // leaves "%f2" as it is.
        String text = format;
        try {
            Matcher symbolMatcher = SYMBOL_TABLE_PATTERN.matcher(text);
            if (symbolMatcher.find()) {
                GuiRoot root = GuiRoot.getInstance();
                // value must parse as an int here; otherwise NumberFormatException is caught below
                // and the result is null. A missing GuiRoot also gives null.
                GuiSymbol symbol = root != null ? root.getSymbolInTable(symbolMatcher.group(), Integer.parseInt(value)) : null;
                if (symbol == null) {
                    Debugger.e("format", "No symbol " + value + " for " + format);
                    return null;
                }
                text = text.replace(symbolMatcher.group(), symbol.text);
            }

            Matcher decimalsMatcher = DECIMALS_PATTERN.matcher(text);
            if (decimalsMatcher.find()) {
                // Builds a format such as "%.2f", so value "3.14159" with "%f2" gives "3.14".
                // String.format uses the default locale, so the decimal separator may be a comma.
                String number = String.format("%." + decimalsMatcher.group(1) + "f", Float.parseFloat(value));
                text = text.replace(decimalsMatcher.group(), number);
            }

            Matcher dateMatcher = DATE_PATTERN.matcher(text);
            if (dateMatcher.find()) {
                // The value is already local time, so it is formatted as UTC.
                SimpleDateFormat dateFormat = new SimpleDateFormat(dateMatcher.group(1), Locale.getDefault());
                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                // Shifts the 1980-based seconds to the Java epoch and scales them to milliseconds.
                // For example, value 0 gives 315532800000 ms, printed as 1980-01-01 00:00 in UTC.
                String date = dateFormat.format(new Date((Long.parseLong(value) + SECONDS_1970_TO_1980) * 1000));
                text = text.replace(dateMatcher.group(), date);
            }
        } catch (IllegalArgumentException e) {
            // Also covers NumberFormatException
            Debugger.e("format", "Can't format " + value + " with " + format + ": " + e);
            // An invalid date pattern also throws IllegalArgumentException, so every parse or
            // pattern error ends here as null, never as half-filled text.
            return null;
        }
        return text;
    }

    /**
     * @return the SHA-256 digest of text's UTF-8 bytes as lowercase hex
     */
    public static String sha256(String text) {
        return digest("SHA-256", text);
    }

    /**
     * @return the MD5 digest of text's UTF-8 bytes as lowercase hex
     */
    public static String md5(String text) {
        return digest("MD5", text);
    }

    private static String digest(String algorithm, String text) {
        try {
            byte[] hash = MessageDigest.getInstance(algorithm).digest(text.getBytes(Global.CHARSET));
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                // b & 0xff turns the signed byte into 0..255 so each byte prints as exactly two
                // digits. For example, -1 gives "ff", not "ffffffff".
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform has MD5 and SHA-256
            throw new IllegalStateException(e);
        }
    }

    public static void setDeviceName(String deviceName) {
        // apply writes to disk in the background, but the in-memory value is updated at once, so
        // getDeviceName sees it right away.
        Global.getPreferences().edit().putString(PREFS_DEVICE_NAME, deviceName).apply();
    }

    /**
     * @param savedOnly true gives only the name set by the user, which may be empty; false falls
     *                  back to the device model
     */
    public static String getDeviceName(boolean savedOnly) {
        String deviceName = Global.getPreferences().getString(PREFS_DEVICE_NAME, "");
        // An empty saved name falls back to Build.MODEL only when savedOnly is false.
        if (TextUtils.isEmpty(deviceName) && !savedOnly) {
            return Build.MODEL;
        }
        return deviceName;
    }

    /**
     * A random id, created on first use and kept in the preferences.
     */
    public static synchronized String getDeviceId() {
        String deviceId = Global.getPreferences().getString(PREFS_DEVICE_ID, null);
        // The method is synchronized so that two first calls cannot each create and store a
        // different id.
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            Global.getPreferences().edit().putString(PREFS_DEVICE_ID, deviceId).apply();
        }
        return deviceId;
    }

    /**
     * A translucent highlight of the given size for pressed and focused list items.
     */
    public static Drawable getListSelector(Resources res, int width, int height) {
        // width and height must be positive or createBitmap throws; the bitmap fills the whole
        // item at that size.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(LIST_SELECTOR_COLOR);
        Drawable highlight = new BitmapDrawable(res, bitmap);
        StateListDrawable selector = new StateListDrawable();
        selector.addState(new int[]{android.R.attr.state_pressed}, highlight);
        selector.addState(new int[]{android.R.attr.state_focused}, highlight);
        // States are matched in order, and the empty set matches everything. It must stay last, or
        // it would hide the pressed and focused highlight.
        selector.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT));
        return selector;
    }

    /**
     * @return the current project's fallback proxy, or null if there is none
     */
    public static String getProxy() {
        Project project = Global.getUser().getCurrentProject();
        // An empty proxy string counts as none, so callers only ever get null or a non-empty
        // value.
        if (project == null || TextUtils.isEmpty(project.fallbackProxy)) {
            return null;
        }
        return project.fallbackProxy;
    }
}
