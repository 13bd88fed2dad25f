// Stand-in for the DPC support library (com.google.android.apps.work.dpcsupport, not served by any
// registry): the helper the app calls (obfuscated as dpc.support.e0) to apply the library's default
// settings, i.e. enable the default system apps of a managed profile. The library's list of apps is
// not known, so the stand-in enables none; it only records that it was asked.
package com.google.android.apps.work.dpcsupport;

import android.content.ComponentName;
import android.content.Context;

public class SystemAppsEnabler {
    public final Context context;
    public final ComponentName adminComponent;
    public boolean applied = false;

    public SystemAppsEnabler(Context context, ComponentName adminComponent) {
        this.context = context;
        this.adminComponent = adminComponent;
    }

    public void enableSystemApps() {
        applied = true;
    }
}
