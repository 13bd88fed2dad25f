// Stand-in for the DPC support library (com.google.android.apps.work.dpcsupport, not served by any
// registry): the options of the working-environment check. It keeps the values the app passes
// (WorkAccountCreator: 81531400, true, 12800000, true, false, null).
package com.google.android.apps.work.dpcsupport;

public class ProvisioningOptions {
    /** Play Store version code to download or update to (raised to the library floor). */
    public final int preferredVersion;
    /** Whether the Play Store update request is made as an authenticated user. */
    public final boolean authenticated;
    /** Play Services version code the environment needs. */
    public final int minPlayServicesVersion;
    public final boolean updatePlayServices;
    public final boolean waitForCheckin;
    public final Object extras;

    public ProvisioningOptions(int preferredVersion, boolean authenticated, int minPlayServicesVersion,
                               boolean updatePlayServices, boolean waitForCheckin, Object extras) {
        this.preferredVersion = preferredVersion;
        this.authenticated = authenticated;
        this.minPlayServicesVersion = minPlayServicesVersion;
        this.updatePlayServices = updatePlayServices;
        this.waitForCheckin = waitForCheckin;
        this.extras = extras;
    }
}
