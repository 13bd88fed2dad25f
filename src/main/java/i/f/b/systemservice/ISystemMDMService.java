/*
 * Binder interface for a separate system-level MDM service, plus the client side that calls it.
 * Stub.asInterface returns the local object when the binder lives in this process and otherwise
 * wraps it in Proxy. Proxy turns each method into one transact call: interface token, arguments in
 * declared order, a fixed transaction code, then readException to surface remote errors. Codes 1
 * to 12 are each used once and must match what the service expects. Methods declared without
 * throws RemoteException rethrow it unchecked through sneakyThrow.
 */
package i.f.b.systemservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The method order here differs from the transaction code order in Proxy, so match calls by name,
 * not by position.
 */
public interface ISystemMDMService extends IInterface {
    /**
     * addBlockedApp, disableApp, enableApp, setLocked and setStatusBarMode omit throws
     * RemoteException, yet their proxies still let it escape.
     */
    void addBlockedApp(String pkgName);
    void applySystemUpdate(String updateZipPath) throws RemoteException;
    void applyLimits(int maxApks, int su, int maxSteps) throws RemoteException;
    void clearState() throws RemoteException;
    void disableApp(String pkgName);
    void enableApp(String pkgName);
    boolean isAccessible() throws RemoteException;
    boolean isProvisioned() throws RemoteException;
    void reset() throws RemoteException;
    void setLocked(boolean lock);
    void setStatusBarMode(int mode);
    void uninstallApp(String pkgName) throws RemoteException;

    /**
     * Abstract Binder base whose static asInterface converts an IBinder, such as one from a
     * service connection, into this interface.
     */
    abstract class Stub extends Binder implements ISystemMDMService {
        /**
         * Null in gives null out. queryLocalInterface finds an object only when a binder in this
         * process was attached with this same descriptor, which lets in-process calls skip
         * parceling.
         */
        public static ISystemMDMService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface("com.velvivel.mdm.system.SystemMDMService");
            // The instanceof check also rejects a local object registered under this descriptor
            // that does not implement this interface.
            if (iin != null && iin instanceof ISystemMDMService) {
                return (ISystemMDMService) iin;
            }
            // A new Proxy is built on each call; it holds no state besides the binder.
            return new Proxy(obj);
        }

        public static class Proxy implements ISystemMDMService {
            /**
             * The remote binder that every transact goes through; asBinder hands back this same
             * object.
             */
            public IBinder remote;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void disableApp(String pkgName) {
                try {
                    // Both parcels come from a shared pool and are recycled in finally, so they
                    // are returned even when transact or readException throws; neither may be
                    // touched after recycle.
                    Parcel _data = Parcel.obtain();
                    Parcel _reply = Parcel.obtain();
                    try {
                        // The token lets the receiving side check that the call targets this
                        // interface before it reads the package name.
                        _data.writeInterfaceToken("com.velvivel.mdm.system.SystemMDMService");
                        _data.writeString(pkgName);
                        // Flag 0 makes the call synchronous, so this thread blocks until the
                        // service replies.
                        this.remote.transact(1, _data, _reply, 0);
                        // Rethrows on this thread an exception the service wrote into the reply,
                        // for example a SecurityException.
                        _reply.readException();
                    } finally {
                        _reply.recycle();
                        _data.recycle();
                    }
                } catch (RemoteException e) {
                    // Java rejects a catch of RemoteException around a call that does not declare
                    // it, so callers must catch Exception or Throwable to handle a dead or failing
                    // service here.
                    throw sneakyThrow(e);
                }
            }

            @Override
            public void enableApp(String pkgName) {
                try {
                    Parcel _data = Parcel.obtain();
                    Parcel _reply = Parcel.obtain();
                    try {
                        _data.writeInterfaceToken("com.velvivel.mdm.system.SystemMDMService");
                        _data.writeString(pkgName);
                        // Same layout as disableApp, differing only in transaction code 2.
                        this.remote.transact(2, _data, _reply, 0);
                        _reply.readException();
                    } finally {
                        _reply.recycle();
                        _data.recycle();
                    }
                } catch (RemoteException e) {
                    throw sneakyThrow(e);
                }
            }

