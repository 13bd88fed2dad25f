package com.velvivel.mdm.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputLayout;
import com.velvivel.hexnodemdm.R;

import app.action.WifiAdapter;
import app.agent.task.ScannedNetwork;
import app.log.AppLogger;
import app.ui.handlers.ForgetNetworkListener;
import app.ui.handlers.KeyValueAdapter;
import app.ui.handlers.VelvivelBaseActivity;
import app.ui.handlers.WifiCancelClickListener;
import app.ui.handlers.WifiCancelListener;
import app.ui.handlers.WifiDisconnectClickListener;
import app.ui.handlers.WifiDismissListener;
import app.ui.handlers.WifiPermissionListener;
import app.ui.handlers.WifiSaveClickListener;
import app.ui.handlers.WifiSecurityListener;

import wifi.config.WifiConfigManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * Wi-Fi settings screen of the kiosk quick menu: switches Wi-Fi, lists the scanned networks and
 * lets the user add, connect, disconnect and forget networks. Scan results need the fine location
 * permission, which is asked for with request code 74565.
 */
public class WifiActivity extends VelvivelBaseActivity {

    private static final String TAG = "WifiActivity";
    public static final int LOCATION_PERMISSION_REQUEST = 74565;

    /**
     * Security spinner positions: 0 open, 1 WEP, 2 WPA/WPA2 PSK, 3 802.1x EAP (saved as type 7).
     */
    public static final String[] SECURITY_TYPES = {"None", "WEP", "WPA/WPA2 PSK", "802.1x EAP"};
    public static final String[] EAP_METHODS = {"PEAP", "TLS", "TTLS", "PWD"};
    public static final String[] PHASE2_METHODS = {"None", "PAP", "MSCHAP", "MSCHAPV2", "GTC"};

    public WifiManager wifiManager;
    public ArrayList<ScannedNetwork> networks = new ArrayList<>();
    public WifiAdapter wifiAdapter;
    public ListView wifiList;
    public SwitchCompat wifiToggle;
    public Button addNetworkButton;
    public boolean receiverRegistered = false;

