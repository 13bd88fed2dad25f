/*
 * Marker interface extending IInterface; declares no methods of its own.
 */
package app.ipc.aidl;

import android.os.IInterface;

public interface IResultCallback extends IInterface {
}
