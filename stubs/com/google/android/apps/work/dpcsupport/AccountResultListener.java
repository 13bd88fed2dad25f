// Stand-in for the DPC support library (com.google.android.apps.work.dpcsupport, not served by any
// registry): the callback of the remove-work-accounts task. Only the members the app's copy calls.
package com.google.android.apps.work.dpcsupport;

public abstract class AccountResultListener {

    public enum RemoveAccountError {
        FAILED_PRECONDITION,
        EXCEPTION_REMOVING_ACCOUNT
    }

    public abstract void onSuccess();

    public abstract void onError(RemoveAccountError error);

    public void onErrorWithCause(RemoveAccountError error, Throwable cause) {
        onError(error);
    }
}
