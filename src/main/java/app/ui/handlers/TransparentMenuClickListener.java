/*
 * Dialog item handler for the kiosk quick-settings menu shown over the transparent settings
 * activity. The which value is treated as a menu item resource id, and each id maps to one action:
 * opening an in-app settings screen, syncing, leaving kiosk, or changing a device feature through
 * KioskUtil. Ids not listed do nothing.
 */
package app.ui.handlers;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;

import com.velvivel.hexnodemdm.R;
import com.velvivel.mdm.bluetooth.BluetoothActivity;
import com.velvivel.mdm.ui.HotspotActivity;
import com.velvivel.mdm.ui.KioskExitActivity;
import com.velvivel.mdm.ui.MdmSettingsActivity;
import com.velvivel.mdm.ui.PermissionsListActivity;
import com.velvivel.mdm.ui.TransparentSettingsActivity;
import com.velvivel.mdm.ui.WifiActivity;

import app.util.DeviceUtil;
import app.util.KioskUtil;
import app.util.PreferenceStore;

import java.util.Date;

public class TransparentMenuClickListener implements DialogInterface.OnClickListener {

    private final TransparentSettingsActivity activity;

    public TransparentMenuClickListener(@NonNull final TransparentSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(@NonNull DialogInterface dialog, @IdRes int which) {
        // The time and id of the pick are stored only when DeviceUtil.isSamsung() returns true, before the action
        // runs.
        if (DeviceUtil.isSamsung()) {
            PreferenceStore.getInstance().putLong("optionClickFromTransparentActivityTime", new Date().getTime());
            PreferenceStore.getInstance().putInt("optionClickFromTransparentActivityId", which);
        }
        switch (which) {
            case R.id.menu_wifi:
                // From Android 10, an app that is not device owner gets the system Wi-Fi panel
                // instead of the in-app Wi-Fi screen.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !DeviceUtil.isDeviceOwner(activity)) {
                    activity.startActivity(new Intent(Settings.Panel.ACTION_WIFI));
                } else {
                    activity.openSettingsActivity(WifiActivity.class);
                }
                break;
            case R.id.menu_hotspot:
                activity.openSettingsActivity(HotspotActivity.class);
                break;
            case R.id.menu_bluetooth:
                activity.openSettingsActivity(BluetoothActivity.class);
                break;
            case R.id.menu_permissions:
                activity.openSettingsActivity(PermissionsListActivity.class);
                break;
            case R.id.menu_about:
                activity.openSettingsActivity(MdmSettingsActivity.class);
                break;
            case R.id.menu_sync:
                DeviceUtil.syncDevice();
                break;
            case R.id.kiosk_exit:
                activity.openSettingsActivity(KioskExitActivity.class);
                // The transparent activity is finished after the exit screen is started, so it
                // does not stay in the back stack beneath it.
                activity.finish();
                break;
            case R.id.menu_brightness:
                // launchPending is set on the activity before the brightness dialog is shown.
                activity.launchPending = true;
                KioskUtil.showBrightnessDialog(activity);
                break;
            case R.id.menu_mobile_data:
                // When the manufacturer is reported as exactly "HUAWEI" (case-sensitive), the
                // mobile data item opens the network type settings instead.
                if (Build.MANUFACTURER.equals("HUAWEI")) {
                    KioskUtil.startMobileDataActivity(activity, activity.networkTypeSettings);
                } else {
                    KioskUtil.startMobileDataActivity(activity, activity.mobileDataSettings);
                }
                break;
            case R.id.menu_network_type:
                KioskUtil.startMobileDataActivity(activity, activity.networkTypeSettings);
                break;
            case R.id.menu_airplane:
                KioskUtil.setAirplaneMode(activity);
                break;
            case R.id.menu_torch:
                KioskUtil.toggleTorch();
                break;
            case R.id.menu_loc_checkin:
                // pendingSettings is set before the location push. If pushLocation hands back a
                // resolvable status, the system resolution screen starts with request code 1, and
                // its result returns to the activity.
                activity.pendingSettings = true;
                KioskUtil.pushLocation(activity, status -> {
                    try {
                        status.startResolutionForResult(activity, 1);
                    } catch (IntentSender.SendIntentException e) {
                        // A resolution that cannot be started is only logged; nothing else runs.
                        Log.e("TransparentSettingsActy", "onClick: ", e);
                    }
                });
                break;
            default:
                break;
        }
    }
}
