/*
 * Lets the user switch the device's Wi-Fi hotspot on and off, set its name and security, and see
 * clients found by a network scan. Below Android O the hotspot is driven through hidden
 * WifiManager methods called by reflection, using the configuration from buildWifiConfiguration.
 * From O on, the switch goes through RestrictionPolicyUtil and the setup row opens the system
 * hotspot settings instead. A broadcast receiver, registered in onResume and removed in onPause,
 * keeps the switch in step with the real access-point state, and onResume also resyncs it
 * directly. Switching on below O may turn Wi-Fi off and record that in a preference, which the off
 * path reads back to turn Wi-Fi on again.
 */
package com.velvivel.mdm.ui;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.textfield.TextInputLayout;
import com.velvivel.hexnodemdm.R;

import androidx.appcompat.app.AlertDialog;

import app.ui.handlers.CancelDialogListener;
import app.ui.handlers.HotspotSaveListener;
import app.ui.handlers.ArpScanTask;
import app.ui.handlers.VelvivelBaseActivity;
import app.ui.handlers.HotspotSecurityListener;
import app.util.KioskUtil;
import app.util.PreferenceStore;
import app.util.RestrictionPolicyUtil;
import app.util.DeviceUtil;
import app.util.PrefKeys;

import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * Activity which lets the user toggle the Wi-Fi hotspot or set it up, and shows
 * the connected clients with an option to refresh the list.
 */
public class HotspotActivity extends VelvivelBaseActivity {

    private static final String TAG = "HotspotActivity";

    public TextView hotspotNameView;
    public TextView setupTextView;

    public LinearLayout hotspotSetupLayout;
    public ListView connectionsList;
    public ImageButton refreshButton;

    public LinearLayout connectionsLayout;
    public LinearLayout refreshLayout;

    public WifiManager wifiManager;

    public SwitchCompat hotspotToggle;

    /**
     * Locally chosen hotspot settings; while ssid is empty, buildWifiConfiguration ignores all
     * three and asks the system instead. securityType is used as a WifiConfiguration.KeyMgmt bit
     * index, so the default 0 is KeyMgmt.NONE, an open network.
     */
    public String ssid = "";
    public String preSharedKey = "";

    public int securityType = 0;
    /**
     * Last configuration built, either for display or for the setup dialog; each of those paths
     * replaces it when it runs.
     */
    public WifiConfiguration apConfiguration = null;

    /**
     * Mirrors access-point state broadcasts onto the switch; any state other than the two handled
     * leaves the switch as it is. setChecked calls the switch's change listener whenever the
     * checked state actually changes, so an outside change also runs the tethering and list logic
     * set up in onCreate.
     */
    public BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // hidden WifiManager.EXTRA_WIFI_AP_STATE
            int wifiSateExtra = intent.getIntExtra("wifi_state", 0);

