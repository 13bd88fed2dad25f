// Stand-in for the DPC support library (com.google.android.apps.work.dpcsupport, not served by any
// registry): posts every ProvisioningCallback call to the given handler (the counterpart of
// MainThreadAccountCallback).
package com.google.android.apps.work.dpcsupport;

import android.os.Handler;

public class MainThreadProvisioningCallback extends ProvisioningCallback {
    public final Handler handler;
    public final ProvisioningCallback callback;

    public MainThreadProvisioningCallback(Handler handler, ProvisioningCallback callback) {
        this.handler = handler;
        this.callback = callback;
    }

    @Override
    public void onSuccess() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess();
            }
        });
    }

    @Override
    public void onError(final ProvisioningError error) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onError(error);
            }
        });
    }

    @Override
    public void onException(final ProvisioningError error, final Throwable cause) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onException(error, cause);
            }
        });
    }

    @Override
    public void onProgress(final float progress) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onProgress(progress);
            }
        });
    }
}
