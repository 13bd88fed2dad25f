// Stand-in for the DPC support library (com.google.android.apps.work.dpcsupport, not served by any
// registry): the callback of the working-environment check (WorkingEnvironmentCallback in the
// library's public API). Only the members and error values the app's copy uses.
package com.google.android.apps.work.dpcsupport;

public abstract class ProvisioningCallback {

    public enum ProvisioningError {
        FAILED_PRECONDITION,
        PLAY_STORE_NOT_FOUND,
        PLAY_STORE_OUTDATED,
        PLAY_STORE_SIGNATURE_MISMATCH,
        PLAY_STORE_DOWNLOAD_TIMEOUT,
        PLAY_STORE_DOWNLOAD_FAILED,
        PLAY_SERVICES_NOT_FOUND,
        PLAY_SERVICES_UPDATE_CONNECTION_FAILED,
        PLAY_SERVICES_UPDATE_FAILED_TO_START,
        PLAY_SERVICES_UPDATE_REMOTE_FAILURE,
        PLAY_SERVICES_PACKAGE_UPDATE_FAILED,
        PLAY_SERVICES_SESSION_NOT_FOUND,
        PLAY_SERVICES_UPDATE_TIMEOUT,
        CHECKIN_TIMEOUT,
        CHECKIN_COMPLETE_BUT_NO_ANDROID_ID_FOUND
    }

    public abstract void onSuccess();

    public abstract void onError(ProvisioningError error);

    public void onException(ProvisioningError error, Throwable cause) {
        onError(error);
    }

    public void onProgress(float progress) {
    }
}