            switch (wifiSateExtra) {
                // hidden WifiManager.WIFI_AP_STATE_DISABLED
                case 11:
                    hotspotToggle.setChecked(false);
                    break;

                // hidden WifiManager.WIFI_AP_STATE_ENABLED
                case 13:
                    hotspotToggle.setChecked(true);
                    break;
            }
        }
    };

    /**
     * Shows the name and security of the current hotspot configuration (before Android O).
     */
    public void refreshHotspotName() {
        WifiConfiguration wifiConfiguration;
        // From O on this returns at once, and the name view keeps whatever text the layout gives
        // it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return;
        }

        wifiConfiguration = buildWifiConfiguration();
        apConfiguration = wifiConfiguration;

        if (wifiConfiguration != null) {
            String ssidConfig = wifiConfiguration.SSID;
            ssidConfig = (ssidConfig == null) ? "" : ssidConfig;

            // A set NONE bit means an open network; anything else is labelled WPA2 PSK. For SSID
            // Office with NONE unset, the view reads "Office WPA2 PSK Wi-Fi hotspot".
            String security = (!apConfiguration.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE)) ?
                    "WPA2 PSK" :
                    "None";

            hotspotNameView.setText(ssidConfig + " " + security + " Wi-Fi hotspot");
        }
    }

    /**
     * Returns the hotspot configuration: the locally set one if present, otherwise the one
     * reported by the hidden getWifiApConfiguration method, otherwise an open network with
     * the connected SSID.
     *
     * @return the WifiConfiguration object that stores details about the existing hotspot
     */
    public WifiConfiguration buildWifiConfiguration() {

        WifiConfiguration conf = new WifiConfiguration();

        // A non-empty local ssid wins outright and is paired with the stored key-management bit
        // and pre-shared key.
        if (!ssid.equals("") && ssid != null) {
            conf.SSID = ssid;
            conf.allowedKeyManagement.set(securityType);
            conf.preSharedKey = preSharedKey;
            return conf;
        }

        try {
            // Scans WifiManager's declared methods for getWifiApConfiguration and calls the first
            // match with no arguments; its result, which may be null, is returned as is.
            Method[] methods = wifiManager.getClass().getDeclaredMethods();
            for (Method m : methods) {
                if (m.getName().equals("getWifiApConfiguration")) {
                    return (WifiConfiguration) m.invoke(wifiManager);
                }
            }

        } catch (Exception e) {
            // Any reflection failure is logged and falls through to the fallback below.
            Log.e(TAG, "exception ", e);
        }

        // Fallback when no such method exists or calling it throws: an open network named after
        // the currently connected Wi-Fi.
        conf.SSID = wifiManager.getConnectionInfo().getSSID();
        conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

        return conf;
    }

    /**
     * Only acts from O on, showing the setup row only when KioskUtil reports the hotspot as
     * configured; on older releases the row keeps its layout visibility.
     */
    public final void updateSetupVisibility() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!KioskUtil.isHotspotConfigured(this)) {
                hotspotSetupLayout.setVisibility(View.GONE);
            } else {
                hotspotSetupLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hotspot);

        hotspotToggle = (SwitchCompat) findViewById(R.id.toggle_hotspot);
        hotspotSetupLayout = (LinearLayout) findViewById(R.id.layout_sethotspot);
        connectionsList = (ListView) findViewById(R.id.list_connections);
        refreshButton = (ImageButton) findViewById(R.id.button_refresh);
        refreshLayout = (LinearLayout) findViewById(R.id.refresh_layout);
        connectionsLayout = (LinearLayout) findViewById(R.id.layout_connections);
        hotspotNameView = (TextView) findViewById(R.id.hotspot_name);
        setupTextView = (TextView) findViewById(R.id.text_setup);
        setupTextView.setCompoundDrawablesWithIntrinsicBounds( null, null, loadDrawable(R.drawable.ic_navigate_next_gray_24dp), null);

        // From Q on, the client list, its container and the refresh controls are hidden for good,
        // because the scan is only ever started up to P.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            connectionsLayout.setVisibility(View.GONE);
            refreshLayout.setVisibility(View.GONE);
            refreshButton.setVisibility(View.GONE);
        }

        updateSetupVisibility();

        hotspotSetupLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // open the system hotspot settings screen
                    HashMap<String, String> hotspotSettings = KioskUtil.getHotspotPackage(HotspotActivity.this);
                    // Launches the component whose package and class come from KioskUtil's map
                    // under packageName and className, in a fresh task. It then records
                    // HotspotSettings as the launched app and resets the temporary-app timer. Any
                    // failure, such as a missing entry or activity, is only logged.
                    try {
                        Intent intent = new Intent();
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.setComponent(new ComponentName(hotspotSettings.get("packageName"), hotspotSettings.get("className")));
                        startActivity(intent);
                        new PreferenceStore(getApplicationContext()).putString("launchedApp", "HotspotSettings");
                        KioskUtil.sendResetTempAppTimer(HotspotActivity.this);
                    } catch (Exception e) {
                        Log.e("KioskUtil", "startHotspotActivity: ", e);
                    }
                } else {
                    // Below O, a dialog prefilled from buildWifiConfiguration lets the user edit
                    // the name, security and password.
                    View getHotspotName = LayoutInflater.from(HotspotActivity.this).inflate(R.layout.setup_hotspot, null);
                    final AlertDialog.Builder hotspotBuilder = new AlertDialog.Builder(HotspotActivity.this);

                    hotspotBuilder.setView(getHotspotName);
                    final EditText hotspotName = (EditText) getHotspotName.findViewById(R.id.network_name);
                    final Spinner hotspotSecurity = (Spinner) getHotspotName.findViewById(R.id.spinner_security);
                    final TextInputLayout hotspotNameLayout = (TextInputLayout) getHotspotName.findViewById(R.id.layout_name);
                    final TextInputLayout hotspotPasswordLayout = (TextInputLayout) getHotspotName.findViewById(R.id.layout_password);
                    final EditText hotspotPassword = (EditText) getHotspotName.findViewById(R.id.password);

                    hotspotSecurity.setSelection(0);

                    apConfiguration = buildWifiConfiguration();

                    // Index 1 of the security spinner stands for a secured network and is
                    // selected, with the password filled in, whenever the NONE bit is clear;
                    // otherwise index 0 from above stays.
                    if (apConfiguration != null) {
                        hotspotName.setText(apConfiguration.SSID);
                        if (!apConfiguration.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE)) {

                            hotspotSecurity.setSelection(1);
                            hotspotPassword.setText(apConfiguration.preSharedKey);
                        }
                    }

                    // The password field starts hidden, and its layout is handed to the spinner's
                    // selection listener.
                    hotspotPasswordLayout.setVisibility(View.GONE);
                    hotspotSecurity.setOnItemSelectedListener(new HotspotSecurityListener(HotspotActivity.this, hotspotPasswordLayout));

                    // Back presses and outside touches can't dismiss the dialog; only its buttons
                    // close it.
                    hotspotBuilder.setCancelable(false);
                    CancelDialogListener cancelListener = new CancelDialogListener(HotspotActivity.this);
                    hotspotBuilder.setNegativeButton("CANCEL", cancelListener);

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        hotspotBuilder.setPositiveButton("SAVE", null); // replaced once the dialog is shown
                    } else {
                        hotspotName.setEnabled(false);
                        hotspotSecurity.setEnabled(false);
                        hotspotPassword.setEnabled(false);

                        hotspotName.setTextColor(Color.LTGRAY);
                        hotspotPassword.setTextColor(Color.LTGRAY);
                    }

                    final AlertDialog dialog = hotspotBuilder.create();

                    dialog.show();

                    // getButton returns the positive button only once the dialog is shown, so show
                    // must come first. Setting the button's own click listener replaces the
                    // dialog's built-in one, so a tap no longer closes the dialog by itself;
                    // HotspotSaveListener receives the dialog so it can close it.
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new HotspotSaveListener(HotspotActivity.this, hotspotName, hotspotSecurity, hotspotPassword,
                            hotspotNameLayout, hotspotPasswordLayout, dialog));
                }
            }
        });

        // Loaded once and reused by every refresh tap.
        final Animation rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate_sync);

        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The spin always plays, but a new ArpScanTask thread starts only up to P and with
                // external storage access, so on later releases a tap only animates.
                view.startAnimation(rotateAnimation);
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && DeviceUtil.hasExternalStorageAccess()) {
                    final ArpScanTask arpScanTask = new ArpScanTask(HotspotActivity.this);
                    Thread thread = new Thread(arpScanTask);
                    thread.start();
                }
            }
        });

        hotspotToggle.setOnCheckedChangeListener(new SwitchCompat.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // When Wi-Fi is enforced, the else branch forces the switch back off and the
                // hotspot is not touched.
                if (!DeviceUtil.isWifiEnforced()) {
                    Log.e(TAG, "tethering");
                    try {
                        // From O on, tethering is delegated in both directions. Below O, the
                        // hidden call runs only when the switch and the reported hotspot state
                        // differ, so resyncing the switch does not repeat it.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            RestrictionPolicyUtil.getInstance().setTethering(HotspotActivity.this, isChecked);
                        } else if (isChecked && !DeviceUtil.isHotspotEnabled(HotspotActivity.this)) {
                            // Wi-Fi is turned off before the access point starts, and the
                            // preference records that this code did it so the off path can restore
                            // it.
                            if (wifiManager.isWifiEnabled()) {
                                wifiManager.setWifiEnabled(false);
                                new PreferenceStore(getApplicationContext()).putBoolean("isWifiDisabledByVelvivel", true);
                            }
                            WifiConfiguration configuration = buildWifiConfiguration();
                            // The configuration is added as a network and then passed to the
                            // hidden setWifiApEnabled(WifiConfiguration, boolean) through
                            // reflection.
                            wifiManager.addNetwork(configuration);
                            wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class)
                                    .invoke(wifiManager, configuration, Boolean.TRUE);
                        } else if (!isChecked && DeviceUtil.isHotspotEnabled(HotspotActivity.this)) {
                            WifiConfiguration configuration = buildWifiConfiguration();
                            wifiManager.addNetwork(configuration);
                            wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class)
                                    .invoke(wifiManager, configuration, Boolean.FALSE);
                        }
                    } catch (Exception e) {
                        // Tethering errors are only logged; the list visibility below still
                        // follows the switch.
                        Log.e(TAG, "tethering exception ", e);
                    }

                    // The client list is shown only when switching on up to P. Switching on from Q
                    // on takes the else branch, so it may also restore Wi-Fi, and it hides the
                    // list.
                    if (isChecked && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                        if (DeviceUtil.hasExternalStorageAccess()) {
                            final ArpScanTask arpScanTask = new ArpScanTask(HotspotActivity.this);
                            Thread thread = new Thread(arpScanTask);
                            thread.start();
                        }
                        connectionsList.setVisibility(View.VISIBLE);
                        refreshLayout.setVisibility(View.VISIBLE);
                    } else {
                        // The flag is read from device-protected storage (N and later) when
                        // PrefKeys knows the key; otherwise it comes from ordinary preferences,
                        // which are only opened while the user is unlocked. If neither source is
                        // available, the flag stays false.
                        SharedPreferences deviceProtectedSharedPref = null;
                        SharedPreferences deviceSharedPref = null;

                        Context context = getApplicationContext();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            deviceProtectedSharedPref = PreferenceManager.getDefaultSharedPreferences(context.createDeviceProtectedStorageContext());
                        }
                        if (!DeviceUtil.isUserLocked(context)) {
                            deviceSharedPref = PreferenceManager.getDefaultSharedPreferences(context);
                        }

                        boolean isWifiDisabledByVelvivel = false;
                        String key = "isWifiDisabledByVelvivel";
                        if (PrefKeys.isKnownKey(key) && deviceProtectedSharedPref != null) {
                            isWifiDisabledByVelvivel = deviceProtectedSharedPref.getBoolean(key, false);
                        } else if (deviceSharedPref != null) {
                            isWifiDisabledByVelvivel = deviceSharedPref.getBoolean(key, false);
                        }

                        // Wi-Fi is re-enabled and a scan started only when this code had switched
                        // Wi-Fi off, and the flag is cleared so Wi-Fi is not restored twice.
                        if (isWifiDisabledByVelvivel) {
                            wifiManager.setWifiEnabled(true);
                            wifiManager.startScan();
                            PreferenceStore preferenceStore = PreferenceStore.create(HotspotActivity.this);
                            preferenceStore.putBoolean("isWifiDisabledByVelvivel", false);
                        }

                        connectionsList.setVisibility(View.GONE);
                        refreshLayout.setVisibility(View.GONE);
                    }
                } else {
                    hotspotToggle.setChecked(false);
                }
            }
        });

        // Must be set before refreshHotspotName, which reaches the WifiManager through
        // buildWifiConfiguration below O; the listeners above only use it once the user acts.
        wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);

        refreshHotspotName();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so the receiver is only live while the activity
        // is in the foreground.
        if (wifiStateReceiver != null) {
            this.unregisterReceiver(wifiStateReceiver);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // hidden WifiManager.WIFI_AP_STATE_CHANGED_ACTION
        registerReceiver(wifiStateReceiver, new IntentFilter("android.net.wifi.WIFI_AP_STATE_CHANGED"));
        // Resyncs the switch with the real hotspot state each time the screen returns; as with the
        // receiver, a change here runs the switch's listener.
        if (DeviceUtil.isHotspotEnabled(this)) {
            hotspotToggle.setChecked(true);
            connectionsList.setVisibility(View.VISIBLE);
            refreshLayout.setVisibility(View.VISIBLE);
        } else {
            hotspotToggle.setChecked(false);
            connectionsList.setVisibility(View.GONE);
            refreshLayout.setVisibility(View.GONE);
        }

        // Rechecked because the hotspot may have been configured in the system settings opened
        // from this screen.
        updateSetupVisibility();
    }
}
