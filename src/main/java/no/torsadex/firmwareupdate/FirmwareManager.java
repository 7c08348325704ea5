/*
 * Drives an update through three stages: checking the server's firmware info, downloading the
 * package and installing it, each reported to a single StateChangeListener. startCheckingVersion
 * or updateFirmwareInfo stores the info in mNewFirmware, which the download, install and helper
 * methods read, so a check must come first. The download sets upgradePackageFile, which the
 * install step then uses, so install must follow a finished download. A platform update is
 * verified and handed to the recovery system, while any other package is opened with the system
 * package installer. stop sets a flag and cancels the running download.
 */
package no.torsadex.firmwareupdate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.RecoverySystem;
import android.provider.Settings;
import android.text.TextUtils;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import no.torsadex.Debugger;
import no.torsadex.Global;
import no.torsadex.com.rest.request.TelemetryMessage;
import no.torsadex.com.rest.response.FirmwareInfo;
import no.torsadex.smartly.BuildConfig;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

public class FirmwareManager {

    /**
     * In onStateOrProgress the first argument is a state or message code, the second an error code
     * (0 when none) and the third an optional payload; codes overlap across groups, so a value
     * only has meaning in its argument position.
     */
    public interface StateChangeListener {
        public static final int STATE_IN_CHECKED = 1;
        public static final int STATE_IN_DOWNLOADING = 2;
        public static final int STATE_IN_UPGRADING = 3;

        public static final int NO_ERROR = 0;
        public static final int ERROR_NO_NETWORK = 1;
        public static final int ERROR_CANNOT_FIND_SERVER = 2;
        public static final int ERROR_WRITE_ERROR = 3;
        public static final int ERROR_PACKAGE_INSTALL_FAILED = 4;
        public static final int ERROR_PACKAGE_VERIFY_FAILED = 5;
        public static final int ERROR_PARSING_FIRMWARE = 6;
        public static final int ERROR_UNKNOWN_SOURCES_BLOCKED = 7;

        /**
         * Sent as the first argument, not as an error code, when the server's info has status 8.
         */
        public static final int NO_UPDATE_AVAILABLE = 8;

        public static final int MESSAGE_DOWNLOAD_PROGRESS = 4;
        public static final int MESSAGE_VERIFY_PROGRESS = 5; // only used for platform verification
        public static final int MESSAGE_STARTING_INSTALLATION = 6;

        public void onStateOrProgress(final int stateOrMessage, final int errorCode, final Object progressData);
    }

    /**
     * Set by startCheckingVersion and updateFirmwareInfo; null until then or when the server gives
     * no info.
     */
    public FirmwareInfo mNewFirmware;

    /**
     * Set through setListener; the notify helpers skip the call when it is null.
     */
    StateChangeListener listener;

    Context context;

    File upgradePackageFile;
    /**
     * Last byte count sent to the listener; -1 means nothing reported yet, so the first write
     * always produces a progress message.
     */
    long downloadedBytes = -1;
    public FirmwareManager(Context context) {
        this.context = context;
    }

    public void setListener(StateChangeListener listener) {
        this.listener = listener;
    }

    Call downloadCall;

	public void startCheckingVersion() {
        boolean installingNonMarketApps = false;
        try {
            // A missing setting is treated as allowed; only an explicit 0 stops the check with
            // ERROR_UNKNOWN_SOURCES_BLOCKED before the server is contacted.
            installingNonMarketApps = 0 !=
                Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS);
        } catch (Settings.SettingNotFoundException e) {
            installingNonMarketApps = true;
            Debugger.e("fwupdate", "Couldn't get value for installing non-market apps");
        }

        if (!installingNonMarketApps) {
            notifyCheckError(StateChangeListener.ERROR_UNKNOWN_SOURCES_BLOCKED);
            return;
        }

        mNewFirmware = Global.getWebServiceCom().getFirmwareInfo();

        // With status 8 the listener gets NO_UPDATE_AVAILABLE and then, below, still gets
        // STATE_IN_CHECKED with the info, so both messages arrive.
        if (mNewFirmware != null && mNewFirmware.status == 8 && listener != null) {
            listener.onStateOrProgress(StateChangeListener.NO_UPDATE_AVAILABLE, StateChangeListener.NO_ERROR, null);
        }

