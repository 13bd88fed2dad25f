/*
 * Drives a Bluetooth settings screen with a power toggle, a discoverability toggle, a list of
 * bonded devices and a list of devices found by discovery. onResume registers bluetoothReceiver
 * and onPause unregisters it; while registered, the receiver keeps both lists and toggles in step
 * with adapter, bond and ACL broadcasts. scanDevices rebuilds both lists: it clears them, restarts
 * discovery, reloads the bonded set and calls processConnection(null) to mark devices that are
 * already connected. Tapping an available device bonds it through reflection, and the bond
 * broadcast moves it to the paired list and then tries to connect. When discovery cannot start,
 * the permission and location-settings flow runs through requestLocationAccess,
 * onRequestPermissionsResult and onActivityResult, and ends in a rescan or a denial dialog.
 */
package com.velvivel.mdm.bluetooth;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.UserManager;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.widget.SwitchCompat;

import com.google.android.gms.common.api.Status;
import com.velvivel.hexnodemdm.R;
import com.velvivel.mdm.receivers.VelvivelDeviceAdminReceiver;

import app.kiosk.util.VelvivelHelper;
import app.bluetooth.ui.BluetoothCancelListener;
import app.bluetooth.ui.BluetoothDeviceAdapter;
import app.bluetooth.ui.BluetoothGattStateCallback;
import app.bluetooth.ui.BluetoothPairConfirmListener;
import app.bluetooth.ui.DeviceItem;
import app.ui.dialog.DialogController;
import app.location.LocationUtil;
import app.log.AppLogger;
import app.util.AfwUtil;
import app.util.DeviceUtil;
import app.util.PreferenceStore;

