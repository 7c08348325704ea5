package no.torsadex.handlers;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import no.torsadex.StandInTest;
import no.torsadex.activities.ProjectSelectionActivity;
import no.torsadex.activities.SettingsActivity;
import no.torsadex.activities.TorsadexLoginActivity;
import no.torsadex.smartly.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app and firmware update: the forced check when Settings opens and its Update panel button,
 * and the quiet check a GUI runs on its start and every 20 minutes, against the web stand-in's
 * latest version (data "software") and package.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateHandlerTest extends StandInTest {

    private ProjectSelectionActivity projects;
    private ActivityController<ProjectSelectionActivity> projectScreen;
    private ActivityController<SettingsActivity> settings;

    /** The device's Wi-Fi, which Settings lists, sees no network; no check is left from a test before. */
    @Before
    public void host() {
        FirmwareUpdateHandler.freeInstance();
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(new ArrayList<ScanResult>());
    }

    /** Logs in; the project screen shows. */
    private void openProjects() throws Exception {
        TorsadexLoginActivity login = startLogin();
        typeAndLogin(login, "nordby", "kari", "sol123");
        projectScreen = track(Robolectric.buildActivity(ProjectSelectionActivity.class, nextStarted(login)).setup());
        projects = projectScreen.get();
    }

    /** Logs in and opens Settings with the project screen's settings button. */
    private SettingsActivity openSettings() throws Exception {
        openProjects();
        projects.findViewById(R.id.btn_settings).performClick();
        settings = track(Robolectric.buildActivity(SettingsActivity.class, nextStarted(projects)).setup());
        return settings.get();
    }

    /** The check as a GUI runs it on its start and on its 20-minute timer. */
    private void guiCheck(Activity gui) {
        FirmwareUpdateHandler.getInstance().checkForUpdate(gui, gui.getLayoutInflater(), false, false);
    }

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private static String text() {
        return ((TextView) dialog().findViewById(R.id.textView)).getText().toString();
    }

    private static void waitForText(final String text) throws Exception {
        waitFor("the update dialog to say " + text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dialog() != null && text.equals(text());
            }
        });
    }

    /** The installer the activity started, past what else it started. */
    private static Intent installStarted(final Activity activity) throws Exception {
        return waitFor("the installer", new Callable<Intent>() {
            @Override
            public Intent call() {
                for (ShadowActivity.IntentForResult started; (started = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
                    if (Intent.ACTION_INSTALL_PACKAGE.equals(started.intent.getAction())) {
                        return started.intent;
                    }
                }
                return null;
            }
        });
    }

    @Test
    public void settingsCheckShowsVersionDownloadsAndInstallsApp() throws Exception {
        SettingsActivity shown = openSettings();
        waitForText("New version 6.6.0.202101150900 is available (2.9 KiB).");
        assertTrue(dialog().isShowing());
        dialog().findViewById(R.id.actionButton).performClick();
        waitForText("App update downloaded. Press Install to install.");
        ProgressBar progress = dialog().findViewById(R.id.progressBar);
        assertEquals(3000, progress.getMax());
        assertEquals(3000, progress.getProgress());
        File apk = new File(Environment.getExternalStorageDirectory(), "sensioupdates/smartly-6.6.0.apk");
        assertEquals(3000, apk.length());

        dialog().findViewById(R.id.actionButton).performClick();
        Intent install = installStarted(shown);
        assertEquals(Uri.fromFile(apk), install.getData());
        assertTrue(web.received("POST clients/self/telemetry").toString().contains("Software Update"));
    }

    @Test
    public void noUpdateSettingsSaysSoAndGuiCheckStaysQuietAndWaits20Minutes() throws Exception {
        web.software().addProperty("versionCode", 60500);
        SettingsActivity shown = openSettings();
        waitForText(shown.getString(R.string.fwupdate_up_to_date));
        assertEquals(View.GONE, dialog().findViewById(R.id.actionButton).getVisibility());
        assertEquals(shown.getString(android.R.string.ok), ((TextView) dialog().findViewById(R.id.cancelButton)).getText().toString());

        guiCheck(projects);
        assertEquals(1, web.received("POST software/latest").size());
        projects.getSharedPreferences("sharedPrefs", 0).edit()
                .putLong("lastFWCheck", System.currentTimeMillis() - 21 * 60 * 1000).apply();
        guiCheck(projects);
        final FirmwareUpdateHandler quiet = FirmwareUpdateHandler.getInstance();
        waitFor("the second check's answer", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return quiet.manager.mNewFirmware != null;
            }
        });
        shadowOf(projects.getMainLooper()).idle();
        assertEquals(2, web.received("POST software/latest").size());
        assertFalse(quiet.dialog.isShowing());
    }

    @Test
    public void forcedUpdateFromGuiCheckDownloadsAndInstallsUnasked() throws Exception {
        web.software().addProperty("forceUpdate", true);
        openProjects();
        guiCheck(projects);
        installStarted(projects);
        assertTrue(dialog().isShowing());
    }

    @Test
    public void downloadFailureFromUpdatePanelSaysNoPackage() throws Exception {
        web.software().addProperty("file", "gone.apk");
        SettingsActivity shown = openSettings();
        waitForText("File is empty. Please confirm server settings.");
        shown.findViewById(R.id.update_panel).performClick();
        waitForText(shown.getString(R.string.fwupdate_err_no_package));
        assertEquals(shown.getString(android.R.string.ok), ((TextView) dialog().findViewById(R.id.cancelButton)).getText().toString());
    }

    @Test
    public void failedCheckFromUpdatePanelSaysSoWithoutCrashing() throws Exception {
        SettingsActivity shown = openSettings();
        waitForText("New version 6.6.0.202101150900 is available (2.9 KiB).");
        web.fail("POST software/latest", 500);
        final Throwable[] crash = {null};
        Thread.UncaughtExceptionHandler host = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        try {
            shown.findViewById(R.id.update_panel).performClick();
            waitForText(shown.getString(R.string.fwupdate_err_parsing));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(host);
        }
        assertNull(crash[0]);
    }

    @Test
    public void unknownSourcesOffIsOfferedWhenTheCheckEndsBeforeSettingsResumes() throws Exception {
        Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(), "install_non_market_apps", 0);
        openProjects();
        projects.findViewById(R.id.btn_settings).performClick();
        settings = track(Robolectric.buildActivity(SettingsActivity.class, nextStarted(projects)));
        projectScreen.pause();
        settings.create();
        final FirmwareUpdateHandler check = FirmwareUpdateHandler.getInstance();
        waitFor("the check's error 7", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return check.state == 1 && check.lastError == 7;
            }
        });
        settings.start().postCreate(null).resume().visible();
        waitForText(settings.get().getString(R.string.fwupdate_change_setting));
    }

    @Test
    public void unknownSourcesOffOffersSecuritySettingsAndChecksAgainOnReturn() throws Exception {
        Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(), "install_non_market_apps", 0);
        SettingsActivity shown = openSettings();
        waitForText(shown.getString(R.string.fwupdate_change_setting));
        assertTrue(web.received("POST software/latest").isEmpty());
        assertEquals(View.GONE, dialog().findViewById(R.id.cancelButton).getVisibility());
        dialog().findViewById(R.id.actionButton).performClick();
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, shadowOf(shown).getNextStartedActivity().getAction());

        // The user allows unknown sources in the security screen over Settings and comes back
        Settings.Secure.putInt(shown.getContentResolver(), "install_non_market_apps", 1);
        settings.pause().resume();
        waitForText("New version 6.6.0.202101150900 is available (2.9 KiB).");
    }
}
