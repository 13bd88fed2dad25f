// Stand-in for the DPC support library's managed-configurations proxy service
// (com.google.android.apps.work.dpcsupport.ManagedConfigurationsProxy, which ProxyServiceVerifier
// expects in the manifest). Messages go to the app's copy of the library's handler,
// dpc.support.AppRestrictionsHandler.
package com.google.android.apps.work.dpcsupport;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Messenger;

import dpc.support.AppRestrictionsHandler;

public class ManagedConfigurationsProxy extends Service {
    private Messenger messenger;

    @Override
    public void onCreate() {
        super.onCreate();
        messenger = new Messenger(new AppRestrictionsHandler(this));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }
}
