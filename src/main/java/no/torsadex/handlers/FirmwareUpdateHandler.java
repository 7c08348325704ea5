/*
 * Runs the firmware update dialog: it starts a version check or a panel update through a
 * FirmwareManager, gets state and progress callbacks from it, and turns them into dialog text,
 * button labels and progress bar changes. A single shared handler is reached through getInstance
 * and holds the current manager, the dialog and its views. checkForUpdate and updatePanel rebuild
 * all of these on each call before any work starts, because every callback and click listener
 * reads them. Callbacks post their UI changes to a view or to the current activity so that the
 * changes run on the UI thread. Cancelling, or finding no current activity, dismisses the dialog
 * and drops the shared instance, so the next getInstance builds a fresh handler.
 */
package no.torsadex.handlers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import no.torsadex.Debugger;
import no.torsadex.Global;
import no.torsadex.activities.BaseActivity;
import no.torsadex.com.rest.response.FirmwareInfo;
import no.torsadex.firmwareupdate.FirmwareManager;
import no.torsadex.smartly.R;

public class FirmwareUpdateHandler implements FirmwareManager.StateChangeListener {

    /**
     * Shared instance, created lazily by getInstance and set to null by freeInstance and
     * dismissDialog.
     */
    static FirmwareUpdateHandler instance;

    FirmwareManager manager;
    /**
     * Replaced on every checkForUpdate or updatePanel call. A dialog that is still showing is
     * dismissed first, so only one is on screen.
     */
    AlertDialog dialog;
    /**
     * Inflated once per check and given to the dialog by showDialog each time the dialog is shown.
     */
    View contentView;
    TextView statusText;
    ProgressBar progressBar;
    Button actionButton;
    Button cancelButton;
    /**
     * The state is the last state callback received (checked, downloading or upgrading), and
     * lastError is the error code from the most recent callback of any kind. onResume reads both
     * to decide whether to check again.
     */
    int state, lastError;

