/*
 * Serves a settings screen for the device: screen brightness and its auto mode, one volume slider
 * applied to seven audio streams, a microphone gain saved to shared preferences, and a Wi-Fi list
 * where networks can be joined or forgotten. onCreate finds the views and sets the click handlers,
 * and onResume loads current values into the sliders, registers WifiReceiver and builds
 * networkAdapter over listItems. Each Wi-Fi broadcast refreshes scanResults or wifiStatus and then
 * rebuilds listItems through updateNetworkList. A tap on a list row goes through
 * setConnectionFromScanResult, which may first ask for a password, and then to setActiveConfig.
 * The Wi-Fi parts of onClick and WifiReceiver need onResume to have created networkAdapter first.
 */
package no.torsadex.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import no.torsadex.Debugger;
import no.torsadex.Global;
import no.torsadex.Utils;
import no.torsadex.com.rest.request.TelemetryPageView;
import no.torsadex.handlers.FirmwareUpdateHandler;
import no.torsadex.smartly.R;
import no.torsadex.widget.StyledDialog;

public class SettingsActivity extends BaseActivity {
	
    /**
     * Boolean intent extra; when true, onCreate shows the no-network dialog and skips the firmware
     * update check.
     */
    public final static String EXTRA_NO_NETWORK = "noNetwork";
	
    /**
     * All of these streams are set together from the single audio slider, each scaled to its own
     * maximum volume.
     */
    private final static int [] volumeStreams = new int [] {
        AudioManager.STREAM_VOICE_CALL, 
        AudioManager.STREAM_RING,
        AudioManager.STREAM_DTMF,
        AudioManager.STREAM_ALARM,
        AudioManager.STREAM_SYSTEM,
        AudioManager.STREAM_MUSIC,
        AudioManager.STREAM_NOTIFICATION,
    };

    private SharedPreferences prefs;
    private AudioManager audioManager;
    private TextView titleView;
    private TextView wifiTitle;
	private SeekBar brightnessSlider;
	private SeekBar audioSlider;
	private SeekBar micSlider;
	private CheckBox autoBrightnessBox;
	private CheckBox wifiToggle;
	private WifiManager wifiManager;
	private WifiReceiver wifiReceiver;
	private ListView networkList;
	private ArrayAdapter<Object> networkAdapter;
	private Handler handler;
	private Toast countdownToast;
	private StyledDialog noNetworkDialog;
	private StyledDialog connectingDialog;
    /**
     * Latest scan from WifiManager, replaced in onResume and on each scan broadcast;
     * updateNetworkList reads it.
     */
    private List<ScanResult> scanResults = new ArrayList<ScanResult>();
    /**
     * Mixed list of WifiConfiguration and ScanResult objects. networkAdapter is built over this
     * same list, so clearing or filling it here changes what the adapter shows.
     */
    private List<Object> listItems = new ArrayList<Object>();
	/**
	 * Connection state text shown for the current saved network and as the connecting dialog's
	 * title; set by updateWifiStatus.
	 */
	private String wifiStatus;
    /**
     * Taps left on the title before the hidden settings open; set to 10 on each onResume.
     */
    private int unlockCountdown;
    /**
     * Counts taps on the volume title; its lowest bit chooses the value written to the door LED
     * file.
     */
    private int doorOpenToggle;
    private boolean wifiEnabled;
    /**
     * Index into volumeStreams of the stream with the largest maximum volume; onResume sets it and
     * the audio slider is scaled to that stream.
     */
    private int maxVolumeStreamIndex = 0;
	
    SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (seekBar == audioSlider) {
                for (int i = 0; i < volumeStreams.length; i++) {
                    // Maps slider progress linearly onto 1..streamMax, so no stream is ever set to
                    // 0. Example: slider max 14, progress 7, stream max 7 gives 1 + round(7 * 6 /
                    // 14) = 4.
                    int newVolume = 1 + Math.round((1.0f * audioSlider.getProgress() * (audioManager.getStreamMaxVolume(volumeStreams[i])-1)) / audioSlider.getMax());
                    // Only the reference stream gets FLAG_PLAY_SOUND, so one feedback tone plays
                    // instead of seven.
                    audioManager.setStreamVolume(volumeStreams[i], newVolume, i == maxVolumeStreamIndex ? AudioManager.FLAG_PLAY_SOUND : 0);
                }
            } else if (seekBar == micSlider) {
                // Progress 0..100 becomes a gain of -5.0..5.0 in steps of 0.1; for example
                // progress 73 gives 2.3.
                float micGain = micSlider.getProgress() * 0.1f - 5.0f;
                Utils.clamp(micGain, -5.0f, 5.0f);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putFloat("micGain", micGain);
                editor.apply();
            }
        }
        public void onStartTrackingTouch(SeekBar seekBar) {}
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Changes are applied while dragging, but only in manual mode; in auto mode the slider
            // is also disabled.
            if (seekBar == brightnessSlider && !autoBrightnessBox.isChecked()) {
                // The slider range 0..245 set in onResume becomes brightness 10..255, so the
                // screen can never go fully dark.
                int brightness = 10 + brightnessSlider.getProgress(); // Calculate brightness from slider.
                // Set brightness in kernel and graphics driver.
                Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, brightness);
    		    WindowManager.LayoutParams lp = getWindow().getAttributes();
    		    // The window brightness is a fraction of 255; for example progress 118 gives 128,
    		    // and 128 / 255 is about 0.50.
    		    lp.screenBrightness = (1.0f * brightness) / 255.0f;
    		    getWindow().setAttributes(lp);
            }
        }
    };
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_settings);
		
        // Turns the screen on when the activity is shown and keeps it on while it stays in front.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		overrideFonts(findViewById(android.R.id.content));
		
		titleView = (TextView)findViewById(R.id.txt_title);
		titleView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // Each tap on the title counts down from 10; toasts show the last five steps, 5 to
                // 1. At 0 the hidden screen opens, and further taps go negative and do nothing
                // until onResume resets the count.
                unlockCountdown--;
                if (unlockCountdown <= 5 && unlockCountdown > 0) {
                    if (countdownToast != null) countdownToast.cancel();
                    countdownToast = Toast.makeText(SettingsActivity.this, ""+unlockCountdown, Toast.LENGTH_SHORT);
                    countdownToast.show();
                }
                if (unlockCountdown == 0) {
                    if (Build.MODEL.equals("SHD_MX6SL") || Build.MODEL.equals("SHD_MX6DL")) {
                        // On the panel hardware, open the softkey activity.
                        startActivity(new Intent(SettingsActivity.this, SoftkeyActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS));
                    } else {
                        // Not on the panel. Open the Android settings.
                        startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }
                }
			}
		});

        networkList = (ListView) findViewById(R.id.wifi_networks);
        View header = getLayoutInflater().inflate(R.layout.layout_settings_top, null);
        overrideFonts(header);
        // Because of this header, list positions are one higher than adapter positions;
        // getItemAtPosition accounts for it, and position 0 returns the header's null data.
        networkList.addHeaderView(header);

        wifiTitle = (TextView)findViewById(R.id.wifi_title);

		wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		wifiReceiver = new WifiReceiver();

		audioSlider = (SeekBar) findViewById(R.id.audio_slider);
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		micSlider = (SeekBar) findViewById(R.id.mic_slider);
		prefs = getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE);

		autoBrightnessBox = (CheckBox)findViewById(R.id.auto_brightness);
		brightnessSlider = (SeekBar) findViewById(R.id.brightness_slider);
		wifiToggle = (CheckBox)findViewById(R.id.wifi_toggle);

        if (noNetworkDialog != null) {
            noNetworkDialog.dismiss();
            noNetworkDialog = null;
        }
		Intent intent = getIntent();
		if (intent != null && intent.getBooleanExtra(EXTRA_NO_NETWORK, false)) {
            noNetworkDialog = new StyledDialog(this, getLayoutInflater(), this.getString(R.string.wifi_no_network_title), this.getString(R.string.wifi_no_network_body));
            noNetworkDialog.setButton(StyledDialog.BUTTON_POSITIVE, null, null);
            noNetworkDialog.show();
		}
		
		// Only check for firmware updates when the no-network dialog is not shown.
		if (noNetworkDialog == null) FirmwareUpdateHandler.getInstance().checkForUpdate(this, getLayoutInflater(), true, true);
		
		View volumeTitle = findViewById(R.id.volume_title);
		if (volumeTitle != null) {
	        volumeTitle.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
                    // The sysfs write runs on its own thread so file I/O stays off the UI thread.
                    new Thread() {
                        public void run() {
                            try {
                                FileWriter myFile = new FileWriter("/sys/class/leds/door_open/brightness");
                                // Uses the count from before the increment, so the first tap
                                // writes 0, the next writes 1, and so on, alternating.
                                myFile.write(""+(doorOpenToggle++ & 1)); // Pass bit 0 of counter.
                                myFile.flush();
                                myFile.close();
                            } catch (Throwable e) {
                                Debugger.e("default", "Error sending door open signal: " + e);
                            }
                        };
                    }.start();
	            }
	        });
		}
	}
	
    @Override
    protected void onStop() {
        super.onStop();
        // onResume calls getInstance again, so after a stop the handler is obtained anew when the
        // screen comes back.
        FirmwareUpdateHandler.freeInstance();
    }

    @Override
	public void onResume() {
		super.onResume();

		FirmwareUpdateHandler.getInstance().onResume(this, getLayoutInflater());

		if (audioSlider != null) {
		    // Find the stream with the highest maximum volume.
		    int maxMaxVolume = 0; // Maximum of maximum volumes from all streams.
		    // A strict less-than keeps the earliest stream when several share the largest maximum.
		    for (int i = 0; i < volumeStreams.length; i++) {
		        if (maxMaxVolume < audioManager.getStreamMaxVolume(volumeStreams[i])) {
		            maxMaxVolume = audioManager.getStreamMaxVolume(volumeStreams[i]);
		            maxVolumeStreamIndex = i;
		        }
		    }
		    int maxVolume = audioManager.getStreamMaxVolume(volumeStreams[maxVolumeStreamIndex]);
		    int volume    = audioManager.getStreamVolume   (volumeStreams[maxVolumeStreamIndex]);
		    // The listener is detached while the range and position are set, so these calls can't
		    // trigger seekBarListener and write values back. The mic and brightness sliders below
		    // do the same.
		    audioSlider.setOnSeekBarChangeListener(null);
		    audioSlider.setMax(maxVolume-1); // Seekbar is 0 based.
		    // Example: a stream with maximum 15 at volume 8 gives a slider with max 14 at position
		    // 7.
		    audioSlider.setProgress(volume-1); // Seekbar is 0 based.
		    audioSlider.setOnSeekBarChangeListener(seekBarListener);
		}
		if (micSlider != null) {
		    float micGain = prefs.getFloat("micGain", 0.0f);
            micSlider.setOnSeekBarChangeListener(null);
            micSlider.setMax(100);
            // Reverses the mapping in onStopTrackingTouch; the default gain 0.0 puts the slider at
            // 50, its middle.
            micSlider.setProgress((int)((micGain + 5.0f) * 10.0f));
            micSlider.setOnSeekBarChangeListener(seekBarListener);
		}
		if (brightnessSlider != null) {
		    try {
		        int brightness     = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
		        int adjustmentMode = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
                // Any mode other than automatic or manual leaves the checkbox and enabled state as
                // they were.
                if (adjustmentMode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                    brightnessSlider.setEnabled(false);
                    autoBrightnessBox.setChecked(true);
                } else if (adjustmentMode == Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {
                    brightnessSlider.setEnabled(true);
                    autoBrightnessBox.setChecked(false);            
                }
		        brightnessSlider.setOnSeekBarChangeListener(null);
		        // The max has to be set before the progress, or values above the old max would be
		        // cut down.
		        brightnessSlider.setMax(245);
		        // Slider position is brightness minus 10.
		        brightnessSlider.setProgress(brightness - 10);
                brightnessSlider.setOnSeekBarChangeListener(seekBarListener);
		    } catch (Settings.SettingNotFoundException e) {
		        Debugger.e("settings", "Brightness setting not found");
		        // Without a readable brightness setting the slider stays disabled, so it can't
		        // write values.
		        brightnessSlider.setEnabled(false);            
		    }
		}
		
		// Hidden until updateNetworkList finds at least one network.
		wifiTitle.setVisibility(View.GONE);
		
		// Setup wifi configuration.
		if (wifiManager != null) { // Not on devices without wifi.
	        wifiEnabled = wifiManager.isWifiEnabled();
	        wifiToggle.setChecked(wifiEnabled);
            // The receiver is registered here and unregistered in onPause, so list updates only
            // arrive while the screen is in front.
            IntentFilter wifiFilter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            wifiFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
            registerReceiver(wifiReceiver, wifiFilter);
            // The cached scan fills the list at once, before startScan delivers fresh results
            // through the receiver.
            scanResults = wifiManager.getScanResults();
            updateNetworkList();
            wifiManager.startScan();
            // A single startScan may not give results. Using a handler to redo the scan after a delay.
            if (handler == null) handler = new Handler();
            // Five seconds later, if still no scan results have arrived, the connection is
            // re-associated and a new scan started.
            handler.postDelayed(new Runnable() {
                public void run() {
                    // If the scan didn't work, do reassociate and make a new scan.
                    if (scanResults == null || scanResults.size() == 0) {
                        wifiManager.reassociate();
                        wifiManager.startScan();
                    }
                };
            } , 5000);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                // Only update the status when an SSID is reported.
                if (wifiInfo.getSSID() != null) updateWifiStatus(wifiInfo.getSupplicantState());
            }
		    // Backed by listItems itself. Adapter remove and updateNetworkList both change that
		    // same list.
		    networkAdapter = new ArrayAdapter<Object>(this, R.layout.wifi_info_line, listItems) {
                public View getView(int position, View convertView, ViewGroup parent) {
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    // Connection info is read again for each row, so the current-network mark
                    // follows the live connection. formatSsid quotes the name to match the quoted
                    // form in WifiConfiguration.SSID.
                    String currentNetwork = formatSsid(wifiInfo.getSSID(), false);

                    // Recycled rows are reused; fonts are applied only to newly inflated rows.
                    if (convertView == null) {
                        convertView = getLayoutInflater().inflate(R.layout.wifi_info_line, parent, false);
                        overrideFonts(convertView);
                    }
                    if (convertView != null && convertView instanceof LinearLayout) {
                        LinearLayout wifiBox = (LinearLayout)convertView;
                        TextView networkName    = (TextView)wifiBox.findViewById(R.id.network_name);
                        TextView networkStatus  = (TextView)wifiBox.findViewById(R.id.network_status);
                        CheckBox networkEnabled = (CheckBox)wifiBox.findViewById(R.id.network_enabled);
                        String status = null;
                        String network = null;
                        // Reset first, because a recycled row may still carry the check from
                        // another network.
                        networkEnabled.setChecked(false);
                        // 0 = none, 1 = WEP, 2 = WPA/WPA2, 3 = unsupported.
                        int security = 0;
                        
                        Object item = getItem(position);
                        if (item instanceof WifiConfiguration) {
                            WifiConfiguration config = (WifiConfiguration)item;
                            security = getConfigSecurity(config);
                            status   = getString(R.string.wifi_status_saved);
                            // A saved network counts as current if its quoted SSID matches the
                            // live connection or the system marks it CURRENT; its status text then
                            // shows the live wifiStatus.
                            if (currentNetwork.equals(config.SSID) || config.status == WifiConfiguration.Status.CURRENT) {
                                status = wifiStatus;
                                networkEnabled.setChecked(true);
                            }
                            // Quotes are stripped only for display.
                            network = config.SSID.replace("\"", "");
                        } else if (item instanceof ScanResult) {
                            ScanResult scanResult = (ScanResult)item;
                            security = getScanSecurity(scanResult);
                            status  = getString(R.string.wifi_status_unknown);
                            network = scanResult.SSID.replace("\"", "");
                        }
                        
                        // The security code from getConfigSecurity or getScanSecurity adds a text
                        // suffix; code 3, or anything not listed, shows as unsupported.
                        switch (security) {
                        case 0:
                            status += ", " + getString(R.string.wifi_security_none);
                            break;
                        case 2:
                            status += ", " + getString(R.string.wifi_security) + " WPA/WPA2";
                            break;
                        case 1:
                            status += ", " + getString(R.string.wifi_security) + " WEP";
                            break;
                        default:
                            status += ", " + getString(R.string.wifi_security) + " " + getString(R.string.wifi_security_unsupported);
                            break;
                        }
                        networkName.setText(network);
                        networkStatus.setText(status);
                    }
                    return convertView;
                }
            };
            networkList.setAdapter(networkAdapter);
            networkList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long clickId) {
                    // Positions include the header, so the header row gives null here and neither
                    // branch runs.
                    Object item = parent.getItemAtPosition(position);
                    if (item instanceof ScanResult) {
                        // A network that was only scanned has no saved configuration yet, so one
                        // is built first, with a password prompt if the network is secured.
                        setConnectionFromScanResult((ScanResult)item);
                    } else if (item instanceof WifiConfiguration) {
                        setActiveConfig((WifiConfiguration) item);
                    }
                }
            });
            networkList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long clickId) {
                    Object item = parent.getItemAtPosition(position);
                    // Only saved networks can be forgotten; returning false for other rows lets a
                    // normal click handle them.
                    if (item instanceof WifiConfiguration) {
                        final WifiConfiguration config = (WifiConfiguration)item;
                        final StyledDialog dialog = new StyledDialog(SettingsActivity.this, getLayoutInflater(), null, String.format(getString(R.string.wifi_forget_network), config.SSID.replace("\"", "")));
                        dialog.setButton(StyledDialog.BUTTON_POSITIVE, null, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Removing from the adapter also removes from listItems, so the
                                // row disappears before the system config is deleted and the new
                                // scan rebuilds the list.
                                networkAdapter.remove(config);
                                networkAdapter.notifyDataSetChanged();
                                networkList.invalidateViews();
                                wifiManager.removeNetwork(config.networkId);
                                wifiManager.saveConfiguration();
                                wifiManager.startScan();
                                dialog.dismiss();
                            }
                        });
                        dialog.setButton(StyledDialog.BUTTON_NEGATIVE, null, null);
                        dialog.show();
                        // Returning true consumes the long press so no item click follows.
                        return true;
                    }
                    return false;
                }
            });
		} else {
		    wifiToggle.setVisibility(View.GONE);
		}
		
        unlockCountdown = 10;

        // Register page view.
        Global.getWebServiceCom().postTelemetryPageView(new TelemetryPageView("Settings", "/ProjectSelection/Settings"));        
	}

	@Override
    protected void onPause() {
        super.onPause();
        // Unregistering throws if the receiver was never registered, which happens when
        // wifiManager is null; that exception is ignored.
        try      { unregisterReceiver(wifiReceiver); }
        catch (Exception e) {}               
    }

	// Set configuration from scan results after getting user password.
	void setConnectionFromScanResult(ScanResult scanResult) {
        // Security is read from the scan's capability string; code 0 means open and skips the
        // password prompt.
        final int security = getScanSecurity(scanResult);
        final WifiConfiguration config = new WifiConfiguration();
        // Quoted as WifiConfiguration expects; a scan gives the plain name, even one of hex digits.
        config.SSID = "\"" + scanResult.SSID + "\"";
        config.status = WifiConfiguration.Status.ENABLED;
        if (security != 0) {
            LayoutInflater inflater = getLayoutInflater();
            View pwView = inflater.inflate(R.layout.wifi_password_prompt, null);
            overrideFonts(pwView);
            // The dialog is shown first and its content then replaced with the custom password
            // view.
            final AlertDialog passwordDialog = new AlertDialog.Builder(SettingsActivity.this, R.style.SmartlyDialog).show();
            passwordDialog.setContentView(pwView);
            passwordDialog.setCanceledOnTouchOutside(false);
            passwordDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM); // To get input from keyboard.
            passwordDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
            final EditText passwordField = (EditText)pwView.findViewById(R.id.passwordField);
            InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            imm.showSoftInput(passwordField, InputMethodManager.SHOW_IMPLICIT);
            CheckBox showPwBox = (CheckBox)pwView.findViewById(R.id.showPassword);
            showPwBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // With no transformation the password shows as plain text; otherwise it is
                    // masked.
                    passwordField.setTransformationMethod(isChecked ? null : PasswordTransformationMethod.getInstance());
                }
            });
            Button okButton = (Button)pwView.findViewById(R.id.btn_ok);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The password field's text is applied only through the OK button; Cancel and
                    // dismissal leave the configuration unused.
                    if (passwordField.getText() != null) {
                        String password = passwordField.getText().toString();
                        // Both WEP group ciphers are allowed whatever the security type is.
                        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                        switch (security) {
                        case 0:
                            break;
                        case 1:
                            // WEP requires hex key.
                            config.wepKeys[0] = formatSsid(password, true);
                            config.wepTxKeyIndex = 0;
                            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                            break;
                        case 2:
                            // Quoted unless it is a raw key of 64 hex digits.
                            config.preSharedKey = !password.isEmpty() && password.length() != 64 && isHexString(password) ? "\"" + password + "\"" : formatSsid(password, false);
                            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                            config.allowedProtocols.set(WifiConfiguration.Protocol.RSN); // WPA2
                            config.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                            config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                            config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                            break;
                        // Code 3 adds nothing beyond the group ciphers set above.
                        case 3:
                            // Used with radius server.
                            break;
                        }
                        setActiveConfig(config);
                    }
                    passwordDialog.dismiss();
                }
            });
            Button cancelButton = (Button)pwView.findViewById(R.id.btn_cancel);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    passwordDialog.dismiss(); // Cancelled.
                }
            });
        } else {
            // Open networks get key management NONE and connect without a prompt.
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            setActiveConfig(config);
        }
	}
	
	void setActiveConfig(WifiConfiguration config) {
        // Saved networks are matched by their quoted SSID, so a network saved earlier is updated
        // under its existing networkId instead of being added twice.
        List<WifiConfiguration> configurations = wifiManager.getConfiguredNetworks();
        int networkId = -1;
        // If the configuration already is stored, update it. Otherwise create it.
        // Check existence by SSID.
        for (int i = 0; configurations != null && i < configurations.size(); i++) {
            WifiConfiguration configuration = configurations.get(i);
            if (configuration.SSID != null && configuration.SSID.equals(config.SSID)) {
                config.networkId = configuration.networkId;
                networkId = wifiManager.updateNetwork(config);
                break;
            }
        }
        // Also reached when updateNetwork returns a negative id; the config is then added as a new
        // network.
        if (networkId < 0) {
            networkId = wifiManager.addNetwork(config);
        }
        boolean connectFailed = true;
        if (networkId >= 0) {
            // Disconnecting first keeps the old connection from persisting while the chosen
            // network is enabled.
            wifiManager.disconnect();
            // A true second argument to enableNetwork disables the other saved networks, so the
            // system tries only this one.
            if (wifiManager.enableNetwork(networkId, true)) {
                connectingDialog = new StyledDialog(this, getLayoutInflater(), null, getString(R.string.wifi_connecting));
                connectingDialog.setButton(StyledDialog.BUTTON_NEGATIVE, null, null);
                // Cancelling the connecting dialog drops the attempt by disconnecting. The dialog
                // closes on COMPLETED in updateWifiStatus or on a supplicant error in
                // WifiReceiver.
                connectingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        wifiManager.disconnect();
                    }
                });
                connectingDialog.show();
                wifiManager.saveConfiguration();
                wifiManager.reconnect();
                connectFailed = false;
            }
        }
        // Reached when the add or update fails, or enableNetwork returns false; the list is
        // redrawn and a failure dialog shown.
        if (connectFailed) {
    		networkAdapter.notifyDataSetChanged();
    		networkList.invalidateViews();
            final StyledDialog dialog = new StyledDialog(this, getLayoutInflater(), null, getString(R.string.wifi_connection_failed));
            dialog.setButton(StyledDialog.BUTTON_POSITIVE, null, null);
            dialog.show();
        }
	}
	
    final void updateNetworkList() {
        // Cleared before the Wi-Fi check, so with Wi-Fi off the list ends up empty.
        listItems.clear();
        if (!wifiEnabled) return;
        
        List<WifiConfiguration> configurations = wifiManager.getConfiguredNetworks();
        List<WifiConfiguration> visibleSavedNetworks = new ArrayList<WifiConfiguration>();
        // Hash map with name of visible networks and the network scan record with name.
        Map<String, ScanResult> scanResultMap = new HashMap<String, ScanResult>();
        // Keys strip quotes so scan names and saved SSIDs compare alike.
        for (ScanResult scanResult : scanResults) {
            String networkName = scanResult.SSID.replace("\"", "");
            // Create map and only use the best of networks with the same name, if several scan results use the same name.
            if (scanResultMap.get(networkName) == null || scanResultMap.get(networkName).level < scanResult.level) {
                scanResultMap.put(networkName, scanResult);
            }
        }
        String currentNetwork = formatSsid(wifiManager.getConnectionInfo().getSSID(), false);
        
        // Set up list with the current network first, visible stored networks next, then other scan results and non-visible stored networks last.
        WifiConfiguration currentWifiConfiguration = null;
        for (ListIterator<WifiConfiguration> it = configurations != null ? configurations.listIterator() : null; it != null && it.hasNext(); ) {
            WifiConfiguration configuration = it.next();
            String networkName = configuration.SSID.replace("\"", "");
            
            // A configuration counts as current if the system marks it CURRENT or its quoted SSID
            // matches the live connection. Other saved networks that are in range go to
            // visibleSavedNetworks, and their scan entries are dropped so they are not listed
            // twice.
            if (configuration.status != WifiConfiguration.Status.CURRENT && (currentNetwork == null || !currentNetwork.equals(configuration.SSID))) {
                if (scanResultMap.get(networkName) != null) {
                    visibleSavedNetworks.add(configuration);
                    scanResultMap.remove(networkName);
                }
            } else {
                currentWifiConfiguration = configuration;
                // Removed through the iterator so the later removeAll and addAll don't add the
                // current network a second time.
                it.remove();
                scanResultMap.remove(networkName); // Should be only one saved network with the same SSID.
            }
        }
        
        if (currentWifiConfiguration != null) {
            listItems.add(0, currentWifiConfiguration); // Show active config at top of the list.
        }
        listItems.addAll(visibleSavedNetworks);
        // HashMap gives no fixed order, so scanned networks that are not saved can appear in any
        // order.
        listItems.addAll(scanResultMap.values());
        if (configurations != null) {
            // Add the rest of configured networks after the networks with scan results.
            configurations.removeAll(visibleSavedNetworks); // Remaining configuration objects are neither the current nor visible.
            listItems.addAll(configurations);
        }
        // Only ever shown here; onResume and turning Wi-Fi off hide the title again.
        if (listItems.size() > 0) wifiTitle.setVisibility(View.VISIBLE);
    }

    // Returns 0 = none, 1 = WEP, 2 = WPA/WPA2, 3 = unsupported.
    static int getConfigSecurity(WifiConfiguration config) {
        // Checked in order: PSK key management means WPA/WPA2, EAP or 802.1X means unsupported, a
        // set first WEP key means WEP, and anything else means open.
        if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK))          return 2;
        else if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP)
              || config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X))   return 3;
        else if (config.wepKeys[0] != null)                                              return 1;
        else                                                                             return 0;
    }
    
    // Returns 0 = none, 1 = WEP, 2 = WPA/WPA2, 3 = unsupported.
    static int getScanSecurity(ScanResult result) {
        int security;
        // Substring tests on the capability string, with WEP checked first: "[WPA2-PSK-CCMP][ESS]"
        // gives 2, "[WEP]" gives 1, and "[ESS]" gives 0.
        if (result.capabilities.contains("WEP"))      security = 1;
        else if (result.capabilities.contains("PSK")) security = 2;
        else if (result.capabilities.contains("EAP")) security = 3;
        else                                          security = 0;
        return security;
    }

	public void updateWifiStatus(SupplicantState state) {
        // Maps supplicant states to display text; states not listed leave wifiStatus unchanged.
        switch(state) {
        case ASSOCIATING:
        case ASSOCIATED:
            wifiStatus = getString(R.string.wifi_connecting);
            break;
        case FOUR_WAY_HANDSHAKE:
        case GROUP_HANDSHAKE:
        case AUTHENTICATING:
            wifiStatus = getString(R.string.wifi_authenticating);
            break;
        case SCANNING:
            wifiStatus = getString(R.string.wifi_scanning);
            break;
        case COMPLETED:
            wifiStatus = getString(R.string.wifi_connected);
            // A completed connection closes the connecting dialog, and the title update below is
            // then skipped.
            if (connectingDialog != null) {
                connectingDialog.dismiss();
                connectingDialog = null;
            }
            break;
        case DISCONNECTED:
            wifiStatus = getString(R.string.wifi_disconnected);
            break;
        default:
            break;
        }
        if (connectingDialog != null) {
            connectingDialog.setTitle(wifiStatus);
        }
	}

    private static boolean isHexString(String s) {
        if (s == null) return false;
        // Each character must be a base-16 digit, in either case: "1a2B" passes and "12g" fails.
        // An empty string passes, because the loop never runs.
        for (int i = s.length() - 1; i >= 0; i--) {
            if (Character.digit(s.charAt(i), 16) < 0) return false;
        }
        return true;
    }

    // Quote a string unless it is a hex string or already quoted.
    private static String formatSsid(String text, boolean isWep) {
        // Non-WEP text of any hex length, including empty, is returned as is. WEP text counts as
        // hex only at 10, 26 or 58 characters. Otherwise null or empty gives "", already quoted
        // text is kept, and anything else is wrapped: "Home" becomes "\"Home\"".
        boolean isHex = false;
        if (isWep) {
            if (text != null && (text.length() == 10 || text.length() == 26 || text.length() == 58)) {
                isHex = isHexString(text);
            }
        } else {
            if (isHexString(text)) {
              return text; // If it is a hex string, don't touch it, just return it.
            }
        }
        if (isHex) return text;
        else if (text == null || text.length() == 0) return "";
        int i = text.length() - 1;
        if (i >= 0 && (text.charAt(0) == '"' && text.charAt(i) == '"')) return text;
        else return ("\"" + text + "\"");
    }
    
    public void onClick(View v) {
        // Handles clicks by view id: brightness mode, Wi-Fi on or off, back, browser and panel
        // update.
        if (v.getId() == R.id.auto_brightness) {
            // Follow the CheckBox state.
            int adjustmentMode = autoBrightnessBox.isChecked() ? Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC : Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL;
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, adjustmentMode);
            // The manual slider can only be used while auto brightness is off.
            brightnessSlider.setEnabled(adjustmentMode == Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        } else if (v.getId() == R.id.wifi_toggle) {
            wifiEnabled = wifiToggle.isChecked();
            wifiManager.setWifiEnabled(wifiEnabled);
            if (wifiEnabled) {
                wifiManager.startScan(); // Update networks.
            } else {
                wifiTitle.setVisibility(View.GONE);
            }
            // With Wi-Fi just turned off this empties the list; with it turned on the list is
            // rebuilt from the old scanResults until the new scan's broadcast arrives.
            updateNetworkList(); // The system doesn't update this right away.
    		networkAdapter.notifyDataSetChanged();
    		networkList.invalidateViews();
        } else if (v.getId() == R.id.btn_back) {
            this.onBackPressed();
        } else if (v.getId() == R.id.open_browser) {
            openBrowser();
        } else if (v.getId() == R.id.update_panel) {
            FirmwareUpdateHandler.getInstance().updatePanel(this, getLayoutInflater());
        }
    }
	
	/**
	 * A BroadcastReceiver for handling WiFi scan result and supplicant state events.
	 */
	class WifiReceiver extends BroadcastReceiver {
	    @Override
		public void onReceive(Context context, Intent intent) {
			// Scan broadcasts replace scanResults, state broadcasts update wifiStatus, and both
			// end in a rebuild of the list below.
			String action = intent.getAction();
			if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) { // Examine the list of detected access points.
				scanResults = wifiManager.getScanResults();
			} else if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action)) { // State changes to update UI for.
				SupplicantState supplicantState = (SupplicantState)intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
                updateWifiStatus(supplicantState);
				// EXTRA_SUPPLICANT_ERROR is -1 when absent. A positive value while a connection is
				// in progress replaces the connecting dialog with a failure dialog.
				int supplicantError = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1);
				if (supplicantError > 0 && connectingDialog != null) {
	                wifiStatus = getString(R.string.wifi_connection_failed);
				    connectingDialog.dismiss();
				    connectingDialog = null;
		            final StyledDialog dialog = new StyledDialog(SettingsActivity.this, getLayoutInflater(), null, wifiStatus);
		            dialog.setButton(StyledDialog.BUTTON_POSITIVE, null, null);
		            dialog.show();
				}
			}
			// Broadcasts that arrive before onResume has built the adapter change only the fields,
			// not the list.
			if (networkAdapter != null) { // networkAdapter is created in onResume.
			    updateNetworkList();
	            networkAdapter.notifyDataSetChanged();
	            networkList.invalidateViews();
			}
		}
	}
}
