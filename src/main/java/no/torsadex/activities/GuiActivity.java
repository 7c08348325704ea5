package no.torsadex.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import no.torsadex.Debugger;
import no.torsadex.Global;
import no.torsadex.com.Com;
import no.torsadex.com.TorsadexWebServiceCom;
import no.torsadex.com.rest.request.TelemetryMessage;
import no.torsadex.com.rest.response.GuiSelection;
import no.torsadex.data.Project;
import no.torsadex.data.ProjectGui;
import no.torsadex.services.ComService;
import no.torsadex.smartly.BuildConfig;
import no.torsadex.smartly.R;

// Base class used to show a GUI.
public abstract class GuiActivity extends BaseActivity implements Com.OnComListener {

    // Pass in project and GUI ID, so we only show the GUI if the project is known
    public static final String EXTRA_PROJECT_ID ="projectId";
    public static final String EXTRA_PROJECT_NAME ="projectName";
    public static final String EXTRA_GUI_ID ="guiId";
    public static final String EXTRA_SHUTDOWN_REASON = "shutdownReason";

    public static final int RESULT_PROJECT_UNAVAILABLE = 1; // App no longer has access to the project
    public static final int RESULT_XML_NOT_FOUND = 2;
    public static final int RESULT_XML_INVALID = 3;
    public static final int RESULT_WRONG_ALARM_PIN = 4;
    public static final int RESULT_SERVER_LOGOUT = 5; // Server told us to log out
    public static final int RESULT_GUI_UNAVAILABLE = 6; // Server has no project for us to display
    public static final int RESULT_GUI_CHANGE = 7; // Server told us to change GUI. Since this is expected, not really an error.
    public static final int RESULT_GUI_DISPLAY_FAILURE=8; // We've tried to open the correct GUI, but without success
    public static final int RESULT_CONTROLLER_MOVED = 9; // Server told us the controller moved to another installation

    protected Project selectedProject;

    public Project getSelectedProject() {
        return selectedProject;
    }

    // Requires selectedProject!
    public ProjectGui getSelectedGui() {
        return selectedGui;
    }

    public ProjectGui selectedGui;

    protected boolean forceDownloadInitAndImages;
    ScheduledFuture refreshTask;
    private final ScheduledExecutorService refreshScheduler = Executors.newSingleThreadScheduledExecutor();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        if (intent != null) {
            forceDownloadInitAndImages = intent.getBooleanExtra(ProjectSelectionActivity.KEY_FORCEIMAGEDOWNLOAD, false);
        }

        if (intent != null) {
            final String projectId = intent.getStringExtra(EXTRA_PROJECT_ID);
            final String guiId = intent.getStringExtra(EXTRA_GUI_ID);

            if (!TextUtils.isEmpty(projectId) && !TextUtils.isEmpty(guiId)) {
                selectedProject = Global.getUser().getProject(projectId);
                if (selectedProject != null) {
                    selectedGui = selectedProject.getGui(guiId);
                }

                if (selectedProject == null || selectedGui == null) {
                    shutDownActivity(RESULT_GUI_DISPLAY_FAILURE);
                    return;
                }
            }

            setIntent(new Intent()); // Either reset action intent or replace already processed intent
        }

