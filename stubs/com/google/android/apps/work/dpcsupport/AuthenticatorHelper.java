// Stand-in for the DPC support library (com.google.android.apps.work.dpcsupport, not served by any
// registry): looks up the account authenticators registered on the device.
package com.google.android.apps.work.dpcsupport;

import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.content.Context;

public class AuthenticatorHelper {
    public final Context context;

    public AuthenticatorHelper(Context context) {
        this.context = context;
    }

    public boolean hasAuthenticator(String accountType) {
        for (AuthenticatorDescription description : AccountManager.get(context).getAuthenticatorTypes()) {
            if (accountType.equals(description.type)) {
                return true;
            }
        }
        return false;
    }
}
