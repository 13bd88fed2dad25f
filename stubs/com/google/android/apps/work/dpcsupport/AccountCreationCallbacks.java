// Stand-in for the DPC support library (com.google.android.apps.work.dpcsupport, not served by any
// registry): the callback the work-account task reports to (WorkAccountAddedCallback in the
// library's public API). Only the members the app's copy of the library calls.
package com.google.android.apps.work.dpcsupport;

import android.accounts.Account;

public abstract class AccountCreationCallbacks {

    public enum AddAccountError {
        EMPTY_TOKEN,
        EXCEPTION_ADDING_ACCOUNT,
        FAILED_PRECONDITION
    }

    public abstract void onAccountAdded(Account account, String deviceHint);

    public abstract void onAccountError(AddAccountError error);

    public void onAccountException(AddAccountError error, Throwable cause) {
        onAccountError(error);
    }

    // The task (AddAccountTask) reports under these names.
    public final void onSuccess(Account account, String deviceHint) {
        onAccountAdded(account, deviceHint);
    }

    public final void onError(AddAccountError error) {
        onAccountError(error);
    }

    public final void onErrorWithCause(AddAccountError error, Throwable cause) {
        onAccountException(error, cause);
    }
}
