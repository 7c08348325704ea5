/*
 * Runs the login screen of a device app: it reads a location, user name, password, server, SIP
 * account and device name from the form, then asks the web service for a device token. Each server
 * reply hands off to the next listener: the token starts a user-data request, the user data starts
 * a GUI-selection request, and an unknown project adds a project-details request. The chain ends
 * by opening ProjectSelectionActivity with request code 5, and onActivityResult decides whether
 * this screen closes or stays. While resumed, two one-minute timers keep a DiscoverySocket and a
 * LoginSocket running; both sockets are stopped on pause and stop. The public field setters and
 * remoteLogin post their work with runOnUiThread, so they can be called from threads other than
 * the UI thread.
 */
package no.torsadex.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.Timer;
import java.util.TimerTask;

import no.torsadex.Debugger;
import no.torsadex.Global;
import no.torsadex.Utils;
import no.torsadex.com.DiscoverySocket;
import no.torsadex.com.LoginSocket;
import no.torsadex.com.RegistrationIntentService;
import no.torsadex.com.TorsadexWebServiceCom;
import no.torsadex.com.rest.request.TelemetryMessage;
import no.torsadex.com.rest.response.GuiSelection;
import no.torsadex.data.Project;
import no.torsadex.data.User;
import no.torsadex.data.WallpanelIdentifyResponse;
import no.torsadex.handlers.SipCredentialsHandler;
import no.torsadex.services.ComService;
import no.torsadex.smartly.BuildConfig;
import no.torsadex.smartly.R;
import no.torsadex.smartly.utils.DeviceProperties;
import no.torsadex.widget.DialogBoxFactory;

/**
 * Stored credentials pass through the global User, so the login button, autoLogin and injectToken
 * all decide what to do from that object's token, secret and server address. The timer and socket
 * fields are shared between timer threads and the UI thread, and are only swapped while the
 * activity's own monitor is held.
 */
public class TorsadexLoginActivity extends BaseActivity {