    public BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                wifiToggle.setChecked(wifiManager.isWifiEnabled());
            }
            refreshNetworks();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi);

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        wifiList = findViewById(R.id.wifi_list);
        wifiAdapter = new WifiAdapter(this, R.layout.single_wifi_row, networks);
        wifiList.setAdapter(wifiAdapter);
        wifiList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onNetworkClicked(networks.get(position));
            }
        });

        wifiToggle = findViewById(R.id.toggle_wifi);
        wifiToggle.setChecked(wifiManager.isWifiEnabled());
        wifiToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked != wifiManager.isWifiEnabled()) {
                    wifiManager.setWifiEnabled(isChecked);
                }
                if (!isChecked) {
                    networks.clear();
                    wifiAdapter.notifyDataSetChanged();
                }
            }
        });

        addNetworkButton = findViewById(R.id.button_add_network);
        addNetworkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddNetworkDialog(null);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        registerReceiver(wifiReceiver, filter);
        receiverRegistered = true;

        if (hasLocationPermission()) {
            wifiManager.startScan();
            refreshNetworks();
        } else {
            showPermissionDialog();
        }
    }

    @Override
    public void onPause() {
        if (receiverRegistered) {
            unregisterReceiver(wifiReceiver);
            receiverRegistered = false;
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == LOCATION_PERMISSION_REQUEST && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            wifiManager.startScan();
            refreshNetworks();
        }
    }

    public boolean hasLocationPermission() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public void showPermissionDialog() {
        new AlertDialog.Builder(this)
                .setTitle("Location permission")
                .setMessage("Location permission is needed to list the nearby Wi-Fi networks.")
                .setCancelable(false)
                .setPositiveButton("OK", new WifiPermissionListener(this))
                .setNegativeButton("CANCEL", new WifiCancelListener(this))
                .create().show();
    }

    /**
     * Rebuilds the list from the latest scan results, one row per SSID; hidden networks (empty
     * SSID) are left out.
     */
    public void refreshNetworks() {
        networks.clear();
        try {
            if (wifiManager.isWifiEnabled() && hasLocationPermission()) {
                List<ScanResult> results = wifiManager.getScanResults();
                Set<String> seen = new HashSet<>();
                if (results != null) {
                    for (ScanResult result : results) {
                        if (result.SSID == null || result.SSID.isEmpty() || !seen.add(result.SSID)) {
                            continue;
                        }
                        networks.add(new ScannedNetwork(result));
                    }
                }
            }
        } catch (Exception e) {
            AppLogger.error(TAG, "refreshNetworks: ", e);
        }
        wifiAdapter.notifyDataSetChanged();
    }

    /**
     * The connected network shows its details with disconnect and forget; another saved network
     * offers connect and forget; an unknown one opens the add dialog for that SSID.
     */
    public void onNetworkClicked(final ScannedNetwork network) {
        final int networkId = new WifiConfigManager(getApplicationContext()).getNetworkId(network.ssid);
        WifiInfo connectionInfo = wifiManager.getConnectionInfo();
        boolean isConnected = connectionInfo != null && networkId != -1 && connectionInfo.getNetworkId() == networkId;

        if (isConnected) {
            ArrayList<LinkedHashMap<String, String>> entries = buildDetails(network, connectionInfo);
            new AlertDialog.Builder(this)
                    .setTitle(network.ssid)
                    .setAdapter(new KeyValueAdapter(this, this, android.R.layout.simple_list_item_2, android.R.id.text1, entries, entries), null)
                    .setPositiveButton("DISCONNECT", new WifiDisconnectClickListener(this))
                    .setNeutralButton("FORGET", new ForgetNetworkListener(this, networkId, network))
                    .setNegativeButton("DONE", new WifiDismissListener(this))
                    .create().show();
        } else if (networkId != -1) {
            new AlertDialog.Builder(this)
                    .setTitle(network.ssid)
                    .setPositiveButton("CONNECT", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            boolean result = wifiManager.enableNetwork(networkId, true);
                            AppLogger.debug(TAG, "connect: enableNetwork ", result);
                            wifiManager.reconnect();
                        }
                    })
                    .setNeutralButton("FORGET", new ForgetNetworkListener(this, networkId, network))
                    .setNegativeButton("CANCEL", new WifiCancelListener(this))
                    .create().show();
        } else {
            showAddNetworkDialog(network);
        }
    }

    public ArrayList<LinkedHashMap<String, String>> buildDetails(ScannedNetwork network, WifiInfo info) {
        ArrayList<LinkedHashMap<String, String>> entries = new ArrayList<>();
        addEntry(entries, "Status", "Connected");
        addEntry(entries, "Signal strength", WifiManager.calculateSignalLevel(info.getRssi(), 5) + "/4");
        addEntry(entries, "Link speed", info.getLinkSpeed() + " Mbps");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            addEntry(entries, "Frequency", info.getFrequency() + " MHz");
        }
        addEntry(entries, "Security", getSecurityLabel(network.capabilities));
        int ip = info.getIpAddress();
        addEntry(entries, "IP address", (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >> 24) & 0xff));
        return entries;
    }

    public void addEntry(ArrayList<LinkedHashMap<String, String>> entries, String key, String value) {
        LinkedHashMap<String, String> entry = new LinkedHashMap<>();
        entry.put(key, value);
        entries.add(entry);
    }

    public String getSecurityLabel(String capabilities) {
        return SECURITY_TYPES[getSecurityPosition(capabilities)];
    }

    /**
     * Maps ScanResult capabilities to the security spinner position.
     */
    public int getSecurityPosition(String capabilities) {
        if (capabilities == null) {
            return 0;
        }
        String caps = capabilities.toUpperCase();
        if (caps.contains("EAP")) {
            return 3;
        }
        if (caps.contains("WPA") || caps.contains("PSK") || caps.contains("SAE")) {
            return 2;
        }
        if (caps.contains("WEP")) {
            return 1;
        }
        return 0;
    }

    /**
     * Add-network dialog. The SAVE button is wired after show() so that WifiSaveClickListener can
     * keep the dialog open when a field is invalid.
     */
    public void showAddNetworkDialog(ScannedNetwork network) {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.add_wifi_network, null);

        EditText ssidInput = dialogView.findViewById(R.id.network_name);
        Spinner securitySpinner = dialogView.findViewById(R.id.spinner_security);
        TextInputLayout ssidLayout = dialogView.findViewById(R.id.layout_name);
        TextInputLayout passwordLayout = dialogView.findViewById(R.id.layout_password);
        EditText passwordInput = dialogView.findViewById(R.id.password);
        LinearLayout eapLayout = dialogView.findViewById(R.id.layout_eap);
        LinearLayout eapPhase2Layout = dialogView.findViewById(R.id.layout_phase2);
        Spinner eapMethodSpinner = dialogView.findViewById(R.id.spinner_eap_method);
        Spinner phase2Spinner = dialogView.findViewById(R.id.spinner_phase2);
        EditText userNameInput = dialogView.findViewById(R.id.eap_user_name);
        LinearLayout anonymousIdLayout = dialogView.findViewById(R.id.layout_anonymous_id);
        TextInputLayout anonymousIdInputLayout = dialogView.findViewById(R.id.layout_anonymous_id_input);
        EditText anonymousIdInput = dialogView.findViewById(R.id.anonymous_id);
        CheckBox autoJoinCheckBox = dialogView.findViewById(R.id.checkbox_auto_join);
        CheckBox hiddenCheckBox = dialogView.findViewById(R.id.checkbox_hidden);

        securitySpinner.setAdapter(buildSpinnerAdapter(SECURITY_TYPES));
        eapMethodSpinner.setAdapter(buildSpinnerAdapter(EAP_METHODS));
        phase2Spinner.setAdapter(buildSpinnerAdapter(PHASE2_METHODS));
        // The listener gets the selected row view once the dialog is laid out, as with the first selection.
        if (network != null) {
            ssidInput.setText(network.ssid);
            securitySpinner.setSelection(getSecurityPosition(network.capabilities));
        }
        securitySpinner.setOnItemSelectedListener(new WifiSecurityListener(this, passwordLayout, eapLayout, eapPhase2Layout,
                eapMethodSpinner, anonymousIdLayout, anonymousIdInputLayout, phase2Spinner));

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(network != null ? network.ssid : "Add network")
                .setView(dialogView)
                .setCancelable(false)
                .setPositiveButton("SAVE", null)
                .setNegativeButton("CANCEL", new WifiCancelClickListener(this))
                .create();
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new WifiSaveClickListener(this, ssidInput,
                autoJoinCheckBox, hiddenCheckBox, securitySpinner, passwordInput, eapMethodSpinner, phase2Spinner,
                userNameInput, anonymousIdInput, ssidLayout, passwordLayout, dialog));
    }

    public ArrayAdapter<String> buildSpinnerAdapter(String[] items) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }
}
