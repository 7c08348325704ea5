/*
 * Hosts a GUI whose layout comes from an init.xml file in the selected GUI's directory. reloadGui
 * checks the stored app version and the GUI timestamp, downloads init.xml through downloadInitXml
 * when needed, parses it into a GuiRoot, then fetches the files the tree lists, re-entering
 * reloadGui from download callbacks until nothing is missing. Lifecycle methods start and stop the
 * root's tasks, a recurring firmware check and idle callbacks that touch and key input push back.
 * Status reports from the controller connection and the server channel drive the corner icons,
 * toasts, telemetry and a delayed raise or a clear of server event 966.
 */
package no.torsadex.activities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Browser;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import no.torsadex.Debugger;
import no.torsadex.FileHandler;
import no.torsadex.Global;
import no.torsadex.com.Com;
import no.torsadex.com.ControllerCommand;
import no.torsadex.com.TorsadexWebServiceCom;
import no.torsadex.com.rest.request.TelemetryMessage;
import no.torsadex.com.rest.request.TelemetryPageView;
import no.torsadex.data.ProjectController;
import no.torsadex.download.DownloadOrder;
import no.torsadex.download.DownloadProgressListener;
import no.torsadex.download.FileDownloadHandler;
import no.torsadex.gui.ElementResolver;
import no.torsadex.gui.GuiAction;
import no.torsadex.gui.GuiRoot;
import no.torsadex.handlers.FirmwareUpdateHandler;
import no.torsadex.handlers.UrlMatchIdHandler;
import no.torsadex.services.ComService;
import no.torsadex.smartly.BuildConfig;
import no.torsadex.smartly.R;
import no.torsadex.smartly.utils.ResourceCache;
import no.torsadex.widget.DialogBoxFactory;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.strategy.VisitorStrategy;

public class Gui2Activity extends GuiActivity {
    /**
     * Minutes between firmware checks; onStart runs the first check immediately (initial delay 0)
     * and then repeats at this period.
     */
    public static final int FIRMWARE_UPDATE_INTERVAL = 20;
    /**
     * Set by onStart and onNewIntent; onDestroy clears it only while it still points at the
     * instance being destroyed, so an older instance cannot wipe a newer one. onStop and
     * shutDownActivity compare against it before disconnecting ComService.
     */
    private static Gui2Activity instance;
    /**
     * Created in onCreate; addIdleCallback and the reschedule and remove helpers post through it,
     * so they rely on onCreate having run.
     */
    private Handler uiHandler;
    /**
     * Callbacks that fire after a stretch without touch or key input; entries stay in the list,
     * and only their pending posts are removed and re-added.
     */
    private ArrayList<IdleCallback> idleCallbacks;
    /**
     * Root view built by createContentView; besides its children it draws the version text and at
     * most one connection icon.
     */
    public RelativeLayout activityContentView;
    ProgressDialog progressDialog;
    AudioManager audioManager;
    GuiRoot guiRoot;
    /**
     * Non-null while an init.xml download is running; reloadGui starts no second download while it
     * is set, and the completion callback clears it.
     */
    DownloadOrder initXmlDownloadOrder;
    /**
     * Set on entry to reloadGui and cleared by downloadMissingImageFiles once nothing is missing;
     * while true, onProfileMismatch does not open ProfileMismatchActivity.
     */
    public boolean reloadingGui = false;
    /**
     * Created in onCreate with flags that turn the screen on when acquired and keep it lit a while
     * after release; onResume and forceStayAwake release it.
     */
    PowerManager.WakeLock wakeLock;
    /**
     * Content size last applied by ResizeRunnable; reloadGui passes it to GuiRoot.init and
     * setDebugText uses it for placement.
     */
    public int width = 0;
    public int height = 0;
    /**
     * Consecutive init.xml downloads that ended with an empty file; reset by a non-empty download,
     * and downloadInitXml stops at 5.
     */
    private int initXmlAttempts = 0;
    /**
     * Set after a fresh init.xml arrives so the next reloadGui downloads every file the new tree
     * lists behind a progress bar; reloadGui clears it before starting.
     */
    private boolean downloadImages = false;
    ScheduledFuture firmwareCheckFuture;
    ScheduledExecutorService firmwareCheckScheduler;
    /**
     * One reusable runnable; onSizeChanged overwrites its target size before each post, so every
     * run applies the latest size written.
     */
    final ResizeRunnable resizeRunnable;
    private TextView debugText;
    private Drawable noConnectionIcon;
    private Drawable remoteConnectionIcon;
    private boolean noConnectionVisible;
    private boolean remoteConnectionVisible;
    /**
     * Icon edge in pixels, set from 40 dp in createContentView.
     */
    private int noConnectionIconSize;
    private int remoteConnectionIconSize;
    /**
     * Last main-connection and server-channel statuses; null until the first report, which
     * reportConnectionStatus treats as UNDEFINED.
     */
    Com.ComStatus comStatus;
    Com.ComStatus serverChannelComStatus;
    /**
     * Time a remote status was last seen; while it is null, the reportNoRemoteTimer task reports a
     * timeout and raises the alert.
     */
    private Timestamp lastRemoteStatusTime;
    /**
     * Time a remote connection was last judged lost; compared with lastRemoteStatusTime to decide
     * whether a disconnect or a remote status is newer.
     */
    private Timestamp lastDisconnectTime;
    /**
     * Server-channel DISCONNECTED reports since the last reset; with a threshold of 1, the first
     * report already counts as a lost connection.
     */
    private int disconnectCount;
    private int disconnectThreshold;
    /**
     * 300000 ms; the telemetry text shows it as 300000 / 1000 / 60 = 5 minutes.
     */
    private int remoteTimeoutMs;
    /**
     * One-shot timer scheduled in onCreate; finish cancels it so the timeout check cannot fire
     * after the activity ends.
     */
    public Timer reportNoRemoteTimer;
    private boolean downloadingMissingImages;
    /**
     * 60000 ms, the delay before retrying missing downloads, which the telemetry text calls one
     * minute.
     */
    public int missingImagesRetryTimeout;
    public Timer missingImagesRetryTimer;
    /**
     * Replaced on every delayed raise and cancelled and nulled by clearMalfunctionAlert, so this
     * field holds at most one pending delayed raise.
     */
    public Timer raiseMalfunctionDelayTimer;

    /**
     * Null before the first onStart and after the current instance is destroyed.
     */
    public static Gui2Activity getInstance() {
        return Gui2Activity.instance;
    }