        startRefreshGuiTask(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        startRefreshGuiTask(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (refreshTask != null) {
            refreshTask.cancel(true);
            refreshTask = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        refreshScheduler.shutdownNow();
    }

    public abstract void reloadGui();

    public void shutDownActivity(final int resultCode) {
        shutDownActivity(resultCode, null);
    }

    public void shutDownActivity(final int resultCode, final String message) {
        // Pass current project name, Id and reason for result to parent activity
        Intent data = new Intent();
        if (selectedProject != null) {
            data.putExtra(EXTRA_PROJECT_NAME, selectedProject.name);
            data.putExtra(EXTRA_PROJECT_ID, selectedProject.id);
        }
        if (message != null) {
            data.putExtra(EXTRA_SHUTDOWN_REASON, message);
        }
        setResult(resultCode, data);
        finish();
    }

    protected void startRefreshGuiTask(final boolean immediately) {
        final long REFRESH_GUI_INTERVAL_SECONDS = 600;
        if (refreshTask != null) {
            refreshTask.cancel(true);
        }

        refreshTask = refreshScheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                if (selectedProject != null && Global.getUser().updateMode != 1) {
                    refreshGuiSelection();
                }
            }
        }, immediately ? 1 : REFRESH_GUI_INTERVAL_SECONDS, REFRESH_GUI_INTERVAL_SECONDS, TimeUnit.SECONDS);
        if (selectedProject != null && Global.getUser().updateMode == 1 && immediately) {
            refreshGuiSelection();
        }
    }

    protected void refreshGuiSelection() {
        Global.getWebServiceCom().getGuiSelection(new TorsadexWebServiceCom.ResultListener() {
            @Override
            public void onSuccess(@NonNull Object result) {
                final GuiSelection guiSelection = (GuiSelection) result;

                // Should we switch to another project completely?
                final boolean showKnownProject = Global.getUser().setOverrideProject(guiSelection.projectId);
                boolean needReload = false;

                if (!selectedProject.id.equals(guiSelection.projectId)) {
                    needReload = true;
                } else if (!selectedGui.id.equals(guiSelection.guiId)) {
                    needReload = true;
                }

                // Store selected gui id in current project and write the user file
                Global.getUser().getCurrentProject().setCurrentGuiId(guiSelection.guiId);
                Global.getUser().writeToFile();

                selectedProject = Global.getUser().getCurrentProject();
                refreshProject(needReload);
            }

            @Override
            public void onFailure(Throwable error, int statusCode, String response) {
                if (statusCode == 204 && Global.getUser().getOverrideProject() != null) {
                    // No project to show (available) for this user.
                    // Nothing to do but exit this gui!
                    Global.getUser().setOverrideProject(null);
                    shutDownActivity(RESULT_GUI_UNAVAILABLE, getString(R.string.could_not_open_project));
                    return;
                }
                refreshProject(false);
            }
        });
    }

    protected void refreshProject(final boolean exitOnSwitch) {
        Global.getWebServiceCom().sendGetProject(selectedProject.id, new TorsadexWebServiceCom.ResultListener() {
            @Override
            public void onSuccess(@NonNull Object result) {
                final Project downloadedProject = (Project) result;

                selectedProject.updateFrom(downloadedProject);

                Global.getUser().writeToFile();

                Global.getWebServiceCom().sendReportDeviceStatus();

                if (exitOnSwitch) {
                    Global.getWebServiceCom().postTelemetry(new TelemetryMessage("Server GUI Selection", "While displaying " + selectedGui.id + ", app was told to switch to " + selectedProject.getCurrentGui(), null));

                    shutDownActivity(RESULT_GUI_CHANGE);
                    return;
                }

                if (selectedGui.hasNewTimeStamp()) {
                    Global.getWebServiceCom().postTelemetry(new TelemetryMessage("GUI Update", "Gui " + selectedGui.id + ", old timestamp " + selectedGui.timestamp + ", new timestamp " + selectedGui.serverTimestamp, null));

                    // Force a reload of Gui
                    reloadGui();
                }
            }

            @Override
            public void onFailure(Throwable error, int statusCode, String response) {
                if (statusCode == 403) {
                    Global.getWebServiceCom().logServer(TorsadexWebServiceCom.ServerLogLevel.Error, "No access to project", "App no longer has access to current project " + selectedProject.id);

                    // No access to the project
                    shutDownActivity(RESULT_PROJECT_UNAVAILABLE);
                    // Forget the preferred project
                    Global.getUser().setPreferredProject(null);
                    Global.getUser().writeToFile();
                } else if (statusCode == 401) {
                    Debugger.e("default", "GuiActivity: Token invalidated, force logout");
                    shutDownActivity(RESULT_SERVER_LOGOUT);
                } else {
                    // Some other error
                    if (exitOnSwitch) {
                        shutDownActivity(RESULT_GUI_CHANGE);
                    }
                }
            }
        });
    }

    @Override
    public void onComProcessTCP(String[] commands) {
        // Process commands which are relevant to all cases (displaying alarm panel, project etc)
        if (commands[0].equals("logout") || (commands[0].equals("login") && commands[1].equals("invalid-token")) ||
                (commands[0].equals("login-to") && commands[2].equals("invalid-token"))) {
            String message = null;
            if (commands.length > 1 && commands[1].equals("badpin")) {
                message = Global.getString(R.string.pin_attempts_exceeded);
            }
            shutDownActivity(RESULT_SERVER_LOGOUT, message);
        } else if ((commands[0].equals("login") && commands[1].equals("goto")) ||
                (commands[0].equals("login-to") && commands[2].equals("goto"))) {
            shutDownActivity(RESULT_CONTROLLER_MOVED);
        } else if (commands[0].equals("screenshot")) {
            byte[] screenshot;
            if (commands.length > 1 && TextUtils.isDigitsOnly(commands[1])) {
                screenshot = takeScreenshot(Integer.parseInt(commands[1]));
            } else {
                // No/invalid display specified. Get the entire screen
                screenshot = takeScreenshot(-1);
            }
            Global.getWebServiceCom().postScreenshot(screenshot);
        } else if (commands[0].equals("PANEL_BRIGHTNESS")) {
            if (BuildConfig.FLAVOR.startsWith("SmartlyPanel") &&
                    (Build.MODEL.equals("SHD_MX6SL") || Build.MODEL.equals("SHD_MX6DL")) &&
                    commands.length > 1 && TextUtils.isDigitsOnly(commands[1])) {
                int prozentBrightness = Integer.parseInt(commands[1]);
                // 255 um in % umzurechnen
                int brightnessValue = prozentBrightness * 255 / 100;
                Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, brightnessValue);
            }
        }

        // React to project and GUI selection changes
        if (selectedProject != null && Global.getUser().updateMode == 1) {
            if (commands.length >= 3  && "project_modified".equals(commands[0]) && selectedProject.id.equals(commands[1])) {
                try {
                    final SimpleDateFormat utcDateFormat = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
                    final Date parsedDate = utcDateFormat.parse(commands[2]);
                    // Web server has newer version of this project
                    if ((selectedProject.lastModifiedTimeUtc == null) ||
                            selectedProject.lastModifiedTimeUtc.before(parsedDate)) {
                        refreshGuiSelection();
                    }
                } catch (Exception e) {
                    Debugger.e(e, "Failed to parse date " + commands[2]);
                    Global.getWebServiceCom().postTelemetry(new TelemetryMessage("Refresh Gui Selection Fail", "Failed to refresh gui selection. " + e.getMessage(), null));
                }
            } else if ("gui_selection_modified".equals(commands[0])) {
                refreshGuiSelection();
            }
        }
    }

    @Override
    public void notifyHostingStatus(final int hostingDaysRemaining) {
        final String message;
        if (hostingDaysRemaining > 0) {
            String daysMessage;
            if (hostingDaysRemaining > 1) {
                daysMessage = getString(R.string.x_days, hostingDaysRemaining);
            } else {
                daysMessage = getString(R.string.one_day);
            }
            message = getString(R.string.hosting_expires_in_x, daysMessage);
        } else {
            message = getString(R.string.hosting_expired);
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(GuiActivity.this).setTitle(R.string.hosting_status).setMessage(message).setPositiveButton(R.string.hosting_order, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openBrowserWithUrl(getString(R.string.subscription_url));
                    }
                }).setNegativeButton(android.R.string.cancel, null).show();
            }
        });
    }

    public void startComService() {
        if (ComService.getInstance() != null) {
            connectToComService();
        } else {
            startService(new Intent(this, ComService.class));
            // Thread doing a sleeping check whether com service is ready
            new Thread() {
                public void run() {
                    // check if service is ready
                    while (ComService.getInstance() == null) {
                        try {
                            sleep(30);
                        } catch (InterruptedException ie) {
                            Debugger.e(ie, "startComService: " + ie);
                        }
                    }
                    connectToComService();
                }
            }.start();
        }
    }

    final void connectToComService() {
        ComService.getInstance().connect(this, selectedProject);
    }

    public void dismissDialog(final Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (Exception ex) {
                Debugger.e("default", "Exception dismissing dialog: " + ex.getMessage());
            }
        }
    }
}
