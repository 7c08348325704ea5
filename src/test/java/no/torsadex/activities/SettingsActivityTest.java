/*
 * Tests the Settings screen and the soft key screen under Robolectric. It covers the sliders for
 * the audio streams, mic gain and brightness, the values shared with the GUI screen's system
 * settings, the Wi-Fi list with connect, forget and on/off, and the hidden title taps. host() sets
 * up the device before each test, then openSettings logs in and opens Settings from the login
 * screen's button, waiting for the firmware check to be posted. Wi-Fi outcomes are driven by
 * broadcasting supplicant state changes and idling the main looper, and prompts and results are
 * read from ShadowDialog's latest dialog.
 */
package no.torsadex.activities;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityService;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import no.torsadex.StandInTest;
import no.torsadex.handlers.FirmwareUpdateHandler;
import no.torsadex.services.SoftkeyService;
import no.torsadex.smartly.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The panel's Settings screen, opened with the settings button, on a host whose Wi-Fi sees the
 * networks made in {@link #host()}.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest extends StandInTest {

    /**
     * All the streams the volume slider must move together; each is checked against its own
     * maximum, because the streams' maxima need not be the same.
     */
    private static final int[] STREAMS = {AudioManager.STREAM_VOICE_CALL, AudioManager.STREAM_RING,
            AudioManager.STREAM_DTMF, AudioManager.STREAM_ALARM, AudioManager.STREAM_SYSTEM,
            AudioManager.STREAM_MUSIC, AudioManager.STREAM_NOTIFICATION};

    private WifiManager wifi;
    /**
     * Set by openSettings and used by every helper that reads the screen; tests that never call
     * openSettings must not use those helpers.
     */
    private SettingsActivity settings;

    /**
     * What the device has: brightness settings, Wi-Fi on, connected to a saved network; and no
     * update check left from a test before.
     */
    @Before
    public void host() {
        // Drops the FirmwareUpdateHandler instance an earlier test left, so the firmware check
        // that openSettings waits for is made again in this test.
        FirmwareUpdateHandler.freeInstance();
        Context context = RuntimeEnvironment.getApplication();
        // Brightness starts at 128 in manual mode, so the slider test can see both the change to
        // 255 and that auto mode stops any further change.
        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);
        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        // Four scanned networks with WPA2, WEP, no security and WPA capability strings; the list
        // names them WPA/WPA2, WEP and Open.
        shadowOf(wifi).setScanResults(Arrays.asList(scan("Nordby-home", "[WPA2-PSK-CCMP][ESS]"),
                scan("Old-router", "[WEP][ESS]"), scan("Cafe", "[ESS]"), scan("Guest", "[WPA-PSK-TKIP][ESS]")));
        // One saved network is marked CURRENT, and the connection info below matches it; Cabin is
        // saved and open but not scanned, so it shows as Saved after the scanned rows.
        saved("Nordby-home", WifiConfiguration.KeyMgmt.WPA_PSK, WifiConfiguration.Status.CURRENT);
        saved("Cabin", WifiConfiguration.KeyMgmt.NONE, WifiConfiguration.Status.ENABLED);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The SSID and COMPLETED state must agree with the CURRENT saved network for the list to
        // mark that row Connected.
        shadowOf(info).setSSID("Nordby-home");
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifi).setConnectionInfo(info);
    }

    private static ScanResult scan(String ssid, String capabilities) {
        // Only the SSID and capability text are set; every other field keeps its default.
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.capabilities = capabilities;
        return result;
    }

    private void saved(String ssid, int keyManagement, int status) {
        WifiConfiguration config = new WifiConfiguration();
        // SSIDs are stored in quotes, the form config searches for.
        config.SSID = "\"" + ssid + "\"";
        config.allowedKeyManagement.set(keyManagement);
        wifi.addNetwork(config);
        // the device reports which saved network is in use
        config(ssid).status = status;
    }

    private WifiConfiguration config(String ssid) {
        // Looks up a saved network by its plain name against the quoted SSID; null when there is
        // none, which tests use to check a network was forgotten or refused.
        for (WifiConfiguration config : wifi.getConfiguredNetworks()) {
            if (config.SSID.equals("\"" + ssid + "\"")) {
                return config;
            }
        }
        return null;
    }

    /** Logs in, then opens Settings with the login screen's settings button. */
    private void openSettings() throws Exception {
        TorsadexLoginActivity login = startLogin();
        typeAndLogin(login, "nordby", "kari", "sol123");
        // The first started intent goes to the project list and is skipped; only the one the
        // settings button starts next is opened.
        nextStarted(login);
        login.findViewById(R.id.btn_settings).performClick();
        Intent intent = nextStarted(login);
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        // setup runs create, start and resume, so the screen is laid out and its firmware check
        // has begun.
        settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // Waiting for the POST keeps the firmware check from arriving in the middle of a test's
        // later steps.
        waitFor("the firmware check", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !web.received("POST software/latest").isEmpty();
            }
        });
    }

    /** A tap on a slider at the given fraction of its length. */
    private static void tap(View slider, float fraction) {
        // x runs from the left padding across the padded track, so fraction 0 lands at its start
        // and 1 at its end; for example, width 200 with padding 10 on each side puts 0.5 at 10 +
        // 0.5 × 180 = 100.
        float x = slider.getPaddingLeft() + fraction * (slider.getWidth() - slider.getPaddingLeft() - slider.getPaddingRight());
        long now = SystemClock.uptimeMillis();
        // A down and an up 50 ms later at the same point, with y = 1 inside the view, make one
        // tap.
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 1, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 1, 0));
    }

    private int brightness() throws Exception {
        // Reads the system brightness setting, 0 to 255, that the slider writes; it throws if the
        // setting is missing.
        return Settings.System.getInt(settings.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
    }

    @Test
    public void slidersSetAllStreamsMicGainAndBrightness() throws Exception {
        openSettings();
        AudioManager audio = (AudioManager) settings.getSystemService(Context.AUDIO_SERVICE);
        // A full slider puts every stream at its own maximum.
        tap(settings.findViewById(R.id.audio_slider), 1);
        for (int stream : STREAMS) {
            assertEquals(audio.getStreamMaxVolume(stream), audio.getStreamVolume(stream));
        }
        // At zero, every stream stays at 1 rather than being muted.
        tap(settings.findViewById(R.id.audio_slider), 0);
        for (int stream : STREAMS) {
            assertEquals(1, audio.getStreamVolume(stream));
        }

        // The mic slider at its start stores a gain of -5.0 in the sharedPrefs file.
        tap(settings.findViewById(R.id.mic_slider), 0);
        SharedPreferences prefs = settings.getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE);
        assertEquals(-5.0f, prefs.getFloat("micGain", 0), 0.001f);

        // Full brightness writes 255 to the system setting and 1.0 to this window's own
        // brightness.
        tap(settings.findViewById(R.id.brightness_slider), 1);
        assertEquals(255, brightness());
        assertEquals(1.0f, settings.getWindow().getAttributes().screenBrightness, 0.001f);
        // Once auto brightness is on, the slider at zero leaves the stored 255 untouched.
        settings.findViewById(R.id.auto_brightness).performClick();
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC,
                Settings.System.getInt(settings.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE));
        tap(settings.findViewById(R.id.brightness_slider), 0);
        assertEquals(255, brightness());

        // Opening Settings posts a page view whose path runs from project selection to settings.
        assertTrue(web.received("POST clients/self/telemetry/pageview").get(0).contains("/ProjectSelection/Settings"));
    }

    @Test
    public void guiSettingElementsShareTheSettings() throws Exception {
        openSettings();
        tap(settings.findViewById(R.id.audio_slider), 1);
        // The GUI screen is only built, not created; its system settings read the same device and
        // preference values Settings writes.
        Gui2Activity gui = Robolectric.buildActivity(Gui2Activity.class).get();
        // Volume reads as a percentage, so the full slider shows as 100.0, and setting 20 from the
        // GUI lowers the music stream to 3.
        assertEquals("100.0", gui.getSystemSetting("volume"));
        gui.updateSystemSetting("volume", "20");
        AudioManager audio = (AudioManager) settings.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // tts and litWhileDocked come back as "1"/"0" strings; writing tts 0 is saved as false,
        // and litWhileDocked 1 reads back as "1".
        assertEquals("1", gui.getSystemSetting("tts"));
        assertEquals("0", gui.getSystemSetting("litWhileDocked"));
        gui.updateSystemSetting("tts", "0");
        gui.updateSystemSetting("litWhileDocked", "1");
        SharedPreferences prefs = settings.getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE);
        assertFalse(prefs.getBoolean("tts", true));
        assertEquals("1", gui.getSystemSetting("litWhileDocked"));
    }

    private ListView networks() {
        return settings.findViewById(R.id.wifi_networks);
    }

    /** The rows under the header: network name and status. */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        ListView list = networks();
        // Starts past the header views, so the first network is index 0 of the result.
        for (int i = list.getHeaderViewsCount(); i < list.getCount(); i++) {
            // Each row is built fresh from the adapter, since rows outside the visible area have
            // no child view to read.
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.network_name)).getText() + ": "
                    + ((TextView) row.findViewById(R.id.network_status)).getText());
        }
        return rows;
    }

    private int position(String ssid) {
        // Returns the list position, headers included, of the row for ssid, or -1; matching the
        // name plus ':' keeps a name from matching a longer one it begins.
        List<String> rows = rows();
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).startsWith(ssid + ":")) {
                return i + networks().getHeaderViewsCount();
            }
        }
        return -1;
    }

    private void supplicant(SupplicantState state, int error) {
        // Broadcasts a supplicant state change with an error code to the screen.
        settings.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NEW_STATE, (android.os.Parcelable) state)
                .putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, error));
        // Idling the main looper lets the screen's receiver act before the next assertion.
        shadowOf(settings.getMainLooper()).idle();
    }

    /** Taps a secured network and types the password into the prompt. */
    private void connect(String ssid, String password) {
        // A click by position with a null view; the password prompt it opens is the latest dialog.
        networks().performItemClick(null, position(ssid), 0);
        Dialog prompt = ShadowDialog.getLatestDialog();
        ((EditText) prompt.findViewById(R.id.passwordField)).setText(password);
        prompt.findViewById(R.id.btn_ok).performClick();
        // OK must close the prompt before the connection attempt is checked.
        assertFalse(prompt.isShowing());
    }

    private static String dialogText() {
        // Text of the latest dialog's dialog_text view; the latest dialog must have one.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_text)).getText().toString();
    }

    @Test
    public void wifiListsConnectsForgetsAndTurnsOff() throws Exception {
        openSettings();
        List<String> rows = rows();
        // The connected network comes first and Cabin, saved but not scanned, is fifth; the order
        // of the other scanned rows is not checked.
        assertEquals("Nordby-home: Connected, Secured with WPA/WPA2", rows.get(0));
        assertTrue(rows.containsAll(Arrays.asList("Old-router: Not saved, Secured with WEP", "Cafe: Not saved, Open")));
        assertEquals("Cabin: Saved, Open", rows.get(4));

        // A WEP password goes into wepKeys[0] without quotes, unlike the quoted WPA keys in the
        // tests below.
        connect("Old-router", "0123456789");
        WifiConfiguration added = config("Old-router");
        assertEquals("0123456789", added.wepKeys[0]);
        // The new network is enabled by id, with the second value of the pair true.
        assertEquals(added.networkId, (int) shadowOf(wifi).getLastEnabledNetwork().first);
        assertTrue(shadowOf(wifi).getLastEnabledNetwork().second);
        Dialog connecting = ShadowDialog.getLatestDialog();
        // The connecting dialog stays open through the handshake and closes only on COMPLETED.
        supplicant(SupplicantState.FOUR_WAY_HANDSHAKE, -1);
        assertTrue(connecting.isShowing());
        supplicant(SupplicantState.COMPLETED, -1);
        assertFalse(connecting.isShowing());

        // The long press returns true, so it uses up the event, and asks to forget Cabin; OK
        // removes its saved config.
        assertTrue(networks().getOnItemLongClickListener().onItemLongClick(networks(), null, position("Cabin"), 0));
        assertEquals("Forget network Cabin?", dialogText());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        assertNull(config("Cabin"));

        // Turning Wi-Fi off empties the list and hides its title; turning it on again shows the
        // title.
        settings.findViewById(R.id.wifi_toggle).performClick();
        assertFalse(wifi.isWifiEnabled());
        assertTrue(rows().isEmpty());
        assertEquals(View.GONE, settings.findViewById(R.id.wifi_title).getVisibility());
        settings.findViewById(R.id.wifi_toggle).performClick();
        assertTrue(wifi.isWifiEnabled());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.wifi_title).getVisibility());
    }

    @Test
    public void wrongOrEmptyPasswordEndsInConnectionFailed() throws Exception {
        openSettings();
        connect("Guest", "wrong-pass");
        // WPA keys are saved in quotes.
        assertEquals("\"wrong-pass\"", config("Guest").preSharedKey);
        Dialog connecting = ShadowDialog.getLatestDialog();
        // An authentication error while disconnected closes the connecting dialog and shows
        // wifi_connection_failed.
        supplicant(SupplicantState.DISCONNECTED, WifiManager.ERROR_AUTHENTICATING);
        assertFalse(connecting.isShowing());
        assertEquals(settings.getString(R.string.wifi_connection_failed), dialogText());

        // An empty password goes through as an empty key; here the device refuses the network
        shadowOf(wifi).setAddNetworkFailure();
        // The refused add shows the same failure and leaves nothing saved for the network.
        connect("Old-router", "");
        assertEquals(settings.getString(R.string.wifi_connection_failed), dialogText());
        assertNull(config("Old-router"));
    }

    @Test
    public void allDigitPasswordIsQuotedAndARepeatedErrorShowsOneFailure() throws Exception {
        openSettings();
        connect("Guest", "12345678");
        // An all-digit key is still quoted, so it is taken as a passphrase rather than a hex key.
        assertEquals("\"12345678\"", config("Guest").preSharedKey);
        supplicant(SupplicantState.DISCONNECTED, WifiManager.ERROR_AUTHENTICATING);
        Dialog failed = ShadowDialog.getLatestDialog();
        // A second identical error leaves the same dialog as the latest, so only one failure
        // dialog appears.
        supplicant(SupplicantState.DISCONNECTED, WifiManager.ERROR_AUTHENTICATING);
        assertSame(failed, ShadowDialog.getLatestDialog());
    }

    @Test
    public void softKeysGoWithTheirScreen() {
        ActivityController<SoftkeyActivity> keys = Robolectric.buildActivity(SoftkeyActivity.class).setup();
        ShadowWindowManagerImpl windows = Shadow.extract(keys.get().getApplicationContext().getSystemService(Context.WINDOW_SERVICE));
        // After recreate and destroy, no window still added holds a home button, so the soft key
        // overlay leaves with its screen.
        keys.recreate().pause().stop().destroy();
        for (View view : windows.getViews()) {
            assertNull(view.findViewById(R.id.btn_home));
        }
    }

    private void tapTitleTenTimes() {
        // Ten taps on the title: String.valueOf turns a missing toast into "null" for taps one to
        // four, taps five to nine count down 5 to 1, and the tenth still reads 1 while the hidden
        // action starts.
        List<String> countdown = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            settings.findViewById(R.id.txt_title).performClick();
            countdown.add(String.valueOf(ShadowToast.getTextOfLatestToast()));
        }
        assertEquals(Arrays.asList("null", "null", "null", "null", "5", "4", "3", "2", "1", "1"), countdown);
    }

    @Test
    public void titleTapsOnPanelOpenSoftKeys() throws Exception {
        // This model name sends the title taps to the soft key screen instead of the system
        // settings.
        ShadowBuild.setModel("SHD_MX6SL");
        // Registers a home launcher activity so the soft key screen has one to start.
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        ComponentName launcher = new ComponentName("com.android.launcher3", "com.android.launcher3.Launcher");
        shadowOf(pm).addActivityIfNotPresent(launcher);
        IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(pm).addIntentFilterForActivity(launcher, home);
        openSettings();
        tapTitleTenTimes();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(SoftkeyActivity.class.getName(), intent.getComponent().getClassName());

        SoftkeyActivity softkeys = Robolectric.buildActivity(SoftkeyActivity.class, intent).setup().get();
        // The soft key screen starts the launcher at once.
        assertEquals(launcher, shadowOf(softkeys).getNextStartedActivity().getComponent());
        WindowManager windows = (WindowManager) softkeys.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        // The overlay is the added window holding btn_home; if there were several, the last one
        // would be used.
        View overlay = null;
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews()) {
            if (view.findViewById(R.id.btn_home) != null) {
                overlay = view;
            }
        }
        // With the accessibility service not running, home opens accessibility settings and shows
        // a toast asking for it.
        overlay.findViewById(R.id.btn_home).performClick();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(softkeys).getNextStartedActivity().getAction());
        assertEquals("Enable the Smartly accessibility service to use the soft keys.", ShadowToast.getTextOfLatestToast());

        // Once the service exists, back, home and recents perform global actions 1, 2 and 3,
        // AccessibilityService's GLOBAL_ACTION_BACK, HOME and RECENTS.
        SoftkeyService service = Robolectric.buildService(SoftkeyService.class).create().get();
        overlay.findViewById(R.id.btn_back).performClick();
        overlay.findViewById(R.id.btn_home).performClick();
        overlay.findViewById(R.id.btn_recents).performClick();
        assertEquals(Arrays.asList(1, 2, 3), ((ShadowAccessibilityService) Shadow.extract(service)).getGlobalActionsPerformed());
        // A long press on back removes the overlay window and finishes the screen.
        overlay.findViewById(R.id.btn_back).performLongClick();
        assertFalse(((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews().contains(overlay));
        assertTrue(softkeys.isFinishing());
    }

    @Test
    public void titleTapsOffPanelOpenAndroidSettingsAndBrowserButtonOpensBrowser() throws Exception {
        openSettings();
        tapTitleTenTimes();
        // On any other model, ten taps open the system settings.
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(settings).getNextStartedActivity().getAction());
        settings.findViewById(R.id.open_browser).performClick();
        Intent browser = shadowOf(settings).getNextStartedActivity();
        // The browser is asked for through a selector with the app-browser category, not a fixed
        // app.
        assertTrue(browser.getSelector().hasCategory(Intent.CATEGORY_APP_BROWSER));
    }

    @Test
    public void volumeTitleTapsTryTheDoorRelay() throws Exception {
        openSettings();
        // Each of the two taps tries one write to the door relay's brightness file.
        settings.findViewById(R.id.volume_title).performClick();
        settings.findViewById(R.id.volume_title).performClick();
        // No door relay on this host: each tap's write fails and is logged
        waitFor("two door relay writes", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Counts log lines under the tag default that begin with the write failure for
                // that file; exactly two means each tap tried once.
                int failed = 0;
                for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("default")) {
                    failed += item.msg.startsWith("Error sending door open signal: java.io.FileNotFoundException: /sys/class/leds/door_open/brightness") ? 1 : 0;
                }
                return failed == 2;
            }
        });
    }
}
