/*
 * Runnable that sets one app's runtime permission grant state through the owning
 * AppPermissionPolicy's DevicePolicyManager and admin component. It skips the call when the
 * current state already matches, apart from the location case described inside run.
 */
package app.policy;

import app.log.AppLogger;
import app.util.PreferenceStore;

public class GrantPermissionTask implements Runnable {
    public final AppPermissionPolicy owner;
    public final String packageName;
    public final String permission;
    /**
     * Passed straight to setPermissionGrantState and compared with the current state; 2 is the
     * denied state.
     */
    public final int grantState;

    public GrantPermissionTask(AppPermissionPolicy owner, String packageName, String permission, int grantState) {
        this.owner = owner;
        this.packageName = packageName;
        this.permission = permission;
        this.grantState = grantState;
    }

    @Override
    public void run() {
        try {

            // Skip when the state already matches, except for a location permission that is
            // re-applied as denied (2) while location sharing is disabled.
            if (owner.devicePolicyManager.getPermissionGrantState(owner.adminComponent, packageName, permission) == grantState) {
                boolean isLocationPermission = permission.equals("android.permission.ACCESS_FINE_LOCATION")
                        || permission.equals("android.permission.ACCESS_COARSE_LOCATION");
                // Returns unless all three conditions hold, and a missing "allowLocationSharing"
                // preference reads as true. Example: coarse location, current state 2, wanted 2,
                // sharing false, so the state is re-applied.
                if (!(isLocationPermission && !PreferenceStore.getInstance().getBoolean("allowLocationSharing", true) && grantState == 2)) {
                    return;
                }
            }
            owner.devicePolicyManager.setPermissionGrantState(owner.adminComponent, packageName, permission, grantState);
            AppLogger.debug("AppPermissionPolicy", "grant permission success ", packageName, permission, grantState);
        } catch (Exception e) {
            AppLogger.error("AppPermissionPolicy", "grant permission failed ", packageName, permission, e);
        }
    }
}
