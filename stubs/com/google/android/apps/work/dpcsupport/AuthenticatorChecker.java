// Stand-in for the DPC support library (com.google.android.apps.work.dpcsupport, not served by any
// registry): tells whether the managed Google Play work-account authenticator is enabled.
package com.google.android.apps.work.dpcsupport;

import android.content.ComponentName;
import android.content.Context;

public class AuthenticatorChecker {
    public static final String WORK_ACCOUNT_TYPE = "com.google.work";

    public final Context context;
    public final ComponentName adminComponent;
    public final AuthenticatorHelper authenticatorHelper;
    public final AccountStore accountStore;

    public AuthenticatorChecker(Context context, ComponentName adminComponent,
                                AuthenticatorHelper authenticatorHelper, AccountStore accountStore) {
        this.context = context;
        this.adminComponent = adminComponent;
        this.authenticatorHelper = authenticatorHelper;
        this.accountStore = accountStore;
    }

    public boolean isEnabled() {
        return authenticatorHelper.hasAuthenticator(WORK_ACCOUNT_TYPE);
    }
}
