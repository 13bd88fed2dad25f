// Stand-in for the Play Store package-update service interface the DPC support library binds to
// (action com.google.android.finsky.BIND_PACKAGE_UPDATE_SERVICE; AIDL not served by any registry).
// Its transaction protocol is not known, so the stand-in proxy refuses every call and the caller
// takes its "remote failure" path.
package com.google.android.apps.work.dpcsupport;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

public interface IPackageUpdateService {

    Bundle startPackageUpdate(String packageName, Bundle parameters) throws RemoteException;

    abstract class Stub {
        public static IPackageUpdateService asInterface(final IBinder binder) {
            return new IPackageUpdateService() {
                @Override
                public Bundle startPackageUpdate(String packageName, Bundle parameters) throws RemoteException {
                    throw new RemoteException("Package update service is not available (stand-in).");
                }
            };
        }
    }
}