    /**
     * Swaps the download button for the progress bar and the cancel button, then starts the
     * download. Progress and the end result come back through onStateOrProgress.
     */
    View.OnClickListener downloadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            progressBar.setVisibility(View.VISIBLE);
            actionButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.VISIBLE);
            manager.startDownloadUpgradePackage();
        }
    };

    /**
     * The manager is stopped on a background thread, and the dialog is dismissed without waiting
     * for the stop to finish.
     */
    View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            new Thread() {
                @Override
                public void run() {
                    manager.stop();
                }
            }.start();

            dismissDialog();
        }
    };

    /**
     * Set as the action button's listener only once a download succeeds. It can also be fired by
     * code when the manager forces the update.
     */
    View.OnClickListener installClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            progressBar.setVisibility(View.VISIBLE);
            // Resets the bar's range to 100, replacing the package-size range used while
            // downloading, for the progress reported after installation starts.
            progressBar.setMax(100);
            actionButton.setVisibility(View.GONE);
            statusText.setText("");

            new Thread() {
                @Override
                public void run() {
                    manager.startInstallUpgradePackage();
                }
            }.start();
        }
    };

    /**
     * Used only after error 7, to send the user to the system security settings. If the settings
     * screen cannot be opened, only the dialog is dismissed and the shared instance is kept.
     */
    View.OnClickListener settingsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                Global.getCurrentActivity().startActivity(new Intent(android.provider.Settings.ACTION_SECURITY_SETTINGS));
            } catch (Exception e) {
                Debugger.e("fwupdate", "Couldn't launch settings activity: " + e.getMessage());
                dialog.dismiss();
            }
        }
    };

    /**
     * Lazy creation with no locking, so the instance is meant to be reached from a single thread
     * such as the UI thread.
     */
    public static FirmwareUpdateHandler getInstance() {
        if (instance == null) {
            instance = new FirmwareUpdateHandler();
        }

        return instance;
    }

    public static void freeInstance() {
        instance = null;
    }

    private FirmwareUpdateHandler() {
    }

    /**
     * Starts a version check, throttled unless force is true. When doShow is false, the dialog
     * stays hidden until a newer version is found or error 7 is reported. The result arrives later
     * in onStateOrProgress, which calls handleState.
     */
    public void checkForUpdate(Context context, LayoutInflater inflater, boolean doShow, boolean force) {
        SharedPreferences prefs = context.getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE);

        // Don't bother the user with frequent checking.
        long lastFWCheck = prefs.getLong("lastFWCheck", 0);
        long now = System.currentTimeMillis();

        if (!force) {
            // For example, a check made 5 minutes ago gives 300000 ms. That is below the 1200000
            // ms window (20 minutes), so the method logs "only 5 minutes" and returns without
            // touching the dialog.
            long ms = (now - lastFWCheck);
            if (ms < 20 * 60 * 1000) {
                Debugger.e("fwupdate", "Skipping check, only " + (ms / 60000) + " minutes since last check");
                return;
            }
        }

        // The timestamp is saved before the check runs, so a check that later fails still starts a
        // new 20-minute window.
        SharedPreferences.Editor ed = prefs.edit();
        ed.putLong("lastFWCheck", now);
        ed.apply();

        // A new manager is made for each check, with this handler as its listener, so callbacks go
        // to the views built below.
        manager = new FirmwareManager(context);
        manager.setListener(this);

        contentView = inflater.inflate(R.layout.firmware_update, null);
        BaseActivity.overrideFonts(contentView);

        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                Debugger.e("fwupdate", "Failed to dismiss dialog. Was it started from the same context?");
            }
        }

        dialog = new AlertDialog.Builder(context, R.style.SmartlyDialog).create();
        // The dialog can be shown before the views are looked up, because showDialog only attaches
        // contentView, which is already inflated.
        if (doShow) {
            showDialog();
        }
        dialog.setCanceledOnTouchOutside(false);

        statusText = (TextView) contentView.findViewById(R.id.textView);
        statusText.setText(R.string.fwupdate_checking);

        progressBar = (ProgressBar) contentView.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);

        actionButton = (Button) contentView.findViewById(R.id.actionButton);
        actionButton.setOnClickListener(downloadClickListener);
        actionButton.setText(R.string.fwupdate_download);
        actionButton.setVisibility(View.GONE);

        cancelButton = (Button) contentView.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(cancelClickListener);

        // The version check runs off the calling thread, and its result comes back through the
        // listener.
        new Thread() {
            @Override
            public void run() {
                manager.startCheckingVersion();
            }
        }.start();
    }

    /**
     * Skips the time check and always shows the dialog. The caller is blocked while the firmware
     * info is fetched and then while the package size is fetched, because each runs on its own
     * thread that is joined. After that, the download is started straight away, with no download
     * button.
     */
    public void updatePanel(Context context, LayoutInflater inflater) {
        manager = new FirmwareManager(context);
        manager.setListener(this);

        contentView = inflater.inflate(R.layout.firmware_update, null);
        BaseActivity.overrideFonts(contentView);

        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                Debugger.e("fwupdate", "Failed to dismiss dialog.");
            }
        }

        dialog = new AlertDialog.Builder(context, R.style.SmartlyDialog).create();
        showDialog();
        dialog.setCanceledOnTouchOutside(false);

        statusText = (TextView) contentView.findViewById(R.id.textView);
        statusText.setText("Updating panel.");

        progressBar = (ProgressBar) contentView.findViewById(R.id.progressBar);
        actionButton = (Button) contentView.findViewById(R.id.actionButton);

        cancelButton = (Button) contentView.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(cancelClickListener);

        FirmwareInfoThread firmwareInfoThread = new FirmwareInfoThread() {
            @Override
            public void run() {
                info = manager.updateFirmwareInfo();
            }
        };
        firmwareInfoThread.start();

        try {
            // join makes the info field written by the worker visible here. A null result is
            // passed to handleState as a parsing error.
            firmwareInfoThread.join();

            if (firmwareInfoThread.info != null) {
                PackageSizeThread packageSizeThread = new PackageSizeThread() {
                    @Override
                    public void run() {
                        size = (int) manager.getUpgradePackageSize();
                    }
                };
                packageSizeThread.start();

                packageSizeThread.join();

                // The package size becomes the bar's maximum, so download progress counts in bytes
                // against it. The size is cast to int, and the cast is kept.
                progressBar.setMax(packageSizeThread.size);
                progressBar.setVisibility(View.VISIBLE);
                actionButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.VISIBLE);

                manager.startDownloadUpgradePackage();
            } else {
                // 6: firmware descriptor could not be parsed
                handleState(ERROR_PARSING_FIRMWARE, null);
            }
        } catch (InterruptedException e) {
            // If interrupted, the failure is only logged, and the dialog keeps the "Updating
            // panel." text.
            Debugger.e("fwupdate", e.getMessage());
        }
    }

    public void onResume(Context context, LayoutInflater inflater) {
        // Back from the security settings screen opened for error 7: check again.
        if (dialog != null && dialog.isShowing()) {
            // The check runs only while the last state was "checked" and the last error was error
            // 7, which is the case where the settings screen was opened.
            if (state == STATE_IN_CHECKED) {
                if (lastError == ERROR_UNKNOWN_SOURCES_BLOCKED) {
                    checkForUpdate(context, inflater, true, true);
                }
            }
        }
    }

    /**
     * Listener callback from FirmwareManager. It records the state for the checked, downloading
     * and upgrading messages, updates the views by posting to them, and always stores the error
     * last, even for progress messages.
     */
    @Override
    public void onStateOrProgress(int message, int error, Object info) {
        switch (message) {
            case STATE_IN_CHECKED:
                state = STATE_IN_CHECKED;
                handleState(error, info);
                break;
            case STATE_IN_DOWNLOADING:
                state = STATE_IN_DOWNLOADING;

                // A missing server during the download leaves only an OK button. A write error
                // brings back the action button as a retry, which still carries the download
                // listener, and the text includes the message code and info.
                if (error == ERROR_CANNOT_FIND_SERVER) {
                    statusText.post(new Runnable() {
                        @Override
                        public void run() {
                            statusText.setText(R.string.fwupdate_err_no_package);
                            cancelButton.setText(android.R.string.ok);
                        }
                    });
                } else if (error == ERROR_WRITE_ERROR) {
                    statusText.post(new Runnable() {
                        @Override
                        public void run() {
                            statusText.setText(Global.getContext().getString(R.string.fwupdate_download_failed) + " " + message + " " + info);
                            actionButton.setText(R.string.fwupdate_retry);
                            actionButton.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                }

                if (error == NO_ERROR) {
                    // Read before posting, so the choice between the zip text and the apk text
                    // does not depend on when the UI thread runs the runnable.
                    final Boolean platformUpdate = manager.isPlatformUpdate();

                    Debugger.e("fwupdate", "Package downloaded, ready to install");
                    actionButton.post(new Runnable() {
                        @Override
                        public void run() {
                            statusText.setText(Global.getContext().getString(platformUpdate ? R.string.fwupdate_click_to_install_zip : R.string.fwupdate_click_to_install_apk, Global.getContext().getString(R.string.fwupdate_install)));
                            progressBar.setVisibility(View.GONE);
                            actionButton.setVisibility(View.VISIBLE);
                            actionButton.setText(R.string.fwupdate_install);
                            actionButton.setOnClickListener(installClickListener);

                            // When the manager forces the update, the install starts at once
                            // through installClickListener, with no tap from the user.
                            if (manager.forceUpdate()) {
                                actionButton.callOnClick();
                            }
                        }
                    });
                }

                break;
            case STATE_IN_UPGRADING:
                state = STATE_IN_UPGRADING;

                // Both failures end the same way: the progress bar is hidden and cancel becomes
                // OK. Any other error code while upgrading changes nothing on screen.
                if (error == ERROR_PACKAGE_VERIFY_FAILED) {
                    statusText.post(new Runnable() {
                        @Override
                        public void run() {
                            statusText.setText(R.string.fwupdate_verify_failed);
                            progressBar.setVisibility(View.GONE);
                            cancelButton.setText(android.R.string.ok);
                        }
                    });
                } else if (error == ERROR_PACKAGE_INSTALL_FAILED) {
                    statusText.post(new Runnable() {
                        @Override
                        public void run() {
                            statusText.setText(R.string.fwupdate_install_failed);
                            progressBar.setVisibility(View.GONE);
                            cancelButton.setText(android.R.string.ok);
                        }
                    });
                }

                break;
            case MESSAGE_DOWNLOAD_PROGRESS:
            case MESSAGE_VERIFY_PROGRESS:
                // For these messages, info must be a Long, because the cast fails otherwise.
                final Long progress = (Long) info;

                progressBar.post(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setProgress(progress.intValue());
                    }
                });

                if (message == MESSAGE_DOWNLOAD_PROGRESS) {
                    statusText.post(new Runnable() {
                        @Override
                        public void run() {
                            // Shows bytes received against the bar's maximum. For example, 524288
                            // of 1048576 is shown with "512.0 KiB" and "1.0 MiB".
                            statusText.setText(Global.getContext().getString(R.string.fwupdate_downloading, byteCountToDisplaySize(progress.longValue(), false), byteCountToDisplaySize(progressBar.getMax(), false)));
                        }
                    });
                } else if (message == MESSAGE_VERIFY_PROGRESS) {
                    statusText.post(new Runnable() {
                        @Override
                        public void run() {
                            statusText.setText(R.string.fwupdate_verifying);
                        }
                    });
                } else if (message == MESSAGE_STARTING_INSTALLATION) {
                    statusText.post(new Runnable() {
                        @Override
                        public void run() {
                            statusText.setText(R.string.fwupdate_installing);
                            progressBar.setVisibility(View.GONE);
                            cancelButton.setVisibility(View.GONE);
                        }
                    });
                }
                break;

            case NO_UPDATE_AVAILABLE:
                // Passes null info, so handleState shows the up-to-date text when there is no
                // error, since a non-FirmwareInfo info never counts as an update.
                handleState(error, null);
                break;
        }

        lastError = error;
    }

    /**
     * Turns the result of a check into dialog content. With no error, it offers the download when
     * the FirmwareInfo says to update and otherwise shows up to date. With an error, it logs the
     * error and shows a matching message, except for error 7.
     */
    private void handleState(final int error, final Object info) {
        if (error == NO_ERROR) {
            // Fetched on the calling thread before switching to the UI thread, so that only view
            // work is done there.
            final long size = manager.getUpgradePackageSize();

            if (Global.getCurrentActivity() == null) {
                // With no activity to run UI work on, the dialog is closed and the shared instance
                // is dropped.
                dismissDialog();
                return;
            }

            Global.getCurrentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final String newVersionName ;
                    final String sizeText = byteCountToDisplaySize(size,false);
                    final boolean shouldUpdate;

                    if (info instanceof FirmwareInfo) {
                        newVersionName = ((FirmwareInfo) info).getVersion();
                        shouldUpdate = ((FirmwareInfo) info).shouldUpdate();
                    } else {
                        newVersionName = null;
                        shouldUpdate = false;
                    }

                    // A newer version with a zero or negative size stops here, and the download
                    // button never appears.
                    if (shouldUpdate && size <= 0) {
                        statusText.post(new Runnable() {
                            @Override
                            public void run() {
                                statusText.setText("File is empty. Please confirm server settings.");
                                actionButton.setVisibility(View.GONE);
                                cancelButton.setText(android.R.string.ok);
                            }
                        });

                        return;
                    }

                    if (shouldUpdate) {
                        // A dialog hidden because doShow was false appears at this point, and only
                        // for a newer version with a positive size.
                        showDialog();
                        statusText.setText(Global.getContext().getString(R.string.fwupdate_found_new, newVersionName, sizeText));
                        // Sets the bar's maximum to the package size in bytes, cast to int, to
                        // match the byte progress of the download.
                        progressBar.setMax((int) size);
                        actionButton.setVisibility(View.VISIBLE);
                        actionButton.setText(R.string.fwupdate_download);

                        // A forced update starts the download by itself, through the
                        // downloadClickListener that checkForUpdate attached.
                        if (manager.forceUpdate()) {
                            actionButton.callOnClick();
                        }
                    } else {
                        statusText.setText(R.string.fwupdate_up_to_date);
                        cancelButton.setText(android.R.string.ok);
                    }
                }
            });
        } else {
            if (error == ERROR_NO_NETWORK) {
                Debugger.e("fwupdate", "No network");
            } else if (error == ERROR_CANNOT_FIND_SERVER) {
                Debugger.e("fwupdate", "Can't find server");
            } else if (error == ERROR_PARSING_FIRMWARE) {
                Debugger.e("fwupdate", "Firmware descriptor XML is malformed");
            } else if (error == ERROR_UNKNOWN_SOURCES_BLOCKED) {
                // Error 7 swaps the action button to open security settings and hides cancel.
                // onResume re-checks when the user comes back. Before the screen is resumed there
                // is no current activity: the dialog and state are kept, so onResume checks again.
                if (Global.getCurrentActivity() == null) {
                    return;
                }

                Global.getCurrentActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showDialog();

                        statusText.setText(R.string.fwupdate_change_setting);
                        cancelButton.setVisibility(View.GONE);
                        actionButton.setVisibility(View.VISIBLE);
                        actionButton.setText(android.R.string.ok);
                        actionButton.setOnClickListener(settingsClickListener);
                    }
                });

                return;
            }

            // Any other error, including no network, gets the server-not-found text unless it is
            // the parsing error. The dialog is not shown here, so a hidden check stays hidden.
            statusText.post(new Runnable() {
                @Override
                public void run() {
                    statusText.setText(error == ERROR_PARSING_FIRMWARE ? R.string.fwupdate_err_parsing : R.string.fwupdate_err_server_not_found);
                    actionButton.setVisibility(View.GONE);
                    cancelButton.setText(android.R.string.ok);
                }
            });
        }
    }

    /**
     * Returns a human-readable version of the file size, where the input represents a specific number of bytes.
     *
     * @param bytes the number of bytes
     * @param si    true to use metric (SI) units, false to use binary (IEC) units
     * @return human-readable version of the file size
     */
    public static String byteCountToDisplaySize(long bytes, boolean si) {
        // Picks the base of 1000 or 1024. Values below the base, including zero and negative
        // numbers, are returned as plain bytes.
        int unit = si ? 1000 : 1024;

        if (bytes < unit)
            return bytes + " B";
        // The exponent is the whole number of base steps. For example, 1536 bytes in binary gives
        // log(1536)/log(1024) of about 1.06, so exp is 1, the prefix is "Ki" and the value is
        // 1536/1024 = 1.5, shown as "1.5 KiB". The largest long gives exp 6 in either base, so
        // charAt stays within "KMGTPE".
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = ("KMGTPE".charAt(exp - 1)) + (si ? "" : "i");

        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    /**
     * Sets the content after show() and only when the dialog is not already showing, so repeated
     * calls from callbacks do not attach contentView again.
     */
    private void showDialog() {
        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
            dialog.setContentView(contentView);
        }
    }

    private void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        // Clearing the shared instance makes the next getInstance build a new handler with no
        // dialog and no manager.
        instance = null;
    }

    /**
     * Carries the worker's result back to updatePanel, which reads the size only after join.
     */
    class PackageSizeThread extends Thread {
        public int size;
    }

    /**
     * Holds the FirmwareInfo fetched by the worker. updatePanel reads it after join and treats
     * null as a parsing failure.
     */
    class FirmwareInfoThread extends Thread {
        public FirmwareInfo info;
    }
}