        if (mNewFirmware != null) {
            if (listener != null)
                listener.onStateOrProgress(StateChangeListener.STATE_IN_CHECKED, StateChangeListener.NO_ERROR, mNewFirmware);

		    // Telemetry is sent only when an update is suggested or forced; the listener has
		    // already been told either way.
		    if (mNewFirmware.shouldUpdate() || mNewFirmware.forceUpdate()) {
			    Global.getWebServiceCom().postTelemetry(new TelemetryMessage("Software Update", "Current version is " + BuildConfig.VERSION_NAME + "/" + BuildConfig.VERSION_CODE + "Should update= " + mNewFirmware.shouldUpdate() + " force update=" +mNewFirmware.forceUpdate() , null));
            }
        } else {
            // A null answer from the server, for any reason, is reported as a parsing error.
            notifyCheckError(StateChangeListener.ERROR_PARSING_FIRMWARE);
        }
    }

    /**
     * Refreshes mNewFirmware without telling the listener or checking the install setting.
     */
    public FirmwareInfo updateFirmwareInfo() {
        mNewFirmware = Global.getWebServiceCom().getFirmwareInfo();
        return mNewFirmware;
    }

    /**
     * Each notifier sends its stage as the state with the given error code and no payload, and
     * does nothing when no listener is set.
     */
    private void notifyCheckError(int reason) {
		if (listener != null)
			listener.onStateOrProgress(StateChangeListener.STATE_IN_CHECKED, reason, null); 
	}

	final void notifyDownloadError(int reason) {
		if (listener != null)
			listener.onStateOrProgress(StateChangeListener.STATE_IN_DOWNLOADING, reason, null); 
	}

	private void notifyInstallError(int reason) {
		if (listener != null)
			listener.onStateOrProgress(StateChangeListener.STATE_IN_UPGRADING, reason, null);
	}

	/**
	 * Asks the server for the length with a HEAD request on the firmware URL; getContentLength
	 * gives -1 when the header is missing, an exception falls back to the size in the firmware
	 * info, and -1 is returned when there is no info or no URL.
	 */
	public long getUpgradePackageSize() {
		if (mNewFirmware != null && !TextUtils.isEmpty(mNewFirmware.getFirmwareLocation())) {
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(mNewFirmware.getFirmwareLocation()).openConnection();
				connection.setRequestMethod("HEAD");
				return connection.getContentLength();
			} catch (Exception e) {
				e.printStackTrace();
                return mNewFirmware.getFileSize();
			}
		}

		Debugger.e("fwupdate", "getUpgradePackageSize Failed, mNewFirmware=" + mNewFirmware);
		return -1;
	}

    /**
     * Only ever set to true, so a stopped manager keeps suppressing the download-finished message
     * and the install after verification.
     */
    boolean stopped = false;
    public void stop() {
        stopped = true;
        // A null call means no download was started; the check avoids cancelling twice.
        if (downloadCall != null && !downloadCall.isCanceled())
            downloadCall.cancel();
    }

    public void startDownloadUpgradePackage() {
        // Needs mNewFirmware from a prior check; a platform update goes to the fixed recovery
        // path, any other package into the sensioupdates folder of external storage under the last
        // path segment of its URL.
        if (mNewFirmware.isPlatformUpdate()) {
            upgradePackageFile = new File("/cache/update.zip");
        } else {
            String firmwareFileName = mNewFirmware.getFirmwareLocation();
            // Keeps the text from the last slash on, slash included, e.g. .../pkg/app.apk gives
            // /app.apk, which File(parent, child) places inside the folder.
            firmwareFileName = firmwareFileName.substring(firmwareFileName.lastIndexOf("/"));

            File sdcardPath = Environment.getExternalStorageDirectory();
            File torsadexUpdatesPath = new File(sdcardPath, "sensioupdates");
            torsadexUpdatesPath.mkdirs();
            upgradePackageFile = new File(torsadexUpdatesPath, firmwareFileName);
        }
        try {
            URL url = new URL(mNewFirmware.getFirmwareLocation());
            Request request = new Request.Builder().url(url).build();

            // The call is kept so stop can cancel it; enqueue runs the callbacks below on OkHttp
            // worker threads, not the caller's.
            downloadCall = Global.getWebServiceCom().getHttpClient().newCall(request);
            downloadCall.enqueue(new Callback() {

                @Override
                public void onFailure(Request request, IOException e) {
                    Debugger.e("fwupdate", "Firmware download failed: " + e);
                    // Any IOException before a response, such as a failed connection, is reported
                    // as ERROR_WRITE_ERROR.
                    notifyDownloadError(StateChangeListener.ERROR_WRITE_ERROR);
                }

                @Override
                public void onResponse(Response response) throws IOException {
                    // Any non-2xx status is reported as ERROR_CANNOT_FIND_SERVER and nothing is
                    // written to the file.
                    if (!response.isSuccessful()) {
                        Debugger.e("fwupdate", "Firmware download failed with HTTP code " + response.code());
                        notifyDownloadError(StateChangeListener.ERROR_CANNOT_FIND_SERVER);
                    } else {
                        // The forwarding sink counts bytes as they reach the file and reports the
                        // running total as a Long payload of MESSAGE_DOWNLOAD_PROGRESS.
                        BufferedSink sink = Okio.buffer(new ForwardingSink(Okio.sink(upgradePackageFile)) {

                            private long totalWritten = 0L;

                            @Override
                            public void write(Buffer source, long byteCount) throws IOException {
                                super.write(source, byteCount);
                                totalWritten += byteCount;
                                long bytesSoFar = totalWritten;
                                // Skips a report when the total equals the last one sent, e.g.
                                // writes of 8192 and then 8192 bytes report 8192 and 16384, while
                                // a zero-byte write repeats a total and is dropped.
                                if (listener != null && bytesSoFar != downloadedBytes) {
                                    listener.onStateOrProgress(StateChangeListener.MESSAGE_DOWNLOAD_PROGRESS, 0, bytesSoFar);
                                    downloadedBytes = bytesSoFar;
                                }
                            }
                        });
                        // writeAll reads the body to its end and close flushes the buffer to the
                        // file, so the done message below comes only after the package is fully on
                        // disk.
                        sink.writeAll(response.body().source());
                        sink.close();

                        if (listener != null && !stopped) {
                            // The payload tells the listener whether the update takes effect on
                            // reboot, true exactly for platform updates.
                            Boolean updateOnReboot = mNewFirmware.isPlatformUpdate();
                            listener.onStateOrProgress(StateChangeListener.STATE_IN_DOWNLOADING, 0, updateOnReboot);
                        }
                    }
                }
            });
        } catch (MalformedURLException e) {
            // A bad URL only produces telemetry here; no listener message is sent.
            Global.getWebServiceCom().postTelemetry(new TelemetryMessage("Malformed URL", "Panel is trying to download firmware from " + mNewFirmware.getFirmwareLocation() + ". This is not something the panel can do right now.", null));
        } catch (IllegalArgumentException ie) {
            Global.getWebServiceCom().postTelemetry(new TelemetryMessage("Illegal argument", "Got exception trying to download firmware. Probably due to unexpected URL from server: " + mNewFirmware.getFirmwareLocation() + ".", null));
        }
    }

    /**
     * Reads mNewFirmware and upgradePackageFile from the earlier steps and calls the listener
     * directly, so a listener must be set before this runs.
     */
    public void startInstallUpgradePackage() {
        listener.onStateOrProgress(StateChangeListener.STATE_IN_UPGRADING, 0, null);
        boolean isPlatformUpdate = mNewFirmware.isPlatformUpdate();

        if (isPlatformUpdate) {
            try {
                // Checks the package signature against the device's keys, reporting progress
                // through verifyProgressListener; any failure ends the install with
                // ERROR_PACKAGE_VERIFY_FAILED.
                RecoverySystem.verifyPackage(upgradePackageFile, this.verifyProgressListener, null);
            } catch (Exception e) {
                notifyInstallError(StateChangeListener.ERROR_PACKAGE_VERIFY_FAILED);
                Debugger.e("fwupdate", "Verification error: " + e);
                return;
            }

            // A stop during verification ends here, before the device is sent to recovery.
            if (stopped)
                return;

            // from here, we assume we will be rebooting.
            listener.onStateOrProgress(StateChangeListener.MESSAGE_STARTING_INSTALLATION, 0, null);

            try {
                // installPackage reboots into recovery to apply the package, so on success control
                // does not come back.
                RecoverySystem.installPackage(context, upgradePackageFile);
            } catch (Exception e) {
                notifyInstallError(StateChangeListener.ERROR_PACKAGE_INSTALL_FAILED);
                Debugger.e("fwupdate", "Error in installPackage: " + e);
            }
        } else {
            // Launches the system installer for the downloaded file; EXTRA_NOT_UNKNOWN_SOURCE
            // marks it as not from an unknown source and NEW_TASK lets it start as its own task.
            Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE)
                    .putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE,true)
                    .setData(Uri.fromFile(upgradePackageFile))
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            Activity currentActivity = Global.getCurrentActivity();
            // Needs a current activity; request code 0 is used for the result.
            currentActivity.startActivityForResult(intent, 0);
        }
    }

    /**
     * This and forceUpdate return false until firmware info has been loaded.
     */
    public boolean isPlatformUpdate() {
        return this.mNewFirmware != null && mNewFirmware.isPlatformUpdate();
    }

    public boolean forceUpdate() {
        return this.mNewFirmware != null && mNewFirmware.forceUpdate();
    }

    /**
     * Renames the folder first, appending the current time in milliseconds to its path, so the
     * original path is free at once for a new download while the renamed copy is deleted
     * recursively.
     */
    public void cleanDownloadDir() {
        File sdcardPath = Environment.getExternalStorageDirectory();
        File torsadexUpdatesPath = new File(sdcardPath, "sensioupdates");
        if (torsadexUpdatesPath.exists()) {
            File torsadexUpdatesPath_old = new File(torsadexUpdatesPath.getAbsolutePath() + System.currentTimeMillis());
            torsadexUpdatesPath.renameTo(torsadexUpdatesPath_old);
            Global.getFh().deleteRecursively(torsadexUpdatesPath_old);
        }
    }

    /**
     * Forwards recovery verification progress as MESSAGE_VERIFY_PROGRESS with the value boxed as a
     * Long, the same payload type as download progress.
     */
    RecoverySystem.ProgressListener verifyProgressListener = new RecoverySystem.ProgressListener() {

        @Override
        public void onProgress(int progress) {
            if (listener != null)
                listener.onStateOrProgress(StateChangeListener.MESSAGE_VERIFY_PROGRESS, 0, (long) progress);
        }
    };

}