            @Override
            public void clearState() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.velvivel.mdm.system.SystemMDMService");
                    // Sends only the token, with no arguments, as transaction 3.
                    this.remote.transact(3, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void reset() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.velvivel.mdm.system.SystemMDMService");
                    // Also argument-free, sent as transaction 4.
                    this.remote.transact(4, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void uninstallApp(String pkgName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.velvivel.mdm.system.SystemMDMService");
                    _data.writeString(pkgName);
                    // Transaction 5; because this method declares RemoteException, callers can
                    // catch it directly.
                    this.remote.transact(5, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean isProvisioned() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.velvivel.mdm.system.SystemMDMService");
                    this.remote.transact(6, _data, _reply, 0);
                    _reply.readException();
                    // The reply holds an int after the exception header; any non-zero value reads
                    // as true, so 1 gives true and 0 gives false.
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean isAccessible() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.velvivel.mdm.system.SystemMDMService");
                    this.remote.transact(7, _data, _reply, 0);
                    _reply.readException();
                    // Same reply handling as isProvisioned, under transaction 7.
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setLocked(boolean lock) {
                try {
                    int i = 0;
                    Parcel _data = Parcel.obtain();
                    Parcel _reply = Parcel.obtain();
                    try {
                        _data.writeInterfaceToken("com.velvivel.mdm.system.SystemMDMService");
                        // The boolean travels as an int: true becomes 1 and false stays 0.
                        if (lock) {
                            i = 1;
                        }
                        _data.writeInt(i);
                        this.remote.transact(8, _data, _reply, 0);
                        _reply.readException();
                    } finally {
                        _reply.recycle();
                        _data.recycle();
                    }
                } catch (RemoteException e) {
                    throw sneakyThrow(e);
                }
            }

            @Override
            public void setStatusBarMode(int mode) {
                try {
                    Parcel _data = Parcel.obtain();
                    Parcel _reply = Parcel.obtain();
                    try {
                        _data.writeInterfaceToken("com.velvivel.mdm.system.SystemMDMService");
                        // The mode is passed through unchanged, with no range check on this side,
                        // under transaction 9.
                        _data.writeInt(mode);
                        this.remote.transact(9, _data, _reply, 0);
                        _reply.readException();
                    } finally {
                        _reply.recycle();
                        _data.recycle();
                    }
                } catch (RemoteException e) {
                    throw sneakyThrow(e);
                }
            }

            @Override
            public void applyLimits(int maxApks, int usage, int minWallpaper) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.velvivel.mdm.system.SystemMDMService");
                    // The three ints are written in parameter order and must be read back in that
                    // order; since all three are int, swapping two writes would silently swap
                    // their meanings.
                    _data.writeInt(maxApks);
                    _data.writeInt(usage);
                    _data.writeInt(minWallpaper);
                    this.remote.transact(10, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void addBlockedApp(String pkgName) {
                try {
                    Parcel _data = Parcel.obtain();
                    Parcel _reply = Parcel.obtain();
                    try {
                        _data.writeInterfaceToken("com.velvivel.mdm.system.SystemMDMService");
                        _data.writeString(pkgName);
                        // This uses code 12, while applySystemUpdate, declared after it, uses 11;
                        // the numbers, not the source order, identify the call.
                        this.remote.transact(12, _data, _reply, 0);
                        _reply.readException();
                    } finally {
                        _reply.recycle();
                        _data.recycle();
                    }
                } catch (RemoteException e) {
                    throw sneakyThrow(e);
                }
            }

            @Override
            public void applySystemUpdate(String updateZipPath) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.velvivel.mdm.system.SystemMDMService");
                    _data.writeString(updateZipPath);
                    // The path string is sent as-is under transaction 11; this proxy does not
                    // check that the file exists.
                    this.remote.transact(11, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            // Rethrows a checked exception from methods that do not declare it.
            private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
                // The cast to T is erased, so the original exception is thrown unchanged; the
                // RuntimeException return type only lets callers write throw sneakyThrow(e), which
                // tells the compiler that branch ends.
                throw (T) thrown;
            }
        }
    }
}