import app.ui.handlers.VelvivelBaseActivity;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class BluetoothActivity extends VelvivelBaseActivity {

    /**
     * Default adapter looked up in onCreate; the activity is finished when the device has none.
     */
    public BluetoothAdapter bluetoothAdapter;
    /**
     * Backing lists for the two list adapters, with entries matched by address. Paired entries
     * carry "Paired", "Connecting..." or "Connected"; available entries carry null or
     * "Pairing...".
     */
    public ArrayList<DeviceItem> pairedDevices, availableDevices;
    public BluetoothDeviceAdapter pairedAdapter,availableAdapter;
    /**
     * Snapshot of the bonded set, refreshed by each scanDevices. processConnection reads it when
     * called with null, which happens only from scanDevices after this is assigned.
     */
    public Set<BluetoothDevice> bondedDevices;
    public SwitchCompat bluetoothToggle, discoverableToggle;
    public ListView pairedListView,availableListView;
    public LinearLayout pairedLayout,availableLayout,refreshLayout;
    public ImageButton refreshButton;
    /**
     * Created only on API 18+ devices with the BLE feature; processConnection checks the same
     * feature before using it in connectGatt.
     */
    public BluetoothGattCallback gattCallback;
    public LinearLayout discoverableLayout;
    public BroadcastReceiver locationReceiver;
    public DialogController locationDialog;
    /**
     * Set when startDiscovery fails. Once set, onResume rescans only if location is on and the
     * permission is held.
     */
    public boolean awaitingLocationPermission;
    /**
     * Holds the location-settings result while its resolution screen is open. While it is
     * non-null, requestLocationAccess does nothing; onActivityResult for request code 1 clears it.
     */
    public Status resolutionStatus;

    public final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        public void onReceive(final Context context, final Intent intent) {
            try {
                String action = intent.getAction();

                // The toggle follows the adapter once it is fully on or fully off. All other
                // actions below are handled only while the adapter is on.
                if(intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)){
                    // ERROR is the fallback when the extra is missing; it matches neither STATE_ON
                    // nor STATE_OFF, so the toggle is left alone, as it is for the turning states.
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    if (state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_OFF) {
                        // A real change of checked state fires the toggle's listener. For example,
                        // STATE_OFF unchecks it, and the listener then calls disable() and hides
                        // every section.
                        bluetoothToggle.setChecked(state == BluetoothAdapter.STATE_ON);
                    }
                }

                // This checks the live adapter state rather than the action, so even the state
                // broadcast falls through here once the adapter is on.
                if (bluetoothAdapter.isEnabled()) {
                    if (BluetoothAdapter.ACTION_SCAN_MODE_CHANGED.equals(action)) {
                        updateDiscoverableState();
                    } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                        final BluetoothDevice newDevice = intent
                                .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        // A found device is added only if no entry already has its address and it
                        // is not bonded; bonded devices belong to the paired list.
                        if(!isInList(availableDevices,newDevice.getAddress()) && newDevice.getBondState() != BluetoothDevice.BOND_BONDED){
                            Log.d("BluetoothActivity", "availableList name & address is : "+newDevice.getName()+"/"+newDevice.getAddress());
                            String deviceName = newDevice.getName();
                            // Devices without a broadcast name are listed by their address
                            // instead.
                            if (deviceName == null)
                                deviceName = newDevice.getAddress();
                            DeviceItem newAvailableDevice = new DeviceItem(deviceName, newDevice.getAddress(), null);
                            availableDevices.add(newAvailableDevice);
                            availableAdapter.notifyDataSetChanged();
                        }
                    } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                        availableAdapter.notifyDataSetChanged();
                    } else if (action.equals(BluetoothDevice.ACTION_PAIRING_REQUEST)) {
                        // Records that a pairing dialog was started from this screen; onResume and
                        // onStop reset the flag to false.
                        PreferenceStore.create(BluetoothActivity.this).putBoolean("isOnBluetoothActivity", true);
                        Log.d("BluetoothActivity", "enable com.android.settings");
                    } else if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                        final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                        Log.d("BluetoothActivity", "onReceive: bond state : "+device.getBondState());
                        // On BONDED, the device moves from the available list to the paired list,
                        // and a connection attempt is scheduled.
                        if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                            if(isInList(availableDevices,device.getAddress())){
                                removeDevice(BluetoothActivity.this, availableDevices, device);
                                availableAdapter.notifyDataSetChanged();
                            }
                            if(!isInList(pairedDevices,device.getAddress())) {
                                DeviceItem newPairedDevice = new DeviceItem(device.getName(), device.getAddress(), "Paired");
                                pairedDevices.add(newPairedDevice);
                                pairedAdapter.notifyDataSetChanged();
                            }
                            // After one second, connection is attempted only if no paired entry
                            // shows "Connected". This lets ACL broadcasts that arrive in that
                            // second mark a device first.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    boolean isConnected = false;
                                    for(int i=0;i<pairedDevices.size();i++){
                                        if(pairedDevices.get(i).status.equals("Connected")){
                                            isConnected = true;
                                        }
                                    }
                                    if (!isConnected) {
                                        processConnection(device);
                                    }
                                }
                            }, 1000);
                            // This runs before the delayed task. It clears pairedDevices and
                            // rebuilds it from the bonded set, so the entry added above is
                            // replaced by a fresh "Paired" entry.
                            scanDevices();
                        }else if (device.getBondState() == BluetoothDevice.BOND_NONE) {
                            removeDevice(BluetoothActivity.this, pairedDevices, device);
                            pairedAdapter.notifyDataSetChanged();
                            setDeviceStatus(device, null, availableDevices, availableAdapter);
                            scanDevices();
                            Toast.makeText(BluetoothActivity.this,"Please wait..",Toast.LENGTH_SHORT).show();
                        }
                    } else if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
                        Log.d("BluetoothActivity", "onReceive: device connected, ACL_CONNECTED");
                        BluetoothDevice connectedDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        // Only the paired list is updated, because a connected device is expected
                        // to be bonded.
                        setDeviceStatus(connectedDevice, "Connected", pairedDevices, pairedAdapter);
                    } else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                        Log.d("BluetoothActivity", "onReceive: device disconnected, ACL_DISCONNECTED");
                        BluetoothDevice disconnectedDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        setDeviceStatus(disconnectedDevice, "Paired", pairedDevices, pairedAdapter);
                        // On disconnect, the paired entry falls back to "Paired" and any label on
                        // the available entry is cleared. LE devices also trigger a full rescan.
                        setDeviceStatus(disconnectedDevice, null, availableDevices, availableAdapter);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 &&
                                disconnectedDevice.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
                            scanDevices();
                        }
                    }
                    // Every broadcast handled while the adapter is on makes the available section
                    // visible.
                    availableLayout.setVisibility(View.VISIBLE);
                }
            } catch (Exception e){
            }
        }
    };
    /**
     * Cancels discovery before bonding, because a running inquiry competes with the bonding link.
     * createBond is called by reflection with no arguments; the outcome comes back only as
     * ACTION_BOND_STATE_CHANGED broadcasts, and failures are only logged.
     */
    public static void pairDevice(BluetoothActivity activity, BluetoothDevice device) {
        try {
            if (activity.bluetoothAdapter.isDiscovering()) {
                activity.bluetoothAdapter.cancelDiscovery();
            }
            Method method = device.getClass().getMethod("createBond", (Class[]) null);
            method.invoke(device, (Object[]) null);
        } catch (Exception e) {
            AppLogger.debug("BluetoothActivity","pairDevice Exception");
            Log.e("BluetoothActivity","pairDevice: ",e);
        }
    }

    /**
     * Removes the entries whose address equals the device's address. The caller must notify the
     * list's adapter afterwards, as the receiver does.
     */
    public static void removeDevice(BluetoothActivity activity, ArrayList<DeviceItem> deviceArray, BluetoothDevice device) {
        String targetAddress = device.getAddress();
        for(int index = 0;index < deviceArray.size();index++){
            if(deviceArray.get(index).address.equals(targetAddress)) {
                deviceArray.remove(deviceArray.get(index));
            }
        }

    }

    /**
     * Calls removeBond by reflection. On success the receiver later sees BOND_NONE, which drops
     * the device from the paired list and rescans.
     */
    public static void unpairDevice(BluetoothActivity activity, BluetoothDevice device) {
        try {
            AppLogger.debug("BluetoothActivity","unpairDevice");
            Method method = device.getClass().getMethod("removeBond", (Class[]) null);
            method.invoke(device, (Object[]) null);
        } catch (Exception e) {
            Log.e("BluetoothActivity","unpairDevice: ",e);
        }
    }

    /**
     * Posts the update to the UI thread, so GATT and profile-proxy callbacks can call it from
     * other threads. Every entry whose address matches gets the new status, and null clears it.
     * For example, ACL_DISCONNECTED sets a paired entry from "Connected" to "Paired".
     */
    public final void setDeviceStatus(final BluetoothDevice device, final String status, final ArrayList<DeviceItem> deviceList, final BluetoothDeviceAdapter adapter){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String targetAddress = device.getAddress();
                for (int i = 0; i < deviceList.size(); i++) {
                    if (deviceList.get(i).address.equals(targetAddress)) {
                        deviceList.get(i).status = status;
                    }
                }
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Location counts as available when it is already enabled. Otherwise the method asks for the
     * location-settings resolution when Play services are present and sharing location is allowed.
     * In every other case it shows the denial dialog.
     */
    public final void requestLocationAccess(Context context) {
        boolean isLocationEnabled = LocationUtil.isLocationEnabled(context);
        if (isLocationEnabled || resolutionStatus != null) {
            return;
        }
        if (LocationUtil.isPlayServicesAvailable(getApplicationContext())) {
            boolean hasPermission = true;
            // Because of Java precedence, this reads as: none of the three policy capabilities
            // apply, OR the stored allowGps flag is true (default true). Only when a capability
            // applies and allowGps is false does hasPermission become false.
            if (!VelvivelHelper.isKnoxElmReady() && !DeviceUtil.supportsGpsPolicy() && !DeviceUtil.supportsLocationPolicy() ||
                    PreferenceStore.getInstance().getBoolean("allowGps", true)) {
                // For a device or profile owner on API 24+, the admin's DISALLOW_SHARE_LOCATION
                // user restriction overrides the true default.
                if (AfwUtil.isDeviceOrProfileOwner(getApplicationContext())) {
                    DevicePolicyManager devicePolicyManager = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
                    ComponentName componentName = new ComponentName(getApplicationContext(), VelvivelDeviceAdminReceiver.class);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        hasPermission = !devicePolicyManager.getUserRestrictions(componentName).getBoolean(UserManager.DISALLOW_SHARE_LOCATION);
                    }
                }
            } else {
                hasPermission = false;
            }
            if (hasPermission) {
                // The callback keeps the result so repeat calls are blocked, then opens its
                // resolution screen with request code 1, which onActivityResult handles.
                LocationUtil.requestLocationSettings(
                        getApplicationContext(),
                        locationSettingsResult -> {
                            resolutionStatus = locationSettingsResult;
                            try {
                                locationSettingsResult.startResolutionForResult(this, 1);
                            } catch (IntentSender.SendIntentException e) {
                                e.printStackTrace();
                            }
                        }
                );
                return;
            }
        }
        // Reached when Play services are unavailable or sharing location is not allowed.
        showLocationDeniedDialog();
    }

    /**
     * Matches by substring of the stored address, so a full address equal to a stored one is
     * found. An exception, for example a list entry with a null address, makes the result false.
     */
    public boolean isInList(ArrayList<DeviceItem> deviceList,String deviceAddress) {
        try {
            Log.e("BluetoothActivity", "isAvailable");

            for(int i=0;i<deviceList.size();i++){
                if(deviceList.get(i).address.contains(deviceAddress)) {
                    return true;
                }
            }
        } catch(Exception e) {
        }
        return false;
    }

    @SuppressLint("SetTextI18n")
    public void updateBluetoothState() {
        try {
            if (bluetoothAdapter.isEnabled()) {
                AppLogger.debug("BluetoothActivity","Bluetooth is Enabled");
                if (!bluetoothToggle.isChecked()) {
                    bluetoothToggle.setChecked(true);
                }
            }
            else {
                AppLogger.debug("BluetoothActivity","Bluetooth is not Enabled");
                discoverableLayout.setVisibility(View.GONE);
                pairedLayout.setVisibility(View.GONE);
                availableLayout.setVisibility(View.GONE);
                refreshLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
        }
    }

    @SuppressLint({"SetTextI18n", "WrongConstant"})
    public void updateDiscoverableState() {
        try {
            if (bluetoothAdapter.isEnabled()) {
                // The flag marks the toggle change as programmatic, so its listener does not request discoverability
                if (bluetoothAdapter.getScanMode() == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
                    AppLogger.debug("BluetoothActivity", "always discoverable");
                    if (!discoverableToggle.isChecked()) {
                        new PreferenceStore(getApplicationContext()).putBoolean("isVisibilityAutomaticallyOn", true);
                        discoverableToggle.setChecked(true);
                    }
                }
                else {
                    if (discoverableToggle.isChecked()) {
                        new PreferenceStore(getApplicationContext()).putBoolean("isVisibilityAutomaticallyOn", true);
                        discoverableToggle.setChecked(false);
                    }
                }
                discoverableLayout.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            AppLogger.error("BluetoothActivity","isDiscoverable: ",e);
        }
    }

    /**
     * Opens the system dialog that asks the user to make the device discoverable for the given
     * number of seconds. The result is not read here; the scan-mode broadcast updates the toggle
     * afterwards.
     */
    public void requestDiscoverable(int duration) {
        try {
            AppLogger.debug("BluetoothActivity","onDiscoverable");
            Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
            discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, duration);
            startActivity(discoverableIntent);
        } catch (Exception e) {
        }
    }

    /**
     * Three cases. A non-audio/video device is connected over GATT only if it is an LE device on a
     * BLE-capable API 18+ phone; other non-audio devices get nothing. An audio/video device is
     * marked "Connecting..." and connected through the A2DP proxy. A null device means a status
     * refresh: LE devices connected over GATT and A2DP-connected audio devices are marked
     * "Connected".
     */
    public void processConnection(final BluetoothDevice device) {
        if (device != null && !(device.getBluetoothClass().getMajorDeviceClass() == BluetoothClass.Device.Major.AUDIO_VIDEO)){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 &&
                    DeviceUtil.hasBleFeature() && device.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
                AppLogger.debug("BluetoothActivity","processConnection: Connecting to LE device");
                setDeviceStatus(device, "Connecting...", pairedDevices, pairedAdapter);
                device.connectGatt(this, false, gattCallback);
            }
        }
        else {
            // Here the device is either null or an audio/video device.
            if (device != null) {
                setDeviceStatus(device,"Connecting...",pairedDevices,pairedAdapter);
            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                if (DeviceUtil.hasBleFeature()) {
                    BluetoothManager bluetoothManager =(BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                    if (bluetoothManager != null) {
                        List<BluetoothDevice> connectedDevices = bluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
                        // Marks only bonded LE devices that the system reports as connected on the
                        // GATT profile.
                        for (BluetoothDevice dev : bondedDevices) {
                            if (dev.getType() == BluetoothDevice.DEVICE_TYPE_LE &&
                                    connectedDevices.contains(dev)) {
                                AppLogger.debug("BluetoothActivity","processConnection: LE device connected");
                                setDeviceStatus(dev,"Connected",pairedDevices,pairedAdapter);
                            }
                        }
                    }
                }
            }
            // The A2DP proxy is delivered asynchronously, so the connect or refresh work happens
            // in onServiceConnected, after this method has returned.
            bluetoothAdapter.getProfileProxy(this, new BluetoothProfile.ServiceListener() {
                        @Override
                        public void onServiceConnected(int profile, BluetoothProfile proxy) {
                            BluetoothA2dp a2dp = (BluetoothA2dp) proxy;
                            if (device != null) {
                                // A2DP connect is a hidden API, so it is called by reflection
                                try {
                                    a2dp.getClass().getMethod("connect", BluetoothDevice.class)
                                            .invoke(a2dp, device);
                                } catch (Exception e) {
                                    AppLogger.debug("BluetoothActivity","onServiceConnected: cannot connect to bluetooth device");
                                    Log.e("BluetoothActivity", "onServiceConnected: ", e);
                                }
                                // The proxy is closed as soon as the single call is done; the next
                                // use asks for a new proxy.
                                bluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, proxy);
                                // Three seconds later a rescan calls processConnection(null),
                                // which marks the device "Connected" if the A2DP connect
                                // succeeded.
                                new Handler().postDelayed(new Runnable() {
                                    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
                                    @Override
                                    public void run() {
                                        scanDevices();
                                    }
                                },3000);
                            }
                            else {
                                // Refresh case: only bonded audio/video devices that the proxy
                                // reports as STATE_CONNECTED are marked.
                                for (BluetoothDevice bondedDevice : bondedDevices) {
                                    if (bondedDevice.getBluetoothClass().getMajorDeviceClass() ==
                                            BluetoothClass.Device.Major.AUDIO_VIDEO) {
                                        if (a2dp.getConnectionState(bondedDevice) ==
                                                BluetoothProfile.STATE_CONNECTED) {
                                            setDeviceStatus(bondedDevice,"Connected",pairedDevices,pairedAdapter);
                                            AppLogger.debug("BluetoothActivity","onServiceConnected: PROCESS_CONNECTION changing device status to connected");
                                        }
                                    }
                                }
                                bluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, proxy);
                            }
                        }
                        @Override
                        public void onServiceDisconnected(int profile) {
                            AppLogger.debug("BluetoothActivity","onServiceDisconnected: A2dp service disconnected");
                        }
                    },BluetoothProfile.A2DP
            );
        }
    }

    /**
     * Order matters: lists are cleared, discovery is restarted, the bonded set is reloaded, and
     * then connection states are applied on top of the fresh "Paired" entries.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @SuppressLint("SetTextI18n")
    public void scanDevices() {
        try {
            if(bluetoothAdapter.isEnabled()) {
                final Animation aniRotate = AnimationUtils.loadAnimation(this,R.anim.rotation);
                refreshLayout.setVisibility(View.VISIBLE);
                availableDevices.clear();
                availableAdapter.notifyDataSetChanged();
                // The paired list is cleared without a notify; the notify follows once the list is
                // rebuilt below.
                pairedDevices.clear();
                // Cancelling first makes startDiscovery begin a fresh inquiry instead of
                // continuing the old one.
                if (bluetoothAdapter.isDiscovering()) {
                    bluetoothAdapter.cancelDiscovery();
                }
                // A false result is handled as missing location access. The spinner only animates
                // when discovery actually started.
                boolean discoveryStarted = bluetoothAdapter.startDiscovery();
                if(discoveryStarted){
                    refreshButton.startAnimation(aniRotate);
                }
                else {
                    awaitingLocationPermission = true;
                    // Applies on API 24 and up. A value of 0 is PERMISSION_GRANTED, which leads to
                    // the settings check. Both other branches request the permission with code 1,
                    // and the answer arrives in onRequestPermissionsResult.
                    if (Build.VERSION.SDK_INT > 23) {
                        if (checkSelfPermission(Manifest.permission.
                                ACCESS_FINE_LOCATION) == 0) {
                            requestLocationAccess(getApplicationContext());
                        } else if (shouldShowRequestPermissionRationale(Manifest.permission.
                                ACCESS_FINE_LOCATION)) {
                            requestPermissions(new String[]
                                    {Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                        } else {
                            requestPermissions(new String[]
                                    {Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                        }
                    }
                }

                // The paired list is rebuilt even when discovery failed, so bonded devices are
                // still shown.
                bondedDevices = bluetoothAdapter.getBondedDevices();
                for (BluetoothDevice dev : bondedDevices) {
                    DeviceItem paired = new DeviceItem(dev.getName(), dev.getAddress(), "Paired");
                    Log.d("BluetoothActivity", "name & address is : "+dev.getName()+"/"+dev.getAddress());
                    if(!isInList(pairedDevices,dev.getAddress())) {
                        pairedDevices.add(paired);
                    }
                }
                pairedAdapter.notifyDataSetChanged();
                // Marks devices that are already connected on top of the fresh "Paired" entries.
                processConnection(null);
                pairedLayout.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
        }
    }


    public void refreshNetworks(View view) {
        scanDevices();
    }


    /**
     * Called from every onResume and undone in onPause. The filter covers exactly the actions
     * bluetoothReceiver handles.
     */
    public void registerBluetoothReceiver() {
        IntentFilter bluetoothFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        bluetoothFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        bluetoothFilter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
        bluetoothFilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        bluetoothFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        bluetoothFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        bluetoothFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        bluetoothFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(bluetoothReceiver, bluetoothFilter);
    }

    /**
     * Builds a themed generic message dialog whose OK button cancels it. The dialog is stored in
     * locationDialog so that turning GPS on, or pausing the activity, can dismiss it.
     */
    @SuppressLint("SetTextI18n")
    public final void showLocationDeniedDialog()
    {
        Context context = getApplicationContext();
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_generic_msg, null);
        TextView pTitle = view.findViewById(R.id.pTitle);
        TextView pMessage = view.findViewById(R.id.pMessage);
        pMessage.setTypeface(null, Typeface.NORMAL);
        DialogController.Builder mb = new DialogController.Builder(new ContextThemeWrapper(
                context, R.style.Theme_AlertDialog));
        mb.view = view;
        mb.cancelable = true;
        pTitle.setText(R.string.location_denied_title);
        pMessage.setText(R.string.location_denied_msg);
        DialogController.DialogCallback callback = DialogController::cancel;
        mb.positiveText = "OK";
        mb.positiveListener = callback;
        locationDialog = mb.create();
        locationDialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 1 is the location-settings resolution. Clearing resolutionStatus lets
        // requestLocationAccess ask again later. Cancel with location still off shows the denial
        // dialog, and OK rescans.
        if (requestCode == 1) {
            if (resolutionStatus != null) {
                resolutionStatus = null;
            }
            if (resultCode == RESULT_CANCELED && !LocationUtil.isLocationEnabled(
                    getApplicationContext())) {
                showLocationDeniedDialog();
            }
            else if (resultCode == RESULT_OK) {
                scanDevices();
            }
        }
    }

    /**
     * Sets up the views and the two list adapters over their lists, then gets the adapter and
     * wires the listeners. The location receiver registered at the end lives until onDestroy.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_bluetooth);

        bluetoothToggle = findViewById(R.id.toggle_bluetooth);
        discoverableToggle = findViewById(R.id.toggle_discoverable);

        pairedLayout = findViewById(R.id.paired_layout);
        availableLayout = findViewById(R.id.availableLayout);
        refreshLayout = findViewById(R.id.refresh_layout);
        discoverableLayout = findViewById(R.id.discoverable_layout);

        refreshButton = findViewById(R.id.refresh);

        pairedListView = findViewById(R.id.bluetooth_paired_list);
        pairedDevices = new ArrayList<>();
        pairedAdapter = new BluetoothDeviceAdapter(
                this, R.layout.single_row_bluetooth, pairedDevices);
        pairedListView.setAdapter(pairedAdapter);


        availableListView = findViewById(R.id.bluetooth_available_list);
        availableDevices = new ArrayList<>();
        availableAdapter = new BluetoothDeviceAdapter(
                this, R.layout.single_row_bluetooth, availableDevices);
        availableListView.setAdapter(availableAdapter);

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Without an adapter the screen cannot work, so it shows a toast and finishes.
        if (bluetoothAdapter == null) {
            Toast.makeText(this, "Device does not support Bluetooth", Toast.LENGTH_SHORT).show();
            finish();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 &&
                DeviceUtil.hasBleFeature()) {
            gattCallback = new BluetoothGattStateCallback(this);
        }

        // Turning on polls isEnabled for up to two seconds with one-second sleeps on the UI
        // thread. For example, the checks run at 0 s and 1 s, and the loop stops at 2 s.
        // Discoverability and scanning are then refreshed whether or not the adapter came up.
        bluetoothToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean enable) {
                try {
                    if (enable) {
                        AppLogger.debug("BluetoothActivity","bluetooth ON");
                        bluetoothAdapter.enable();
                        boolean success;
                        long endTime = System.currentTimeMillis() + 2000L;
                        for (success = false; System.currentTimeMillis() < endTime && !success;) {
                            success = bluetoothAdapter.isEnabled();
                            if (success) {
                                break;
                            }
                            try {
                                Thread.sleep(1000L);
                            } catch (InterruptedException e) {
                                Log.e("BluetoothActivity","onCheckedChanged: ",e);
                            }
                        }
                        updateDiscoverableState();
                        scanDevices();
                    }
                    else {
                        AppLogger.debug("BluetoothActivity","bluetooth OFF");
                        // Hides every section at once instead of waiting for the state broadcast.
                        bluetoothAdapter.disable();
                        discoverableLayout.setVisibility(View.GONE);
                        pairedLayout.setVisibility(View.GONE);
                        availableLayout.setVisibility(View.GONE);
                        refreshLayout.setVisibility(View.GONE);
                    }
                }catch(Exception e){
                }
            }
        });

        // The flag set by updateDiscoverableState separates code-driven changes from user taps. A
        // user switching on requests 120 seconds of visibility. A user switching off requests 1
        // second, so visibility lapses almost at once. A code-driven change only clears the flag.
        discoverableToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean enable) {
                try {
                    PreferenceStore.create(BluetoothActivity.this).putBoolean("isOnBluetoothActivity", true);
                    AppLogger.debug("BluetoothActivity","enable com.android.settings");
                    if(enable && !PreferenceStore.create(BluetoothActivity.this).getBoolean("isVisibilityAutomaticallyOn", false)) {
                        requestDiscoverable(120);
                    }
                    else if(!PreferenceStore.create(BluetoothActivity.this).getBoolean("isVisibilityAutomaticallyOn", false)) {
                        requestDiscoverable(1);
                    }
                    else {
                        AppLogger.debug("BluetoothActivity","press one more time to disable discoverability");
                        PreferenceStore.create(BluetoothActivity.this).putBoolean("isVisibilityAutomaticallyOn", false);
                    }
                }catch(Exception e){
                }
            }
        });

        // Taps on a "Connected" entry do nothing. A bonded device is connected, and a device that
        // is not bonded is paired first.
        pairedListView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try{
                    if(!pairedDevices.get(position).status.equals("Connected")) {
                        BluetoothDevice connectDevice = bluetoothAdapter.getRemoteDevice(pairedDevices.get(position).address);
                        AppLogger.debug("BluetoothActivity","setOnItemClickListener enable com.android.settings");
                        Log.d("BluetoothActivity","onItemClick: Trying to connect to device");
                        if(connectDevice.getBondState() == BluetoothDevice.BOND_BONDED){
                            AppLogger.debug("BluetoothActivity","onItemClick: device already paired, connecting");
                            processConnection(connectDevice);
                        }
                        else {
                            AppLogger.debug("BluetoothActivity","onItemClick: device not paired, pairing now");
                            pairDevice(BluetoothActivity.this, connectDevice);
                        }
                    }
                }catch(Exception e){
                }
            }
        });

        // The entry is labelled "Pairing..." at once. The bond broadcast later moves it to the
        // paired list, or clears the label on failure.
        availableListView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try{
                    BluetoothDevice dev = bluetoothAdapter.getRemoteDevice(
                            availableDevices.get(position).address);
                    setDeviceStatus(dev,"Pairing...",availableDevices,availableAdapter);
                    PreferenceStore.create(BluetoothActivity.this).putBoolean("isOnBluetoothActivity", true);
                    AppLogger.debug("BluetoothActivity","onItemClick enable com.android.settings");
                    pairDevice(BluetoothActivity.this, dev);
                }catch(Exception e){
                }

            }
        });

        // The device and its name are read before the dialog is built. OK hands the device to the
        // confirm listener, and returning true consumes the long press so no normal click follows.
        pairedListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                final String selected = pairedDevices.get(position).name;
                final BluetoothDevice item = bluetoothAdapter.getRemoteDevice(pairedDevices.get(position).address);
                try {
                    LayoutInflater factory = LayoutInflater.from(BluetoothActivity.this);
                    final View textEntryView = factory.inflate(R.layout.unpair_bluetooth_alert, null);
                    AlertDialog.Builder alertbox = new AlertDialog.Builder(BluetoothActivity.this);
                    alertbox.setView(textEntryView);
                    TextView messageText = (TextView)textEntryView.findViewById(R.id.bMessage);
                    String alertMsg = "Do you want to unpair bluetooth device "+selected;
                    messageText.setText(alertMsg);

                    alertbox.setCancelable(true);
                    alertbox.setPositiveButton("OK", new BluetoothPairConfirmListener(BluetoothActivity.this,item));
                    alertbox.setNegativeButton("Cancel", new BluetoothCancelListener(BluetoothActivity.this));
                    alertbox.create().show();
                } catch (Exception e ) {
                }
                return true;
            }
        });
        // Dismisses the denial dialog once the GPS provider is turned on while this activity
        // exists.
        locationReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                LocationManager locationManager =
                        (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) &&
                        locationDialog != null) {
                    locationDialog.cancel();
                }
            }
        };
        registerReceiver(locationReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(locationReceiver);
    }

    /**
     * Paired with registerBluetoothReceiver in onResume. The catch covers a receiver that was
     * never registered. Open dialogs are dismissed so they do not outlive the visible screen.
     */
    @Override
    public void onPause() {
        super.onPause();
        if(bluetoothReceiver != null) {
            try {
                unregisterReceiver(bluetoothReceiver);
            } catch(Exception e) {
                AppLogger.error("BluetoothActivity", "Exception in unregisterReceiver",e);
            }
        }
        if (locationDialog != null) {
            locationDialog.cancel();
        }
    }

    /**
     * Only the first grant result is read and the request code is not checked. A denial shows the
     * dialog, and a grant moves on to the location-settings check.
     */
    @SuppressLint("WrongConstant")
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                showLocationDeniedDialog();
            } else {
                requestLocationAccess(getApplicationContext());
            }
        }
    }

    /**
     * Resets the pairing flag, syncs both toggles with the adapter, then registers the receiver.
     * After a failed discovery, a rescan waits until location is on and the permission is held;
     * otherwise every resume rescans.
     */
    public void onResume(){
        super.onResume();
        try {
            new PreferenceStore(getApplicationContext()).putBoolean("isOnBluetoothActivity", false);
            updateBluetoothState();
            updateDiscoverableState();
            registerBluetoothReceiver();
            if (awaitingLocationPermission) {
                if (LocationUtil.isLocationEnabled(getApplicationContext()) && DeviceUtil.hasLocationPermission()) {
                    scanDevices();
                }
            }
            else {
                scanDevices();
            }
        }
        catch(Exception e){
        }
    }

    /**
     * Stops any running inquiry when the screen is no longer visible and clears the flag that
     * marks this screen as active.
     */
    @Override
    public void onStop() {
        super.onStop();
        try {
            Log.d("BluetoothActivity","onStop");
            if (bluetoothAdapter.isDiscovering()) {
                bluetoothAdapter.cancelDiscovery();
            }
            Log.d("BluetoothActivity","disable com.android.settings");
            new PreferenceStore(getApplicationContext()).putBoolean("isOnBluetoothActivity", false);
        }
        catch (Exception e) {
            AppLogger.error("BluetoothActivity", "onStop exception",e);
        }
    }

}