    public Gui2Activity() {
        this.resizeRunnable = new ResizeRunnable();
        this.lastRemoteStatusTime = null;
        this.lastDisconnectTime = null;
        this.disconnectCount = 0;
        this.disconnectThreshold = 1;
        this.remoteTimeoutMs = 300000;
        this.reportNoRemoteTimer = new Timer();
        this.missingImagesRetryTimeout = 60000;
        this.missingImagesRetryTimer = new Timer();
        this.raiseMalfunctionDelayTimer = new Timer();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // GuiActivity shut the screen down (result 8); finish() already cancelled the timer below.
        if (this.isFinishing()) {
            return;
        }
        final PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        this.wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "Full wake lock");
        this.releaseGui();
        this.createContentView();
        this.uiHandler = new Handler();
        this.idleCallbacks = new ArrayList<>();
        // One-shot check after remoteTimeoutMs: if no remote status has arrived by then, it posts
        // telemetry and raises event 966, and RaiseMalfunctionAlertListener retries the raise on
        // failure.
        this.reportNoRemoteTimer.schedule(new TimerTask() {
            public void run() {
            	if (Gui2Activity.this.lastRemoteStatusTime == null) {
                    Global.getWebServiceCom().postTelemetry(new TelemetryMessage("Remote Timeout", "The wallpanel has not been able to establish a remote connection after " + Gui2Activity.this.remoteTimeoutMs / 1000 / 60 + " minutes.", null));
                    Global.getWebServiceCom().raiseEvent(966, new RaiseMalfunctionAlertListener(Gui2Activity.this));
                }
            }
        }, remoteTimeoutMs);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Claimed on every start, so the most recently started activity is the instance
        // ComService-related checks compare against.
        Gui2Activity.instance = this;
        this.startComService();
        // Cancels any schedule left from an earlier start so only one checker runs; onStop
        // normally has cleared it already.
        if (this.firmwareCheckFuture != null) {
            this.firmwareCheckFuture.cancel(true);
            this.firmwareCheckScheduler.shutdownNow();
        }
        this.firmwareCheckScheduler = Executors.newSingleThreadScheduledExecutor();
        this.firmwareCheckFuture = this.firmwareCheckScheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // The scheduler fires on its own thread; the check itself is handed to the UI
                // thread together with the activity and its layout inflater.
                Gui2Activity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        FirmwareUpdateHandler.getInstance().checkForUpdate(Gui2Activity.this, Gui2Activity.this.getLayoutInflater(), false, false);
                    }
                });
            }
        }, 0L, FIRMWARE_UPDATE_INTERVAL, TimeUnit.MINUTES);
    }

    @SuppressLint({"NewApi"})
    @Override
    public void onResume() {
        super.onResume();
        // Drops a lock left by forceStayAwake; docking below can acquire it again.
        if (this.wakeLock.isHeld()) {
            this.wakeLock.release();
        }
        if (BuildConfig.FLAVOR.equals("Welfare")) {
            // Registering a null receiver returns the last sticky dock broadcast without
            // registering anything, so this reads the current dock state; any state other than
            // undocked counts as docked.
            final Intent intent = this.registerReceiver(null, new IntentFilter(Intent.ACTION_DOCK_EVENT));
            if (intent != null) {
                this.handleDockStatusChange(intent.getIntExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_UNDOCKED) != Intent.EXTRA_DOCK_STATE_UNDOCKED);
            }
        }
        // Without a selected GUI nothing can be shown, so the project name, id and GUI count are
        // logged and the activity closes with RESULT_GUI_UNAVAILABLE.
        if (this.selectedGui != null) {
            this.lockOrientation(this.selectedGui.getOrientation());
            if (this.guiRoot != null) {
                // Restarts what onPause stopped: the root's tasks, a refresh request and a redraw.
                this.guiRoot.startTasks();
                this.guiRoot.sendRefresh();
                this.guiRoot.drawView();
            }
            // onPause unposted the idle callbacks; this posts each again with its full delay.
            this.rescheduleIdleCallbacks();
            Global.getWebServiceCom().postTelemetryPageView(new TelemetryPageView("Gui2Activity", "/Gui2Activity"));
        }
        else {
            final StringBuilder sb = new StringBuilder();
            sb.append("GuiActivity started without GUI argument, project is ");
            if (this.selectedProject != null) {
                sb.append(this.selectedProject.name).append(" (").append(this.selectedProject.id).append("), list size").append(this.selectedProject.listGuis.size());
            }
            else {
                sb.append("null");
            }
            Global.getWebServiceCom().logServer(TorsadexWebServiceCom.ServerLogLevel.Error, "onResume(), unable to find matching GUI", sb.toString());
            this.shutDownActivity(RESULT_GUI_UNAVAILABLE, this.getString(R.string.no_gui_found));
        }
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        Gui2Activity.instance = this;
        if (this.guiRoot != null) {
            // Brings an existing activity back to drawing when it is reused for a new intent.
            this.guiRoot.startDrawing();
            this.guiRoot.drawView();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the foreground cancels every pending download and clears cached resources, the
        // root's tasks and resources, and pending idle callbacks.
        this.dismissDialog(this.progressDialog);
        FileDownloadHandler.getInstance().cancelDownloads();
        ResourceCache.getInstance().clear();
        if (this.guiRoot != null) {
            this.guiRoot.stopTasks();
            this.guiRoot.freeResources();
        }
        this.removeIdleCallbacks();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Builds outside isWelfareBuild drop the ComService connection when the current instance
        // stops; welfare builds keep it and disconnect in shutDownActivity instead.
        if (!isWelfareBuild() && ComService.getInstance() != null && Gui2Activity.instance == this) {
            ComService.getInstance().disconnect();
        }
        this.dismissDialog(this.progressDialog);
        // Stops the firmware scheduler and frees the update handler singleton; the null check
        // makes a second stop pass through.
        if (this.firmwareCheckFuture != null) {
            this.firmwareCheckFuture.cancel(true);
            this.firmwareCheckScheduler.shutdownNow();
            this.firmwareCheckFuture = null;
            FirmwareUpdateHandler.freeInstance();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (Gui2Activity.instance == this) {
            Gui2Activity.instance = null;
        }
        // Drops the parsed tree and the shared caches it used.
        this.releaseGui();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        if (this.guiRoot != null) {
            // Starting tracking on key-down is what lets the framework deliver onKeyLongPress
            // later for this key. A mapped key-down action runs first; if only a held action
            // exists, the event is still consumed so default handling does not run.
            final boolean actionExistsHeld = this.guiRoot.getKeyHeldAction(keyCode) != null;
            if (actionExistsHeld) {
                event.startTracking();
            }
            final GuiAction action = this.guiRoot.getKeyDownAction(keyCode);
            if (action != null) {
                this.guiRoot.doAction(action, true);
                return true;
            }
            if (actionExistsHeld) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        if (this.guiRoot != null) {
            final GuiAction action = this.guiRoot.getKeyUpAction(keyCode);
            if (action != null) {
                this.guiRoot.doAction(action, true);
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(final int keyCode, final KeyEvent event) {
        if (this.guiRoot != null) {
            final GuiAction action = this.guiRoot.getKeyHeldAction(keyCode);
            if (action != null) {
                this.guiRoot.doAction(action, true);
                return true;
            }
        }
        return super.onKeyLongPress(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // The root gets the first chance to consume back. After that, only the exact Welfare
        // flavor ignores the key; SmartlyPanel flavors still exit here, unlike the isWelfareBuild
        // checks.
        if (this.guiRoot != null && this.guiRoot.onBackPressed()) {
            return;
        }
        if (!BuildConfig.FLAVOR.equals("Welfare")) {
            super.onBackPressed();
            Global.getWebServiceCom().postTelemetry(new TelemetryMessage("User Exit", "User exited GUI by pressing back button.", null));
            this.shutDownActivity(RESULT_CANCELED);
        }
    }

    @Override
    public boolean dispatchTouchEvent(final MotionEvent event) {
        // Idle timers pause while a finger is down and restart from zero on release, so a long
        // press of any length never counts as idle time.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            this.removeIdleCallbacks();
        }
        else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            this.rescheduleIdleCallbacks();
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        // Every key event, down or up, restarts the idle timers.
        this.rescheduleIdleCallbacks();
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void finish() {
        // A cancelled Timer drops its scheduled task and cannot be scheduled again.
        this.reportNoRemoteTimer.cancel();
        super.finish();
    }

    /**
     * Re-entrant setup step, called from ResizeRunnable and the download callbacks. In order it
     * checks that a GUI is selected, compares and rewrites the stored app version, downloads
     * init.xml when forced or when the GUI timestamp changed, parses init.xml when no root exists,
     * downloads all files after a fresh init.xml, starts first drawing, and finally tops up any
     * missing files.
     */
    @Override
    public void reloadGui() {
        // Set before any early return; only downloadMissingImageFiles clears it.
        this.reloadingGui = true;
        if (this.selectedGui == null) {
            this.makeLongToast(this.getString(R.string.could_not_open_project));
            Global.getWebServiceCom().logServer(TorsadexWebServiceCom.ServerLogLevel.Error, "reloadGui(), no GUI selected", "Current project " + Global.getUser().getCurrentProjectId());
            this.shutDownActivity(RESULT_CANCELED);
            return;
        }
        try {
            // The VERSION file holds the app version that last opened this GUI; if it is absent or
            // cannot be read, init.xml and the images are downloaded again.
            final InputStream is = Global.getFh().readFromFile(FileHandler.FileName.VERSION, this.selectedGui.getGuiDir());
            if (is != null) {
                final BufferedReader input = new BufferedReader(new InputStreamReader(is));
                final String currentVersion = input.readLine();
                // Smartly flavors ask the server to rebuild the project when the stored version
                // has major at most 5 and minor below 6, then refresh once the rebuild succeeds.
                // Example: '5.4.2' gives 5 and 4, so a rebuild is requested; '4.9' does not
                // qualify because 9 is not below 6, and '6.0' fails the major check.
                if (BuildConfig.FLAVOR.startsWith("Smartly")) {
                    final String[] parts = currentVersion.split("\\.");
                    if (parts.length >= 2 && TextUtils.isDigitsOnly(parts[0]) && Integer.parseInt(parts[0]) <= 5 && TextUtils.isDigitsOnly(parts[1]) && Integer.parseInt(parts[1]) < 6) {
                        Global.getWebServiceCom().rebuildGui(this.selectedProject.id, new TorsadexWebServiceCom.ResultListener() {
                            @Override
                            public void onSuccess(@NonNull Object response) {
                                Gui2Activity.this.startRefreshGuiTask(true);
                            }
                        });
                    }
                }
                is.close();
                input.close();
            }
            else {
                Debugger.e("default", "No version file found.");
                this.forceDownloadInitAndImages = true;
            }
        }
        catch (Exception e) {
            Debugger.e("default", "No version file found: " + e.getMessage());
            this.forceDownloadInitAndImages = true;
        }
        // Written even after a failed read, so the next reload compares against the running
        // version.
        Global.getFh().writeToFile(FileHandler.FileName.VERSION, this.selectedGui.getGuiDir().getAbsolutePath(), BuildConfig.VERSION_NAME + "\n");
        // A forced or changed GUI is replaced wholesale: on the UI thread the old root is
        // released, a new view is built and init.xml is downloaded, and reloadGui returns; the
        // download callback calls it again. If a download is already running, nothing new starts.
        if (this.forceDownloadInitAndImages || this.selectedGui.hasNewTimeStamp()) {
            this.forceDownloadInitAndImages = false;
            if (this.initXmlDownloadOrder == null) {
                this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Gui2Activity.this.releaseGui();
                        Gui2Activity.this.createContentView();
                        Gui2Activity.this.downloadInitXml();
                    }
                });
            }
            return;
        }
        // Parsing happens only when no root exists, so repeated reloads reuse the parsed tree.
        if (this.guiRoot == null) {
            InputStream initDataInputStream = null;
            try {
                initDataInputStream = Global.getFh().readFromFile(FileHandler.FileName.INITDATA, this.selectedGui.getGuiDir());
            }
            catch (Exception e) {
                Debugger.e(e, "ERROR - Could not load INIT.XML");
            }
            // No local init.xml: fetch one, and its callback reruns reloadGui.
            if (initDataInputStream == null) {
                this.downloadInitXml();
                return;
            }
            try {
                // Class lookups made during parsing go through the thread's context loader, so it
                // is pointed at the app's loader before the strategy and persister are built.
                Thread.currentThread().setContextClassLoader(Gui2Activity.class.getClassLoader());
                VisitorStrategy strategy = new VisitorStrategy(new ElementResolver());
                Thread.currentThread().setContextClassLoader(Gui2Activity.class.getClassLoader());
                final Serializer serializer = new Persister(strategy);
                // Non-strict read (false): XML elements and attributes without a matching field do
                // not fail the parse.
                this.guiRoot = serializer.read(GuiRoot.class, initDataInputStream, false);
                // The tree is sized to the current width and height before onParseComplete runs.
                this.guiRoot.init(this, this.width, this.height);
                this.guiRoot.onParseComplete();
            }
            catch (Exception e) {
                // Any parse or init failure drops the partial root, logs the full stack trace to
                // the server and closes the activity with RESULT_XML_INVALID.
                this.releaseGui();
                Debugger.e(e, "createGui() - init.xml wasn't parsed successfully!");
                final StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                final String exceptionAsString = sw.toString();
                Global.getWebServiceCom().logServer(TorsadexWebServiceCom.ServerLogLevel.Error, "reloadGui() unable to parse XML", exceptionAsString);
                this.shutDownActivity(RESULT_XML_INVALID, this.getString(R.string.could_not_open_project));
                return;
            }
            finally {
                try {
                    initDataInputStream.close();
                }
                catch (IOException e) {}
            }
        }
        if (this.guiRoot != null) {
            // Only after a fresh init.xml: every file the new tree listed is fetched in one batch
            // behind a determinate progress bar.
            if (this.downloadImages) {
                this.downloadImages = false;
                if (this.guiRoot == null) {
                    Debugger.e("default", "ERROR - Cant download images then guiRoot is null");
                    return;
                }
                final ArrayList<DownloadOrder> downloads = this.guiRoot.downloadOrders;
                if (this.guiRoot.isInitXMLParsedSuccesfully && downloads.size() > 0) {
                    this.dismissDialog(this.progressDialog);
                    this.progressDialog = DialogBoxFactory.progressBar(this, Gui2Activity.this.getString(R.string.downloading_files), this.getString(R.string.downloading_necessary_files), downloads.size());
                    FileDownloadHandler.getInstance().execute(new DownloadProgressListener(downloads.size()) {
                        @Override
                        public void onDownloadProgress() {
                            if (Gui2Activity.this.progressDialog != null) {
                                Gui2Activity.this.progressDialog.setMax(this.getMaxProgress());
                                Gui2Activity.this.progressDialog.setProgress(this.getProgress());
                            }
                            if (this.isDone()) {
                                Gui2Activity.this.dismissDialog(Gui2Activity.this.progressDialog);
                                Gui2Activity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Gui2Activity.this.reloadGui();
                                        Gui2Activity.this.guiRoot.startDrawing();
                                    }
                                });
                            }
                        }
                    }, downloads.toArray(new DownloadOrder[downloads.size()]));
                    // The handler received an array copy, so clearing the list is safe. An empty
                    // list makes downloadMissingImageFiles rebuild it with
                    // addTreeImagesAndFilesToList.
                    downloads.clear();
                    try {
                        this.progressDialog.show();
                    }
                    catch (Exception e) {
                        Debugger.e("activity", "Failed to show dialog: " + e);
                    }
                    // First drawing waits for this batch; the completion callback starts it.
                    return;
                }
            }
            // First drawing is started only once; later reloads leave an already drawn tree as it
            // is.
            if (!this.guiRoot.isFinishedWithFirstTimeDrawing) {
                this.guiRoot.startDrawing();
            }
        }
        // Reached on every path that does not return earlier; with no root it returns at once.
        this.downloadMissingImageFiles();
    }

    public GuiRoot getRoot() {
        return this.guiRoot;
    }

    @SuppressLint({"NewApi"})
    public void setDebugText(final String text) {
        // Any earlier debug view is replaced, never stacked.
        if (this.debugText != null) {
            this.activityContentView.removeView(this.debugText);
        }
        (this.debugText = new TextView(this)).setText("DEBUG\n");
        this.debugText.setTextColor(Color.WHITE);
        this.debugText.setBackgroundColor(Color.DKGRAY);
        this.debugText.setTextSize(10.0f);
        this.debugText.setAlpha(0.7f);
        this.activityContentView.addView(this.debugText);
        this.debugText.setText(text);
        // Measuring with 0, 0 means unspecified size, which gives the natural text height for the
        // placement below.
        this.debugText.measure(0, 0);
        // The box is three quarters of the width and anchored bottom-right. Example: width 800 and
        // height 480 give a 600 px box with left margin 200 and top margin 480 minus the measured
        // height.
        final int viewWidth = this.width * 3 / 4;
        final int viewHeight = this.debugText.getMeasuredHeight();
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(viewWidth, viewHeight);
        params.leftMargin = this.width - viewWidth;
        params.topMargin = this.height - viewHeight;
        this.debugText.setLayoutParams(params);
        this.debugText.bringToFront();
    }

    /**
     * Fetches only the files in the tree's download list that are absent on disk or empty; the
     * downloadingMissingImages flag keeps one batch running at a time. When a batch ends, the disk
     * is checked again: anything still missing is retried after missingImagesRetryTimeout, and
     * otherwise waiting views are notified, the view is redrawn and reloadingGui is cleared.
     */
    public void downloadMissingImageFiles() {
        if (this.guiRoot == null) {
            return;
        }
        if (this.downloadingMissingImages) {
            return;
        }
        // An empty list, for example after reloadGui handed its batch over and cleared it, is
        // rebuilt from the tree.
        if (this.guiRoot.downloadOrders == null || this.guiRoot.downloadOrders.size() == 0) {
            this.guiRoot.addTreeImagesAndFilesToList();
        }
        List<DownloadOrder> missingOrders = filterMissingOrders(this.getLocalImageFiles(), this.guiRoot.downloadOrders);
        if (missingOrders.size() > 0) {
            this.downloadingMissingImages = true;
            FileDownloadHandler.getInstance().execute(new DownloadProgressListener(missingOrders.size()) {
                @Override
                public void onDownloadProgress() {
                    if (this.isDone()) {
                        Gui2Activity.this.downloadingMissingImages = false;
                        // The listener's progress is not trusted as proof; the files on disk are
                        // checked again. With no root left the result is empty and nothing is
                        // retried or drawn.
                        final List<DownloadOrder> newMissingOrders = Gui2Activity.filterMissingOrders(Gui2Activity.this.getLocalImageFiles(), Gui2Activity.this.guiRoot == null ? null : Gui2Activity.this.guiRoot.downloadOrders);
                        if (newMissingOrders.size() > 0) {
                            // The retry runs on the Timer's background thread, not the UI thread.
                            Gui2Activity.this.missingImagesRetryTimer.schedule(new TimerTask() {
                                public void run() {
                                    Gui2Activity.this.downloadMissingImageFiles();
                                }
                            }, Gui2Activity.this.missingImagesRetryTimeout);
                            Global.getWebServiceCom().postTelemetry(new TelemetryMessage("Missing Images", "Panel is missing images retries in one minute.", null));
                        }
                        else if (Gui2Activity.this.guiRoot != null) {
                            Gui2Activity.this.guiRoot.notifyWaitingViews();
                            Gui2Activity.this.guiRoot.drawView();
                            Gui2Activity.this.reloadingGui = false;
                        }
                    }
                }
            }, missingOrders.toArray(new DownloadOrder[missingOrders.size()]));
        }
        else {
            // Nothing is missing, so the reload counts as finished here.
            this.reloadingGui = false;
        }
    }

    @NonNull
    private List<File> getLocalImageFiles() {
        if (this.selectedGui != null) {
            return Global.getFh().getGuiImages(this.selectedGui.getGuiDir());
        }
        return new ArrayList<File>();
    }

    /**
     * An order counts as missing unless a local file with the same name, ignoring case, has at
     * least one byte. Example: order 'Logo.PNG' against local 'logo.png' of 0 bytes is missing,
     * and against a 1200-byte file it is present. A null on either side yields an empty list, so
     * nothing is reported missing.
     */
    private static ArrayList<DownloadOrder> filterMissingOrders(final List<File> localImageFiles, final ArrayList<DownloadOrder> orders) {
        final ArrayList<DownloadOrder> missingOrders = new ArrayList<DownloadOrder>(0);
        if (orders != null && localImageFiles != null) {
            for (final DownloadOrder orderDownload : orders) {
                boolean exists = false;
                for (final File file : localImageFiles) {
                    if (orderDownload.filename.equalsIgnoreCase(file.getName())) {
                        // An empty match is not accepted; the search goes on in case another file
                        // has the same name.
                        if (file.length() <= 0L) {
                            continue;
                        }
                        exists = true;
                        break;
                    }
                }
                if (!exists) {
                    missingOrders.add(orderDownload);
                }
            }
        }
        return missingOrders;
    }

    private void downloadInitXml() {
        // Every local image is deleted first, so the file download that follows a new init.xml
        // starts from an empty folder.
        final List<File> allImages = this.getLocalImageFiles();
        for (final File localImage : allImages) {
            localImage.delete();
        }
        // Five consecutive empty downloads end the activity with RESULT_XML_NOT_FOUND; only a
        // non-empty download resets the counter.
        if (this.initXmlAttempts >= 5) {
            Global.getWebServiceCom().logServer(TorsadexWebServiceCom.ServerLogLevel.Error, "Unable to download new init.xml after 5 attempts", "");
            this.shutDownActivity(RESULT_XML_NOT_FOUND);
            return;
        }
        ++this.initXmlAttempts;
        // Kept in a field so the callback can read the target file and reloadGui can tell that a
        // download is in flight.
        this.initXmlDownloadOrder = new DownloadOrder(this.getSelectedProject(), this.getSelectedGui(), "init.xml");
        FileDownloadHandler.getInstance().execute(new DownloadProgressListener(1) {
            @Override
            public void onDownloadProgress() {
                if (Gui2Activity.this.progressDialog != null) {
                    Gui2Activity.this.progressDialog.setMax(this.getMaxProgress());
                    Gui2Activity.this.progressDialog.setProgress(this.getProgress());
                }
                if (!this.isDone()) {
                    return;
                }
                Gui2Activity.this.dismissDialog(Gui2Activity.this.progressDialog);
                final File initXmlFile = Gui2Activity.this.initXmlDownloadOrder.getTargetFile();
                Gui2Activity.this.initXmlDownloadOrder = null;
                // A non-empty file counts as success: the GUI's local timestamp is updated, user
                // data is saved and downloadImages is set. An empty file is retried after 1 second
                // on the main looper and counts toward the limit of 5.
                if (initXmlFile.length() > 0L) {
                    Gui2Activity.this.initXmlAttempts = 0;
                    Gui2Activity.this.selectedGui.updateLocalTimeStamp();
                    Global.getUser().writeToFile();
                    Gui2Activity.this.downloadImages = true;
                }
                else {
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Gui2Activity.this.downloadInitXml();
                        }
                    }, 1000L);
                    return;
                }
                // reloadGui runs after a good download; an empty one is only retried. With
                // downloadImages set, it parses the new file and fetches its images.
                Gui2Activity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Gui2Activity.this.reloadGui();
                    }
                });
            }
        }, this.initXmlDownloadOrder);
        // Replaces any open dialog with an indeterminate spinner on the UI thread; the listener
        // above dismisses it on completion.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Gui2Activity.this.dismissDialog(Gui2Activity.this.progressDialog);
                Gui2Activity.this.progressDialog = DialogBoxFactory.spinDialog(Gui2Activity.this, Gui2Activity.this.getString(R.string.downloading_files), Gui2Activity.this.getString(R.string.downloading_necessary_file));
                try {
                    Gui2Activity.this.progressDialog.show();
                }
                catch (Exception e) {
                    Debugger.e("activity", "Failed to show dialog: " + e);
                }
            }
        });
    }

    @Override
    public void shutDownActivity(final int resultCode, final String intentMessage) {
        // Welfare builds disconnect ComService here rather than in onStop, and only when this
        // activity is the current instance.
        if (isWelfareBuild() && ComService.getInstance() != null && Gui2Activity.instance == this) {
            ComService.getInstance().disconnect();
        }
        super.shutDownActivity(resultCode, intentMessage);
    }

    private void setRemoteConnectionVisible(final boolean visible) {
        // The icon is decoded lazily the first time it is shown; a failure is logged and leaves it
        // null, and dispatchDraw then skips it. postInvalidate lets this run from any thread.
        this.remoteConnectionVisible = visible;
        if (this.remoteConnectionVisible && this.remoteConnectionIcon == null) {
            try {
                this.remoteConnectionIcon = new BitmapDrawable(this.getResources(), BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_0914_sphere));
            }
            catch (Throwable t) {
                Debugger.e(t, "Unable to load 'remote connection' icon.");
            }
        }
        this.activityContentView.postInvalidate();
    }

    private void setNoConnectionVisible(final boolean visible) {
        // Same lazy loading as the remote icon; in dispatchDraw this icon takes priority when both
        // are visible.
        this.noConnectionVisible = visible;
        if (this.noConnectionVisible && this.noConnectionIcon == null) {
            try {
                this.noConnectionIcon = new BitmapDrawable(this.getResources(), BitmapFactory.decodeResource(this.getResources(), R.drawable.forbidden_red));
            }
            catch (Throwable t) {
                Debugger.e(t, "Unable to load 'no connection' icon");
            }
        }
        this.activityContentView.postInvalidate();
    }

    @Override
    public void onComStatusChanged(final Com.ComStatus status) {
        // disconnectNewer holds when no remote status was ever seen or the last disconnect came
        // later; remoteNewer holds when a remote status exists and is later than any disconnect.
        // Example: remote at 1000 ms and disconnect at 5000 ms give disconnectNewer true and
        // remoteNewer false.
        boolean disconnectNewer = this.lastRemoteStatusTime == null || (this.lastDisconnectTime != null && this.lastRemoteStatusTime.getTime() < this.lastDisconnectTime.getTime());
        boolean remoteNewer = (this.lastDisconnectTime == null && this.lastRemoteStatusTime != null) || (this.lastRemoteStatusTime != null && this.lastDisconnectTime.getTime() < this.lastRemoteStatusTime.getTime());
        // Repeats are ignored, and so are moves between ATTEMPT_LOCAL and REMOTE, which
        // reportConnectionStatus treats alike.
        if (status == this.comStatus || (status == Com.ComStatus.ATTEMPT_LOCAL && this.comStatus == Com.ComStatus.REMOTE) || (status == Com.ComStatus.REMOTE && this.comStatus == Com.ComStatus.ATTEMPT_LOCAL)) {
            return;
        }
        switch (status) {
            case REMOTE:
                if (this.guiRoot != null) {
                    this.guiRoot.sendRefresh();
                }
                this.showToast(this.getString(R.string.controller_connected_remotely));
                Global.getWebServiceCom().postTelemetry(new TelemetryMessage("Missing Local Connection", "The wallpanel has it's main connection remotely. Please check for network issues between panel and controller.", null));
                // The first remote status ever, or the first after a disconnect, clears the alert;
                // the local flag is reset so reportConnectionStatus below does not clear it a
                // second time.
                if (disconnectNewer) {
                    this.clearMalfunctionAlert();
                    disconnectNewer = false;
                }
                this.lastRemoteStatusTime = new Timestamp(System.currentTimeMillis());
                this.disconnectCount = 0;
                break;
            case LOCAL:
                this.setNoConnectionVisible(false);
                if (this.guiRoot != null) {
                    this.guiRoot.sendRefresh();
                }
                this.showToast(this.getString(R.string.controller_connected_locally));
                break;
            case CONNECTING:
                // The no-connection icon stays hidden while the server channel reports REMOTE.
                if (this.serverChannelComStatus != Com.ComStatus.REMOTE) {
                    this.setNoConnectionVisible(true);
                }
                this.showToast(this.getString(R.string.connecting));
                break;
            case WAIT_REMOTE:
                if (this.serverChannelComStatus != Com.ComStatus.REMOTE) {
                    this.setNoConnectionVisible(true);
                }
                this.showToast(this.getString(R.string.waiting));
                break;
            case DISCONNECTED:
                if (this.serverChannelComStatus != Com.ComStatus.REMOTE) {
                    this.setNoConnectionVisible(true);
                }
                // No toast for the very first status, when no earlier state exists.
                if (this.comStatus != null) {
                    this.showToast(this.getString(R.string.controller_disconnected));
                }
                // Only a drop from REMOTE while the remote status is newer than the last
                // disconnect schedules the delayed alert and reports the loss. Stamping the
                // disconnect time stops a second drop from being reported until a new remote
                // status arrives.
                if (this.comStatus == Com.ComStatus.REMOTE && remoteNewer) {
                    this.raiseDelayedMalfunctionAlert();
                    reportLostRemoteConnection();
                    this.lastDisconnectTime = new Timestamp(System.currentTimeMillis());
                    remoteNewer = false;
                }
                break;
        }
        // Stored before reporting, so reportConnectionStatus and the timer tasks see the new
        // status.
        this.comStatus = status;
        this.reportConnectionStatus(this.comStatus, this.serverChannelComStatus, disconnectNewer, remoteNewer);
    }

    public void onServerChannelComStatusChange(final Com.ComStatus status) {
        // Unlike onComStatusChanged, disconnectNewer is false here when neither time has been set,
        // so a server-channel report alone never clears an alert that was never raised.
        final boolean disconnectNewer = (this.lastRemoteStatusTime == null && this.lastDisconnectTime != null) || (this.lastDisconnectTime != null && this.lastRemoteStatusTime.getTime() < this.lastDisconnectTime.getTime());
        final boolean remoteNewer = (this.lastDisconnectTime == null && this.lastRemoteStatusTime != null) || (this.lastRemoteStatusTime != null && this.lastDisconnectTime.getTime() < this.lastRemoteStatusTime.getTime());
        // The main status is left unchanged; icons and alerts are evaluated again with the new
        // server status.
        this.serverChannelComStatus = status;
        this.reportConnectionStatus(this.comStatus, this.serverChannelComStatus, disconnectNewer, remoteNewer);
    }

    public void sendServerCommand(final ControllerCommand command, final boolean reportProblem) {
        final boolean success = ComService.getInstance().sendServerCommand(command);
        // The toast is posted to the UI thread, since this may be called from elsewhere; it
        // appears only when reportProblem is set and the send failed.
        if (reportProblem && !success) {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(Gui2Activity.this, R.string.no_server_connection, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    @Override
    public void onComProcessTCP(final String[] tokens) {
        super.onComProcessTCP(tokens);
        // Forwards tokens to the tree after the base handling; null or empty tokens, or a missing
        // root, are only logged.
        if (this.guiRoot != null && tokens != null && tokens.length > 0) {
            this.guiRoot.processTCPcommand(tokens);
        }
        else {
            Debugger.e("Gui2Activity", "GuiRoot can't process command.");
        }
    }

    private void releaseGui() {
        // Stops the root's tasks and drops it along with the shared resource cache and the
        // URL-match handler; with no root it does nothing, so a second call has no effect.
        if (this.guiRoot != null) {
            this.guiRoot.stopTasks();
            this.guiRoot = null;
            ResourceCache.getInstance().clear();
            UrlMatchIdHandler.freeInstance();
        }
    }

    private void createContentView() {
        // The old layout is emptied before a new full-screen one replaces it as content.
        if (this.activityContentView != null) {
            this.activityContentView.removeAllViews();
        }
        this.activityContentView = new RelativeLayout(this.getApplicationContext()) {
            @Override
            protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
                super.onSizeChanged(w, h, oldw, oldh);
                // Only a real change from the stored size queues ResizeRunnable; posting defers
                // the rebuild until after the current layout pass.
                if (w != Gui2Activity.this.width || h != Gui2Activity.this.height) {
                    Gui2Activity.this.resizeRunnable.newWidth = w;
                    Gui2Activity.this.resizeRunnable.newHeight = h;
                    this.post(Gui2Activity.this.resizeRunnable);
                }
            }

            @Override
            protected void dispatchDraw(final Canvas canvas) {
                // Children are drawn first, then the version text at the top-left and at most one
                // status icon in the top-right corner; the no-connection icon wins when both flags
                // are set.
                if (canvas != null) {
                    super.dispatchDraw(canvas);
                    Gui2Activity.this.drawVersion(canvas, 0, 0);
                    if (Gui2Activity.this.noConnectionVisible && Gui2Activity.this.noConnectionIcon != null) {
                        Gui2Activity.this.noConnectionIcon.setBounds(this.getWidth() - Gui2Activity.this.noConnectionIconSize, 0, this.getWidth(), Gui2Activity.this.noConnectionIconSize);
                        Gui2Activity.this.noConnectionIcon.draw(canvas);
                    }
                    else if (Gui2Activity.this.remoteConnectionVisible && Gui2Activity.this.remoteConnectionIcon != null) {
                        Gui2Activity.this.remoteConnectionIcon.setBounds(this.getWidth() - Gui2Activity.this.remoteConnectionIconSize, 0, this.getWidth(), Gui2Activity.this.remoteConnectionIconSize);
                        Gui2Activity.this.remoteConnectionIcon.draw(canvas);
                    }
                }
            }
        };
        this.activityContentView.setWillNotDraw(false);
        this.activityContentView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        // 40 dp converted to pixels, for example 80 px at density 2.0.
        this.noConnectionIconSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40.0f, this.getDisplayMetrics());
        this.remoteConnectionIconSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40.0f, this.getDisplayMetrics());
        this.setContentView(this.activityContentView);
    }

    public void drawVersion(final Canvas canvas, final int xPos, final int yPos) {
        final int textSizeDPs = 13;
        // 13 dp converted to pixels; the baseline sits that far below yPos so the text hangs down
        // from yPos. Example: at density 2.0 the size is 26 px and the baseline is yPos + 26.
        final int textSizePxs = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, textSizeDPs, this.getResources().getDisplayMetrics());
        final Paint textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(textSizePxs);
        canvas.drawText(BuildConfig.VERSION_NAME, xPos, yPos + textSizePxs, textPaint);
    }

    public void updateSystemSetting(final String id, final String value) {
        // volume takes a percentage of the music stream maximum, rounded: 50 with a maximum of 15
        // gives round(7.5) = 8. tts and litWhileDocked store true for any value above 0, and other
        // ids are ignored.
        if (id.equals("volume")) {
            final int maxVolume = this.getAudioManager().getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            final float percent = Float.parseFloat(value);
            final int newVolume = Math.round(percent * maxVolume / 100.0f);
            this.getAudioManager().setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, AudioManager.FLAG_PLAY_SOUND);
        }
        else if (id.equals("tts") || id.equals("litWhileDocked")) {
            final boolean enabled = Float.parseFloat(value) > 0.0f;
            final SharedPreferences.Editor editor = Global.getPreferences().edit();
            editor.putBoolean(id, enabled);
            editor.apply();
        }
    }

    public String getSystemSetting(final String id) {
        String value = null;
        // volume is returned as a float percentage, so 8 of 15 gives about 53.33; flags come back
        // as '1' or '0', with tts defaulting on and litWhileDocked off; any other id gives '0'.
        if (id.equals("volume")) {
            final int maxVolume = this.getAudioManager().getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            final int actVolume = this.getAudioManager().getStreamVolume(AudioManager.STREAM_MUSIC);
            value = Float.toString(100.0f * actVolume / maxVolume);
        }
        else if (id.equals("tts")) {
            value = Global.getPreferences().getBoolean("tts", true) ? "1" : "0";
        }
        else if (id.equals("litWhileDocked")) {
            value = (Global.getPreferences().getBoolean("litWhileDocked", false) ? "1" : "0");
        }
        else {
            Debugger.e("setting", "Tried to get unknown setting " + id + ", returning 0");
            value = "0";
        }
        return value;
    }

    private AudioManager getAudioManager() {
        // Fetched once and reused.
        if (this.audioManager == null) {
            this.audioManager = (AudioManager)this.getSystemService(Context.AUDIO_SERVICE);
        }
        return this.audioManager;
    }

    public void handleDockStatusChange(final boolean isDocked) {
        // Docking changes nothing unless litWhileDocked is on.
        if ("0".equals(this.getSystemSetting("litWhileDocked"))) {
            return;
        }
        this.forceStayAwake(isDocked);
        // Docked keeps the screen on at 0.3 brightness; undocked sets -1, which removes the
        // window's brightness override and returns to the system setting.
        final float brightness = isDocked ? 0.3f : -1.0f;
        final WindowManager.LayoutParams layoutParams = this.getWindow().getAttributes();
        layoutParams.screenBrightness = brightness;
        this.getWindow().setAttributes(layoutParams);
    }

    public void forceStayAwake(final boolean enabled) {
        if (enabled) {
            // The wake lock is held for only 100 ms to wake the screen; the window flags keep it
            // on afterwards.
            this.wakeLock.acquire(100L);
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        else {
            if (this.wakeLock.isHeld()) {
                this.wakeLock.release();
            }
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    public void addIdleCallback(final IdleCallback cb) {
        // Posted at once with its own delay and kept in the list so later input can repost it.
        this.uiHandler.postDelayed(cb, cb.delayMs);
        this.idleCallbacks.add(cb);
    }

    private void removeIdleCallbacks() {
        for (final IdleCallback cb : this.idleCallbacks) {
            this.uiHandler.removeCallbacks(cb);
        }
    }

    private void rescheduleIdleCallbacks() {
        for (final IdleCallback cb : this.idleCallbacks) {
            // Removing before reposting leaves one pending post per callback, timed from now.
            this.uiHandler.removeCallbacks(cb);
            this.uiHandler.postDelayed(cb, cb.delayMs);
        }
    }

    public void openExternalApp(final Uri uri) {
        // The URI authority picks the target (internet, camera, album or slideshow); an unknown
        // one is logged, and failures to resolve or start are logged rather than thrown.
        final String app = uri.getAuthority();
        Intent resolveIntent = null;
        if ("internet".equals(app)) {
            String url = uri.getQueryParameter("Url");
            if (url == null) {
                url = uri.getQueryParameter("url");
            }
            if (url == null) {
                resolveIntent = this.resolveLaunchIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.google.com")));
            }
            else {
                if (!url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith("chrome://") && !url.startsWith("about:")) {
                    url = "http://" + url;
                }
                resolveIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // Passing the app id lets the browser reuse the same window for links from this
                // app.
                resolveIntent.putExtra(Browser.EXTRA_APPLICATION_ID, BuildConfig.APPLICATION_ID);
            }
        }
        else if ("camera".equals(app)) {
            // Welfare flavors open a specific preinstalled camera activity when its package is
            // installed; all other cases use the generic image-capture intent.
            if (BuildConfig.FLAVOR.startsWith("Welfare") && this.isPackageInstalled("com.sonyericsson.android.camera")) {
                resolveIntent = new Intent(Intent.ACTION_MAIN);
                resolveIntent.setComponent(ComponentName.unflattenFromString("com.sonyericsson.android.camera/.CameraActivity"));
            }
            else {
                resolveIntent = this.resolveLaunchIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
            }
        }
        else if ("album".equals(app)) {
            if (BuildConfig.FLAVOR.startsWith("Welfare") && this.isPackageInstalled("com.sonyericsson.album")) {
                resolveIntent = new Intent(Intent.ACTION_MAIN);
                resolveIntent.setComponent(ComponentName.unflattenFromString("com.sonyericsson.album/.MainActivity"));
            }
            else {
                resolveIntent = this.resolveLaunchIntent(new Intent(Intent.ACTION_VIEW, MediaStore.Images.Media.INTERNAL_CONTENT_URI));
            }
        }
        else if ("slideshow".equals(app)) {
            final String queryArg = uri.getQuery();
            // The server URL keeps the incoming query as already encoded and appends the user's
            // token id and secret as parameters; the page opens in FullScreenWebActivity, kept
            // awake and closed on touch.
            final Uri completeUrl = new Uri.Builder().scheme(TorsadexWebServiceCom.getWebServiceScheme(Global.getUser().getServerAddress())).authority(Global.getUser().getServerAddress()).path("welfareapp/pictures/slideshow").encodedQuery(queryArg).appendQueryParameter("tokenId", Global.getUser().token).appendQueryParameter("tokenSecret", Global.getUser().secret).build();
            resolveIntent = new Intent(this, FullScreenWebActivity.class);
            resolveIntent.setData(completeUrl);
            resolveIntent.putExtra(FullScreenWebActivity.EXTRA_KEEP_SCREEN_ON, true);
            resolveIntent.putExtra(FullScreenWebActivity.EXTRA_DISMISS_ON_TOUCH, true);
        }
        else {
            Debugger.e("openapp", "Malformed URI or unknown app type: " + uri);
        }
        if (resolveIntent != null) {
            try {
                // NEW_TASK is added to every intent, the in-app one included.
                resolveIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.startActivity(resolveIntent);
            }
            catch (Exception e) {
                Debugger.e("openapp", "Failed to open browser intent: " + e);
            }
        }
        else {
            Debugger.e("openapp", "Found no matching intent for " + uri);
        }
    }

    private Intent resolveLaunchIntent(final Intent startintent) {
        // When exactly one activity matches, a launcher-style MAIN intent for that component is
        // returned; when the system would show its chooser (ResolverActivity) or nothing matches,
        // the original intent is returned.
        final ResolveInfo ri = this.getPackageManager().resolveActivity(startintent, 0);
        Intent resolveIntent = startintent;
        if (ri != null && !ri.activityInfo.name.contains("ResolverActivity")) {
            resolveIntent = new Intent(Intent.ACTION_MAIN);
            resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            resolveIntent.setComponent(new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name));
        }
        return resolveIntent;
    }

    private boolean isPackageInstalled(final String packagename) {
        final PackageManager pm = this.getPackageManager();
        boolean installed = false;
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            installed = true;
        }
        catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    public void onProfileMismatch() {
        // Not opened while the mismatch screen is already active or a reload is running;
        // REORDER_TO_FRONT brings an existing instance forward instead of stacking another.
        if (!ProfileMismatchActivity.active && !this.reloadingGui) {
            final Intent intent = new Intent(this, ProfileMismatchActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            this.startActivity(intent);
        }
    }

    private static boolean isWelfareBuild() {
        // True for Welfare and for every SmartlyPanel flavor; decides whether shutDownActivity or
        // onStop disconnects ComService.
        return BuildConfig.FLAVOR.equals("Welfare") || BuildConfig.FLAVOR.startsWith("SmartlyPanel");
    }

    /**
     * Sets the icons and the alert state from both statuses. A main status of REMOTE or
     * ATTEMPT_LOCAL shows the remote icon, clears the alert when forced and stamps
     * lastRemoteStatusTime. Otherwise the server channel decides: REMOTE does the same and resets
     * the disconnect count, while DISCONNECTED hides the remote icon and, at the threshold, stamps
     * lastDisconnectTime, reporting the loss only when forced. Other combinations change nothing.
     */
    private void reportConnectionStatus(Com.ComStatus mainStatus, Com.ComStatus serverStatus, final boolean forceClearAlert, final boolean forceReportLostConnection) {
        // A switch on a null enum throws, so missing statuses become UNDEFINED.
        if (mainStatus == null) {
            mainStatus = Com.ComStatus.UNDEFINED;
        }
        if (serverStatus == null) {
            serverStatus = Com.ComStatus.UNDEFINED;
        }
        switch (mainStatus) {
            case REMOTE:
                this.setNoConnectionVisible(false);
                this.setRemoteConnectionVisible(true);
                if (forceClearAlert) {
                    this.clearMalfunctionAlert();
                }
                this.lastRemoteStatusTime = new Timestamp(System.currentTimeMillis());
                return;
            case ATTEMPT_LOCAL:
                this.setNoConnectionVisible(false);
                this.setRemoteConnectionVisible(true);
                if (forceClearAlert) {
                    this.clearMalfunctionAlert();
                }
                this.lastRemoteStatusTime = new Timestamp(System.currentTimeMillis());
                return;
            default:
                switch (serverStatus) {
                    case REMOTE:
                        this.setNoConnectionVisible(false);
                        this.setRemoteConnectionVisible(true);
                        if (forceClearAlert) {
                            this.clearMalfunctionAlert();
                        }
                        this.lastRemoteStatusTime = new Timestamp(System.currentTimeMillis());
                        this.disconnectCount = 0;
                        return;
                    case DISCONNECTED:
                        ++this.disconnectCount;
                        this.setRemoteConnectionVisible(false);
                        // With a threshold of 1, the first DISCONNECTED reaches this point; the
                        // count resets only when a loss is reported or a server REMOTE arrives.
                        if (this.disconnectCount >= this.disconnectThreshold) {
                            if (forceReportLostConnection) {
                                reportLostRemoteConnection();
                                this.raiseDelayedMalfunctionAlert();
                                this.disconnectCount = 0;
                            }
                            this.lastDisconnectTime = new Timestamp(System.currentTimeMillis());
                            return;
                        }
                    // Below the threshold, control falls through to the empty default and nothing
                    // further changes.
                    default:
                }
        }
    }

    /**
     * Restarts a 300000 ms (5 minute) countdown and cancels any pending one; event 966 is raised
     * only if neither channel is REMOTE when it fires. A fresh Timer is needed because a cancelled
     * one cannot be scheduled again.
     */
    public void raiseDelayedMalfunctionAlert() {
        if (this.raiseMalfunctionDelayTimer != null) {
            this.raiseMalfunctionDelayTimer.cancel();
        }
        this.raiseMalfunctionDelayTimer = new Timer();
        this.raiseMalfunctionDelayTimer.schedule(new TimerTask() {
            public void run() {
                if (Gui2Activity.this.comStatus != Com.ComStatus.REMOTE && Gui2Activity.this.serverChannelComStatus != Com.ComStatus.REMOTE) {
                    Global.getWebServiceCom().raiseEvent(966, new RaiseMalfunctionAlertListener(Gui2Activity.this));
                }
            }
        }, 300000L);
    }

    /**
     * Cancels any pending delayed raise and asks the server to delete event 966. On failure it
     * posts telemetry and, after 600000 ms (10 minutes), tries again only if the status was not
     * 404 and either channel is REMOTE at that moment.
     */
    private void clearMalfunctionAlert() {
        if (this.raiseMalfunctionDelayTimer != null) {
            this.raiseMalfunctionDelayTimer.cancel();
            this.raiseMalfunctionDelayTimer = null;
        }
        Global.getWebServiceCom().deleteEvent(966, new TorsadexWebServiceCom.ResultListener() {
            @Override
            public void onSuccess(@NonNull Object response) {
            }

            @Override
            public void onFailure(Throwable t, final int statusCode, final String message) {
                Global.getWebServiceCom().postTelemetry(new TelemetryMessage("Failed to delete malfunction alert.", "HttpCode: " + statusCode + ", message: " + message, null));
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (statusCode != 404 && (Gui2Activity.this.comStatus == Com.ComStatus.REMOTE || Gui2Activity.this.serverChannelComStatus == Com.ComStatus.REMOTE)) {
                            Gui2Activity.this.clearMalfunctionAlert();
                        }
                    }
                }, 600000L);
            }
        });
    }

    private static void reportLostRemoteConnection() {
        Global.getWebServiceCom().postTelemetry(new TelemetryMessage("Lost Remote Connection", "This message is sent when the wallpanel don't have a remote connection. One of the consequences of this is that the panel will not receive updates from the server.", null));
    }

    public void comUpdate(final ProjectController resultData) {
    }

    /**
     * A Runnable carrying its own delay: once added, it runs only after delayMs passes with no
     * touch or key input.
     */
    public abstract static class IdleCallback implements Runnable
    {
        public long delayMs;
    }

    /**
     * Applies a size from onSizeChanged on the UI thread. A height-only change is just stored; a
     * new width rebuilds the view, drops the root and cache and, when a GUI is selected, reloads
     * at the new size. Example: 800x480 to 800x400 only updates height, while 800x480 to 1024x600
     * triggers a full reload.
     */
    class ResizeRunnable implements Runnable
    {
        public int newWidth;
        public int newHeight;

        @Override
        public void run() {
            // Height is stored before the width check, so a reload below uses both new values.
            Gui2Activity.this.height = this.newHeight;
            if (this.newWidth != Gui2Activity.this.width) {
                Gui2Activity.this.width = this.newWidth;
                Gui2Activity.this.releaseGui();
                Gui2Activity.this.createContentView();
                ResourceCache.getInstance().clear();
                // Only a request to collect the dropped tree and cache; the runtime may ignore it.
                System.gc();
                if (Gui2Activity.this.selectedGui != null) {
                    Gui2Activity.this.reloadGui();
                }
            }
        }
    }
}
