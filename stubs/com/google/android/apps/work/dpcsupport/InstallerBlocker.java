// Stand-in for the DPC support library (com.google.android.apps.work.dpcsupport, not served by any
// registry): holds what the provisioning task needs to hide blocked installers. The library's own
// block list is not known, so the stand-in blocks none.
package com.google.android.apps.work.dpcsupport;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

public class InstallerBlocker {
    public static final String[] BLACKLISTED_INSTALLERS = new String[0];

    public final Context context;
    public final ComponentName adminComponent;
    public final DevicePolicyManager devicePolicyManager;

    public InstallerBlocker(Context context, ComponentName adminComponent) {
        this.context = context;
        this.adminComponent = adminComponent;
        this.devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }
}
