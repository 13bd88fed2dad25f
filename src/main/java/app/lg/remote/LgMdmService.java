/*
 * Client side of a Binder interface to a remote device-management service, identified by the
 * descriptor string written into every call. Callers obtain an implementation through
 * Stub.asInterface. That call either returns the service's own object in the same process or wraps
 * the remote IBinder in Proxy. Each Proxy method marshals its arguments into a Parcel, performs a
 * synchronous transaction with a fixed code and rethrows any exception the service reports. Codes
 * and argument order must match the service side, which reads the Parcel positionally.
 */
package app.lg.remote;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Every setter returns nothing, so a call signals success only by not throwing RemoteException.
 */
public interface LgMdmService extends IInterface {
    void setKioskMode(boolean value) throws RemoteException;

    void setCameraDisabled(boolean value) throws RemoteException;

    void setWifiDisabled(boolean value) throws RemoteException;

    void setBluetoothEnabled(boolean value) throws RemoteException;

    void setLicenseKey(String key) throws RemoteException;

    void setDebugFlag(String name, boolean value) throws RemoteException;

    void setProfileName(String name) throws RemoteException;

    void setLocationEnabled(boolean value) throws RemoteException;

    void setUsbEnabled(boolean value) throws RemoteException;

    void setNfcEnabled(boolean value) throws RemoteException;

    void setAutoUpdate(boolean value) throws RemoteException;

    /**
     * Nested Binder base that groups the client Proxy and the asInterface factory.
     */
    public static abstract class Stub extends Binder implements LgMdmService {
        /**
         * Each method owns one transaction code. The codes in use are 1 to 4 and 7 to 13, and no
         * method here sends 5 or 6.
         */
        public static class Proxy implements LgMdmService {
            public IBinder binder;

            public Proxy(IBinder binder) {
                this.binder = binder;
            }

            public IBinder asBinder() {
                return this.binder;
            }

            /**
             * Pattern shared by every method. Write the interface token first so the service can
             * check the descriptor, then the arguments. Transact with flags 0, so the call blocks
             * until the service replies, then call readException to rethrow a remote failure. Both
             * parcels are recycled in finally, even when transact or readException throws.
             */
            public void setLicenseKey(String key) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.velvivel.mdm.lg.ILGMDMService");
                    data.writeString(key);
                    this.binder.transact(1, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * The name is written before the flag, so the service must read them in that order.
             * The flag travels as an int, 1 for true and 0 for false, under code 10.
             */
            public void setDebugFlag(String name, boolean value) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int i = 1;
                try {
                    data.writeInterfaceToken("com.velvivel.mdm.lg.ILGMDMService");
                    data.writeString(name);
                    if (!value) {
                        i = 0;
                    }
                    data.writeInt(i);
                    this.binder.transact(10, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Same shape as setLicenseKey, with the name as the only argument, under code 3.
             */
            public void setProfileName(String name) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.velvivel.mdm.lg.ILGMDMService");
                    data.writeString(name);
                    this.binder.transact(3, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Booleans travel as an int: i starts at 1 and drops to 0 when value is false, so
             * setLocationEnabled(false) writes 0 under code 2.
             */
            public void setLocationEnabled(boolean value) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int i = 1;
                try {
                    data.writeInterfaceToken("com.velvivel.mdm.lg.ILGMDMService");
                    if (!value) {
                        i = 0;
                    }
                    data.writeInt(i);
                    this.binder.transact(2, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Boolean sent as 1 or 0 under code 4.
             */
            public void setBluetoothEnabled(boolean value) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int i = 1;
                try {
                    data.writeInterfaceToken("com.velvivel.mdm.lg.ILGMDMService");
                    if (!value) {
                        i = 0;
                    }
                    data.writeInt(i);
                    this.binder.transact(4, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Boolean sent as 1 or 0 under code 7.
             */
            public void setUsbEnabled(boolean value) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int i = 1;
                try {
                    data.writeInterfaceToken("com.velvivel.mdm.lg.ILGMDMService");
                    if (!value) {
                        i = 0;
                    }
                    data.writeInt(i);
                    this.binder.transact(7, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * 1 always stands for true regardless of the name's sense. So setCameraDisabled(true)
             * sends 1 under code 8, just as setUsbEnabled(true) sends 1 under code 7.
             */
            public void setCameraDisabled(boolean value) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int i = 1;
                try {
                    data.writeInterfaceToken("com.velvivel.mdm.lg.ILGMDMService");
                    if (!value) {
                        i = 0;
                    }
                    data.writeInt(i);
                    this.binder.transact(8, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Boolean sent as 1 or 0 under code 9.
             */
            public void setNfcEnabled(boolean value) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int i = 1;
                try {
                    data.writeInterfaceToken("com.velvivel.mdm.lg.ILGMDMService");
                    if (!value) {
                        i = 0;
                    }
                    data.writeInt(i);
                    this.binder.transact(9, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Boolean sent as 1 or 0 under code 12.
             */
            public void setKioskMode(boolean value) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int i = 1;
                try {
                    data.writeInterfaceToken("com.velvivel.mdm.lg.ILGMDMService");
                    if (!value) {
                        i = 0;
                    }
                    data.writeInt(i);
                    this.binder.transact(12, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * As with the camera setter, setWifiDisabled(true) sends 1, here under code 11.
             */
            public void setWifiDisabled(boolean value) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int i = 1;
                try {
                    data.writeInterfaceToken("com.velvivel.mdm.lg.ILGMDMService");
                    if (!value) {
                        i = 0;
                    }
                    data.writeInt(i);
                    this.binder.transact(11, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Boolean sent as 1 or 0 under code 13.
             */
            public void setAutoUpdate(boolean value) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int i = 1;
                try {
                    data.writeInterfaceToken("com.velvivel.mdm.lg.ILGMDMService");
                    if (!value) {
                        i = 0;
                    }
                    data.writeInt(i);
                    this.binder.transact(13, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        /**
         * Returns null for a null binder. queryLocalInterface yields an object only when a
         * same-process Binder registered this descriptor. That object is returned directly,
         * skipping marshalling; any other binder is wrapped in a new Proxy on each call.
         */
        public static LgMdmService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface("com.velvivel.mdm.lg.ILGMDMService");
            return (localInterface == null || !(localInterface instanceof LgMdmService)) ? new Proxy(binder) : (LgMdmService) localInterface;
        }
    }
}
