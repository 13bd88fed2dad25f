// Stand-in for the DPC support library (com.google.android.apps.work.dpcsupport, not served by any
// registry): holds what the provisioning task needs to stop enroller accounts from syncing.
package com.google.android.apps.work.dpcsupport;

import android.accounts.AccountManager;
import android.content.Context;

public class EnrollerSyncDisabler {
    public final ManagementMode managementMode;
    public final AccountManager accountManager;

    public EnrollerSyncDisabler(Context context, ManagementMode managementMode) {
        this.managementMode = managementMode;
        this.accountManager = AccountManager.get(context);
    }
}