    /**
     * Name of the query parameter that carries the typed user name on the forgot-password URL.
     */
    private final String emailKey = "email";
    private EditText siteEdit;              // site id
    private EditText usernameEdit;          // torsadex username
    private EditText passwordEdit;          // torsadex password
    private EditText serverEdit;            // torsadex server address
    private EditText sipAccountEdit;
    private EditText sipPasswordEdit;
    private EditText sipDomainEdit;
    private EditText sipProxyEdit;
    private EditText deviceNameEdit;
    private EditText locationEdit;
    private TextView macText;
    private ProgressDialog progressDialog;
    private boolean sessionActive;
    /**
     * Last values read from or written to the form; they are refreshed on each login attempt, by
     * populateFields, and by the server field's focus listener.
     */
    private String username;
    private String password;
    private String server;
    private String location;
    /**
     * Created in onResume only when null and cleared by the stop methods, so a resumed activity
     * never holds two timers of the same kind.
     */
    private Timer loginTimer;
    private Timer discoveryTimer;
    private LoginSocket loginSocket;
    private DiscoverySocket discoverySocket;
    private TextView forgotUsernameView;
    private View forgotPasswordView;
    private TextView versionText;
    private Button loginButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // flavor and build type are fixed at build time
        if ("SmartlyPanel".equals("Torsadex") && "release".equals("beta")) {
            //Create empty layout
            setContentView(new LinearLayout(this));
        } else {
            // Every view lookup below depends on this layout; the SIP, device-name and MAC fields
            // are later used with or without null checks, as each line shows.
            setContentView(R.layout.layout_login);

            // Only the Welfare flavor looks up the site field; in every other flavor siteEdit
            // stays null.
            if (BuildConfig.FLAVOR.equals("Welfare")) {
                siteEdit = (EditText) findViewById(R.id.edt_site);
            }

            locationEdit = (EditText) findViewById(R.id.edt_location);
            usernameEdit = (EditText) findViewById(R.id.edt_username);
            passwordEdit = (EditText) findViewById(R.id.edt_password);
            serverEdit = (EditText) findViewById(R.id.edt_server);
            sipAccountEdit = (EditText) findViewById(R.id.edt_sip_account);
            sipPasswordEdit = (EditText) findViewById(R.id.edt_sip_passwd);
            sipDomainEdit = (EditText) findViewById(R.id.edt_sip_domain);
            sipProxyEdit = (EditText) findViewById(R.id.edt_sip_proxy);
            deviceNameEdit = (EditText) findViewById(R.id.edt_device_name);
            macText = (TextView) findViewById(R.id.macAdr);
            versionText = (TextView) findViewById(R.id.ttv_version);
            // The version label is optional in the layout, so it is filled only when present.
            if (versionText != null) {
                versionText.setText(BuildConfig.VERSION_NAME);
            }


            loginButton = (Button) findViewById(R.id.btn_login);
            // The button is a toggle: with a stored token it logs out, and without one it
            // validates the form and starts the token request.
            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // if there is a token, user currently logged in so log out:
                    if (TextUtils.isEmpty(Global.getUser().token) == false) {
                        // Logout clears the cached values and resets the server to the default
                        // before populateFields runs, so the form is emptied and the button label
                        // switches back to login.
                        location = "";
                        username = "";
                        password = "";
                        server = Global.DEFAULT_SERVER;
                        Global.getUser().logoutUser();
                        populateFields();            // update UI fields
                        return;
                    }

                    // remove focus from input fields
                    if (locationEdit.hasFocus()) {
                        locationEdit.clearFocus();
                    }
                    if (usernameEdit.hasFocus()) {
                        usernameEdit.clearFocus();
                    }
                    if (passwordEdit.hasFocus()) {
                        passwordEdit.clearFocus();
                    }
                    if (serverEdit.hasFocus()) {
                        serverEdit.clearFocus();
                    }

                    // check for empty fields:
                    location = locationEdit.getText().toString().trim();
                    username = usernameEdit.getText().toString().trim();
                    password = passwordEdit.getText().toString().trim();
                    server = serverEdit.getText().toString().trim();

                    // Checks run in the order location, username, password, server; the first
                    // empty one shows a toast, takes focus, and ends the click without any
                    // request.
                    if (TextUtils.isEmpty(location)) {
                        makeLongToast("You must enter a location.");
                        locationEdit.requestFocus();
                        return;
                    }

                    if (TextUtils.isEmpty(username)) {
                        makeLongToast(getString(R.string.error_missing_username));
                        usernameEdit.requestFocus();
                        return;
                    }
                    if (TextUtils.isEmpty(password)) {
                        makeLongToast(getString(R.string.error_missing_password));
                        passwordEdit.requestFocus();
                        return;
                    }
                    if (TextUtils.isEmpty(server)) {
                        makeLongToast(getString(R.string.error_missing_server));
                        serverEdit.requestFocus();
                        return;
                    }

                    // The SIP pair is checked only when its field exists and is on screen. Account
                    // and password must be both filled or both empty: account "1001" with an empty
                    // password gives true != false and stops the login, while two empty fields
                    // pass.
                    if (sipAccountEdit != null && sipAccountEdit.isShown()) {
                        boolean sipAccountHasText = TextUtils.isEmpty(sipAccountEdit.getText()) == false;
                        boolean sipPasswordHasText = TextUtils.isEmpty(sipPasswordEdit.getText()) == false;

                        if (sipAccountHasText != sipPasswordHasText) {
                            makeLongToast(getString(R.string.sip_enter_user_pass));
                            return;
                        }
                    }

                    // all OK, login:
                    Global.getUser().loginUsername = location + "/" + username;
                    Global.getUser().setServerAddress(server);
                    // The joined name and the server are written before the token request, so they
                    // stay stored even when that request fails.
                    Global.getUser().writeToFile();

                    // disable UI:
                    progressDialog = ProgressDialog.show(TorsadexLoginActivity.this, getString(R.string.logging_in), getString(R.string.verifying_credentials), true);
                    //Set device name if new one exists here
                    if (deviceNameEdit != null) {
                        // A blank device-name field leaves the current device name unchanged.
                        String tempDeviceName = deviceNameEdit.getText().toString().trim();
                        if (!TextUtils.isEmpty(tempDeviceName)) {
                            Utils.setDeviceName(tempDeviceName);
                        }
                    }
                    DeviceProperties.restoreLastConfirmedTLSClock();
                    // request token:
                    Global.getWebServiceCom().sendCreateDeviceToken(Global.getUser().loginUsername, password, new DeviceTokenResultListener());
                }



            });

            // The settings button appears in every flavor whose name starts with SmartlyPanel.
            if (BuildConfig.FLAVOR.startsWith("SmartlyPanel")) {
                Button btnSettings = (Button) findViewById(R.id.btn_settings);
                btnSettings.setVisibility(View.VISIBLE);

            }
            if (forgotUsernameView != null) {
                forgotUsernameView.setPaintFlags(forgotUsernameView.getPaintFlags() | (Paint.UNDERLINE_TEXT_FLAG));
                forgotUsernameView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openBrowserWithUrl(getString(R.string.url_forgot_username));
                    }
                });
            }

            if (forgotPasswordView != null) {
                forgotPasswordView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String username = usernameEdit.getText().toString();

                        Uri.Builder b = Uri.parse(getString(R.string.url_forgot_password)).buildUpon();

                        if (username != null && username.length() > 5) {
                            b.appendQueryParameter(emailKey, username);
                        }

                        String url = b.build().toString();

                        openBrowserWithUrl(url);
                    }
                });
            }

            // When the server field loses focus, its trimmed text replaces server only if it
            // differs ignoring case, so "Host.Example" and "host.example" count as equal and
            // server keeps its old spelling.
            serverEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (hasFocus == false) {
                        String tmpServer = serverEdit.getText().toString().trim();
                        if (tmpServer.equalsIgnoreCase(server) == false) {
                            server = tmpServer;
                        }

                    }

                }
            });

            // The demo button needs an exact match, so flavors such as SmartlyPanel that only
            // start with Smartly do not show it.
            if (BuildConfig.FLAVOR.equals("Smartly")) {
                View btnDemo = findViewById(R.id.btn_demo);
                if (btnDemo != null) {
                    btnDemo.setVisibility(View.VISIBLE);
                }
            }
        }

        // The screen is kept on for as long as this activity's window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * First step of the chain: it stores the token pair and starts the user-data request, then
     * handles push registration.
     */
    class DeviceTokenResultListener extends TorsadexWebServiceCom.ResultListener {
        @Override
        public void onSuccess(@NonNull Object response) {
            // The response is taken to be a pair whose first value is the token and second the
            // secret; any other type fails at this cast.
            @SuppressWarnings("unchecked")
            Pair<String, String> values = (Pair<String, String>) response;

            // store credentials:
            Global.getUser().token = values.first;
            Global.getUser().secret = values.second;

            // The user-data request is sent before the telemetry post and the Play services check,
            // so the chain continues whatever those steps do.
            Global.getWebServiceCom().sendGetUserData(new UserDataResultListener());

            Global.getWebServiceCom().postTelemetry(new TelemetryMessage("Login", "User just logged in successfully.", null));

            markSessionActive();

            // register for push messages if Google Play services are available
            GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
            final int resultCode = apiAvailability.isGooglePlayServicesAvailable(TorsadexLoginActivity.this);
            boolean fcmRegister = true;
            // Any non-success result blocks push registration; an error the user cannot resolve
            // also finishes the activity.
            if (resultCode != ConnectionResult.SUCCESS) {
                if (apiAvailability.isUserResolvableError(resultCode) == false) {
                    finish();
                }
                fcmRegister = false;
            }

            // Registration starts only in flavors whose name begins with Smartly, which includes
            // the SmartlyPanel flavors.
            if (fcmRegister && BuildConfig.FLAVOR.startsWith("Smartly")) {
                Intent intent = new Intent(TorsadexLoginActivity.this, RegistrationIntentService.class);
                startService(intent);
            }
        }

        @Override
        public void onFailure(Throwable t, int statusCode, String message) {
            //Login failure
            Debugger.e(t,"torsadexWebServiceComStatus  Status=failed");

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // Status 401 uses the loginerror text and every other code the login_failure text;
            // both append the code and message, e.g. a 500 shows the login_failure text followed
            // by " 500 " and the message.
            if (statusCode == 401) {
                makeLongToast(Global.getString(R.string.loginerror)+" "+statusCode+" "+message);
            }else{
                makeLongToast(getString(R.string.login_failure)+" "+statusCode+" "+message);
            }
        }
    }

    /**
     * Second step: it merges the fetched user into the global one, passes the SIP fields on, and
     * asks for the GUI selection.
     */
    class UserDataResultListener extends TorsadexWebServiceCom.ResultListener {
        @Override
        public void onSuccess(@NonNull Object response) {
            User newUser = (User) response;
            User currentUser = Global.getUser();
            currentUser.updateFrom(newUser, false);
            // The SIP values are read from the form when this reply arrives, not when login was
            // pressed, so edits made while waiting are the ones used.
            SipCredentialsHandler.getInstance(TorsadexLoginActivity.this).loginUser(sipAccountEdit.getText().toString().trim(), sipPasswordEdit.getText().toString().trim(), sipDomainEdit.getText().toString().trim(), sipProxyEdit.getText().toString().trim());

            // we must get guiId and projectId here...
            Global.getWebServiceCom().getGuiSelection(new GuiSelectionListener());
        }

        @Override
        public void onFailure(Throwable t, int statusCode, String message) {
            Debugger.e(t, "torsadexWebServiceComStatus  Status=failed");

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            makeLongToast(getString(R.string.login_failure));
        }
    }

    /**
     * Third step: it picks the project and GUI from the server's selection, or falls back to the
     * project list.
     */
    class GuiSelectionListener extends TorsadexWebServiceCom.ResultListener {

        @Override
        public void onSuccess(@NonNull Object response) {
            GuiSelection guiSelection = (GuiSelection) response;
            // setOverrideProject reports whether the project is already known; the GUI id is set
            // on the current project in either case.
            boolean knownProject = Global.getUser().setOverrideProject(guiSelection.projectId);
            Global.getUser().getCurrentProject().setCurrentGuiId(guiSelection.guiId);
            // A known project opens at once; an unknown one first needs its details, so the dialog
            // stays up until ProjectDetailsListener ends it.
            if (knownProject) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                Intent intent = new Intent(TorsadexLoginActivity.this, ProjectSelectionActivity.class);
                intent.putExtra(ProjectSelectionActivity.BUNDLEKEY_OPENSINGLEPROJECT, true);
                startActivityForResult(intent, 5);
            } else {
                Global.getWebServiceCom().sendGetProject(guiSelection.projectId, new ProjectDetailsListener());
            }
        }

        @Override
        public void onFailure(Throwable t, int statusCode, String message) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // Status 204 means no default selection exists, so the project list opens;
            // SmartlyPanel flavors open it without the single-project flag. Any other failure only
            // shows a toast.
            if (statusCode == 204) {
                // no default set. go to project list.
                Intent intent = new Intent(TorsadexLoginActivity.this, ProjectSelectionActivity.class);
                if (!BuildConfig.FLAVOR.startsWith("SmartlyPanel")) {
                    intent.putExtra(ProjectSelectionActivity.BUNDLEKEY_OPENSINGLEPROJECT, true);
                }
                startActivityForResult(intent, 5);
            } else {
                makeLongToast(getString(R.string.login_failure));
            }
        }
    }

    /**
     * Last step for an unknown project: it copies the fetched details into the current project,
     * saves the user, and opens the project screen.
     */
    class ProjectDetailsListener extends TorsadexWebServiceCom.ResultListener {
        @Override
        public void onSuccess(@NonNull Object response) {
            Project project = (Project) response;

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // set project data:
            Global.getUser().getCurrentProject().updateFrom(project);
            // Saved so the project details fetched here stay stored along with the rest of the
            // user.
            Global.getUser().writeToFile();

            Intent intent = new Intent(TorsadexLoginActivity.this, ProjectSelectionActivity.class);
            intent.putExtra(ProjectSelectionActivity.BUNDLEKEY_OPENSINGLEPROJECT, true);
            startActivityForResult(intent, 5);
        }

        @Override
        public void onFailure(Throwable t, int statusCode, String message) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            makeLongToast(getString(R.string.login_failure));
        }
    }

    /**
     * onPause has already run the same stops; each stop method checks its fields for null, so
     * running them again does nothing.
     */
    @Override
    protected void onStop() {
        stopDiscovery();
        stopLoginSocket();
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();

        if ("SmartlyPanel".equals("Torsadex") && "release".equals("beta")) {
            // Show Google Play page
            AlertDialog alert = DialogBoxFactory.okDialog(this, getString(R.string.torsadex_beta_finished_title),
                    getString(R.string.torsadex_beta_finished_body, getString(android.R.string.ok)));
            alert.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            final Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("market://details?id=no.torsadex.android"));
                            try {
                                startActivity(intent);
                            } catch (Exception e) {
                                Debugger.e("default", "Failed to open market link");
                            }
                            finish();
                        }
                    });
            alert.setCancelable(false);
            alert.show();
        } else {
            // The discovery tick runs at once and then every 60,000 ms, and creates a new
            // DiscoverySocket only when none exists or its clientThread is null.
            if (discoveryTimer == null) {
                discoveryTimer = new Timer();

                discoveryTimer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        // Ticks lock the same monitor as stopDiscovery, and the discoveryTimer
                        // check inside the lock stops a late tick from making a socket after the
                        // timer was cancelled.
                        synchronized (TorsadexLoginActivity.this) {
                            if (discoveryTimer != null && (discoverySocket == null || discoverySocket.clientThread == null)) {
                                discoverySocket = new DiscoverySocket();
                            }
                        }
                    }
                }, 0, 60 * 1000);
            }

            // start the login socket if it isn't running and keep the shown MAC address current
            if ((loginTimer == null)) {
                loginTimer = new Timer();

                final TorsadexLoginActivity activity = this;

                // Same pattern as discovery, but each tick also refreshes the shown MAC address.
                loginTimer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        synchronized (activity) {
                            if (loginTimer != null && (loginSocket == null || loginSocket.serverThread == null)) {
                                loginSocket = new LoginSocket(activity);
                            }
                        }
                        // A fresh WallpanelIdentifyResponse supplies the current MAC; the label is
                        // changed on the UI thread only when the text differs ignoring case.
                        if (macText != null) {
                            final String existingMac = macText.getText().toString();
                            final String newMac = (new WallpanelIdentifyResponse()).mac;
                            if (existingMac.equalsIgnoreCase(newMac) == false) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        macText.setText(newMac);
                                    }
                                });

                            }
                        }
                    }
                }, 0, 60 * 1000);
            }

            // Runs after both timers are started, so the sockets are already scheduled when
            // autoLogin moves on to the project screen or fills the form.
            autoLogin();
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected void onPause() {
        // Cleared on every pause. markSessionActive sets it again after a token arrives or
        // after the fields are filled for manual login.
        sessionActive = false;
        // Stopping the sockets on every pause means a background activity keeps no timers;
        // onResume builds them again.
        stopDiscovery();
        stopLoginSocket();

        super.onPause();
    }

    private void markSessionActive() {
        if (sessionActive == false) {
            sessionActive = true;
        }
    }

    /**
     * Synchronized with the timer ticks, so a tick either finishes before the socket is stopped or
     * sees a null timer and creates nothing.
     */
    public synchronized void stopDiscovery() {
        if (discoveryTimer != null) {
            discoveryTimer.cancel();
            discoveryTimer = null;
        }
        if (discoverySocket != null) {
            discoverySocket.stop();
            discoverySocket = null;
        }
    }

    /**
     * Mirrors stopDiscovery for the login timer and LoginSocket, under the same monitor.
     */
    public synchronized void stopLoginSocket() {
        if (loginTimer != null) {
            loginTimer.cancel();
            loginTimer = null;
        }
        if (loginSocket != null) {
            loginSocket.stop();
            loginSocket = null;
        }
    }

    /**
     * Server address, token and secret must all be non-empty to skip the form; if any one is
     * missing, the stored values fill the form instead.
     */
    private void autoLogin() {
        if ((TextUtils.isEmpty(Global.getUser().getServerAddress()) == false) && (TextUtils.isEmpty(Global.getUser().token) == false) && (TextUtils.isEmpty(Global.getUser().secret) == false)) {
            // user is already logged in:
            Global.getWebServiceCom().postTelemetry(new TelemetryMessage("Relaunched", "User is already logged in.", null));
            Intent intent = new Intent(this, ProjectSelectionActivity.class);
            intent.putExtra(ProjectSelectionActivity.BUNDLEKEY_OPENSINGLEPROJECT, true);
            // This path passes null for all four SIP values, whereas the manual login passes the
            // values from the form.
            SipCredentialsHandler.getInstance(this).loginUser(null, null, null, null);
            startActivityForResult(intent, 5);
        } else {
            populateFields();
            markSessionActive();
        }
    }

    /**
     * Only request code 5 is handled, the code every project-screen launch here uses. Result 1 is
     * passed back to this activity's caller, finishes it and stops a running ComService; the
     * alarm-PIN and server-logout results each show a dialog; any other result leaves the login
     * screen showing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 5:
                if (resultCode == 1) {
                    setResult(resultCode);
                    finish();
                    if (ComService.getInstance()!=null) {
                        ComService.getInstance().stopSelf();
                    }
                } else if (resultCode == GuiActivity.RESULT_WRONG_ALARM_PIN) {
                    // inform user:
                    final AlertDialog alert = DialogBoxFactory.okDialog(this,
                            getString(android.R.string.dialog_alert_title),
                            getString(R.string.pin_attempts_exceeded));
                    alert.show();
                } else if (resultCode == GuiActivity.RESULT_SERVER_LOGOUT) {
                    String reason = null;
                    if (data != null) {
                        reason = data.getStringExtra(GuiActivity.EXTRA_SHUTDOWN_REASON);
                    }
                    // A missing extra and an empty reason both fall back to the generic logged-out
                    // message.
                    if (TextUtils.isEmpty(reason)) {
                        reason = getString(R.string.logged_out_retry);
                    }
                    final AlertDialog alert = DialogBoxFactory.okDialog(this,
                            getString(android.R.string.dialog_alert_title),
                            reason);
                    alert.show();
                }
        }
    }

    @Override
    public void onBackPressed() {
        // In SmartlyPanel flavors the back key is ignored, so the screen cannot be dismissed that
        // way.
        if (!BuildConfig.FLAVOR.startsWith("SmartlyPanel")) {
            super.onBackPressed();
        }
    }

    /**
     * The value is copied into a final local so the Runnable can capture it, and the text is set
     * later on the UI thread; the matching getters read the field directly on the calling thread.
     */
    public void setLocationText(String value) {
        final String finalValue = value;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                locationEdit.setText(finalValue);
            }
        });
    }

    public String getLocationText() {
        return locationEdit.getText().toString();
    }

    public void setUserNameText(String value) {
        final String finalValue = value;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                usernameEdit.setText(finalValue);
            }
        });
    }

    public String getUserNameText() {
        return usernameEdit.getText().toString();
    }

    public void setPasswordText(String value) {
        final String finalValue = value;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                passwordEdit.setText(finalValue);
            }
        });
    }

    public String getPasswordText() {
        return passwordEdit.getText().toString();
    }

    public void setDeviceNameText(String value) {
        final String finalValue = value;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                deviceNameEdit.setText(finalValue);
            }
        });
    }

    public String getDeviceNameText() {
        return deviceNameEdit.getText().toString();
    }

    public void setServerText(String value) {
        final String finalValue = value;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                serverEdit.setText(finalValue);
            }
        });
    }

    public String getServerText() {
        return serverEdit.getText().toString();
    }

    /**
     * Refills the form from the global user and syncs the cached fields with what is shown.
     */
    private void populateFields() {
        // get info from existing user:
        String loginUsername = Global.getUser().loginUsername;
        // The pattern needs at least one character on each side of a slash, and both substrings
        // use the first slash: "hq/ann" gives "hq" and "ann", "a/b/c" gives "a" and "b/c", and
        // "/ann" fails the match and becomes a user name with an empty location.
        if (loginUsername != null && loginUsername.matches(".+/.+")) {
            location = loginUsername.substring(0, loginUsername.indexOf('/'));
            username = loginUsername.substring(loginUsername.indexOf('/') + 1);
        } else { // if no location, the whole string is username:
            location = "";
            username = Global.getUser().loginUsername;
        }
        locationEdit.setText(location);
        usernameEdit.setText(username);
        // The real password is never shown again; with both token and secret stored the field gets
        // a fixed placeholder so it is not empty.
        password = "";
        if (!TextUtils.isEmpty(Global.getUser().token) && !TextUtils.isEmpty(Global.getUser().secret)) {
            passwordEdit.setText("xxx");
        } else {
            passwordEdit.setText("");
        }
        if (!TextUtils.isEmpty(Global.getUser().getServerAddress())) {
            serverEdit.setText(Global.getUser().getServerAddress());
        } else {
            // A user with no stored server address sees the default server.
            serverEdit.setText(Global.DEFAULT_SERVER);
        }
        // Taken back from the field so server always equals the displayed address.
        server = serverEdit.getText().toString();
        //Try to set auto set device name
        String devName = Utils.getDeviceName(true);
        // An empty stored device name leaves the field as it was.
        if (!TextUtils.isEmpty(devName)) {
            deviceNameEdit.setText(devName);
        }

        // The label follows the same token test the login button uses to choose between logging
        // out and logging in.
        if (!TextUtils.isEmpty(Global.getUser().token)) {
            loginButton.setText(getString(R.string.logout));
        } else {
            loginButton.setText(getString(R.string.login));
        }
    }

    /**
     * Same sequence as the login button, but run on the UI thread. It has no logout toggle, checks
     * location last instead of first, and skips the SIP pair check.
     */
    public void remoteLogin() {
        final TorsadexLoginActivity activity = this;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (usernameEdit.hasFocus()) {
                    usernameEdit.clearFocus();
                }
                if (passwordEdit.hasFocus()) {
                    passwordEdit.clearFocus();
                }
                if (serverEdit.hasFocus()) {
                    serverEdit.clearFocus();
                }
                if (locationEdit.hasFocus()) {
                    locationEdit.clearFocus();
                }

                location = locationEdit.getText().toString().trim();
                username = usernameEdit.getText().toString().trim();
                password = passwordEdit.getText().toString().trim();
                server = serverEdit.getText().toString().trim();

                if (TextUtils.isEmpty(username)) {
                    makeLongToast(getString(R.string.error_missing_username));
                    usernameEdit.requestFocus();
                    return;
                }
                if (TextUtils.isEmpty(password)) {
                    makeLongToast(getString(R.string.error_missing_password));
                    passwordEdit.requestFocus();
                    return;
                }
                if (TextUtils.isEmpty(server)) {
                    makeLongToast(getString(R.string.error_missing_server));
                    serverEdit.requestFocus();
                    return;
                }
                if (TextUtils.isEmpty(location)) {
                    makeLongToast("You must enter a location");
                    locationEdit.requestFocus();
                    return;
                }

                // all OK, login:
                Global.getUser().loginUsername = location + "/" + username;
                Global.getUser().setServerAddress(server);
                Global.getUser().writeToFile();

                // disable UI:
                progressDialog = ProgressDialog.show(activity, getString(R.string.logging_in), getString(R.string.verifying_credentials), true);

                //Set device name if auto setting device name
                if (deviceNameEdit != null) {
                    String tempDeviceName = deviceNameEdit.getText().toString().trim();
                    if (!TextUtils.isEmpty(tempDeviceName)) {
                        Utils.setDeviceName(tempDeviceName);
                    }
                }
                DeviceProperties.restoreLastConfirmedTLSClock();
                // request token:
                Global.getWebServiceCom().sendCreateDeviceToken(Global.getUser().loginUsername, password, new DeviceTokenResultListener());
            }
        });
    }


    /**
     * Stops both sockets, stores the given server, token and secret on the global user, and reuses
     * autoLogin. Non-empty values go straight to the project screen; if any is empty the form is
     * refilled instead. Nothing here is posted to the UI thread, so the caller's thread runs
     * autoLogin.
     */
    public void injectToken(String server, String tokenValue, String secretValue) {

        stopDiscovery();
        stopLoginSocket();

        // store credentials:
        User user = Global.getUser();
        user.secret = secretValue;
        user.token = tokenValue;
        user.setServerAddress(server);
        autoLogin();


    }

}
