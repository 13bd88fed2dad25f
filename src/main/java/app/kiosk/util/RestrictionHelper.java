package app.kiosk.util;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;

import com.velvivel.mdm.VelvivelApplication;
import com.velvivel.mdm.ui.VpnActivationActivity;

import app.log.AppLogger;
import app.util.PreferenceStore;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Data restriction (VPN) helper. The restriction payload is kept as JSON under the
 * "restrictionPayload" preference: "restrictedAppsInfo" (a JSON-array string of
 * {pkgName, wiFiBlocked, mobileBlocked}), "DeviceWiFiBlocked", "DeviceMobileBlocked" and
 * "excludedApps". HexVpnService builds its tunnel from it.
 */
public class RestrictionHelper {

    private static final String TAG = "RestrictionHelper";

    /**
     * The stored restriction payload, or null when no data restriction is configured.
     */
    public static String getRestrictionData() {
        return PreferenceStore.getInstance().getString("restrictionPayload", null);
    }

    /**
     * The stored restriction payload as JSON. Null when none is stored or it cannot be parsed.
     */
    public static JSONObject getRestrictionPayload(Context context) {
        String data = PreferenceStore.create(context).getString("restrictionPayload", null);
        if (data == null) {
            return null;
        }
        try {
            return new JSONObject(data);
        } catch (Exception e) {
            AppLogger.error(TAG, "getRestrictionPayload: ", e);
            return null;
        }
    }

    /**
     * True when the restriction payload names the package, in the per-app list
     * (restrictedAppsInfo) or in the device-wide exclusions (excludedApps), so the tunnel has to
     * be rebuilt after the package is installed.
     */
    public static boolean isRestrictedApp(String packageName) {
        JSONObject payload = getRestrictionPayload(VelvivelApplication.context);
        if (payload == null || packageName == null) {
            return false;
        }
        try {
            JSONArray appsInfo = new JSONArray(payload.optString("restrictedAppsInfo", "[]"));
            for (int i = 0; i < appsInfo.length(); i++) {
                if (packageName.equals(appsInfo.getJSONObject(i).optString("pkgName"))) {
                    return true;
                }
            }
            JSONArray excludedApps = payload.optJSONArray("excludedApps");
            for (int i = 0; excludedApps != null && i < excludedApps.length(); i++) {
                if (packageName.equals(excludedApps.optString(i))) {
                    return true;
                }
            }
        } catch (Exception e) {
            AppLogger.error(TAG, "isRestrictedApp: ", e);
        }
        return false;
    }

    /**
     * Opens the VPN consent screen when a restriction is configured and the user has not yet
     * allowed this app's VPN.
     */
    public static void checkVpnActivation(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || getRestrictionData() == null) {
            return;
        }
        try {
            if (VpnService.prepare(context) != null) {
                AppLogger.debug(TAG, "checkVpnActivation: VPN consent missing");
                Intent intent = new Intent(context, VpnActivationActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("message", "Your administrator restricts data usage on this device. Allow the VPN connection to apply the restriction.");
                context.startActivity(intent);
            }
        } catch (Exception e) {
            AppLogger.error(TAG, "checkVpnActivation: ", e);
        }
    }
}
