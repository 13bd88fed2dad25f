/*
 * Wraps a result callback in a Parcelable so it can be passed across a binder. Writing to a parcel
 * creates a local CallbackStub on first use and writes its binder; reading from a parcel wraps the
 * received binder with IResultReceiver.Stub.asInterface. When the stub's send is called, the
 * result reaches deliverResult, either posted to handler or called directly on the calling thread.
 * deliverResult does nothing unless overridden.
 */
package app.ipc.receiver;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.os.IResultReceiver;

/**
 * Parcelable callback that delivers result codes and data through a binder.
 */
@SuppressLint("BanParcelableUsage")
public class CallbackReceiver implements Parcelable {
    public IResultReceiver callback;
    public final Handler handler;

    public CallbackReceiver(Parcel in) {
        // handler is final and this is the only constructor, so it is always null here and
        // CallbackStub.send takes the direct branch.
        handler = null;
        callback = IResultReceiver.Stub.asInterface(in.readStrongBinder());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The lock makes concurrent writes create a single stub, so every parcel written from this
        // instance carries the same binder.
        synchronized (this) {
            if (callback == null) {
                callback = new CallbackStub();
            }
            dest.writeStrongBinder(callback.asBinder());
        }
    }

    public static final Creator<CallbackReceiver> CREATOR = new Creator<CallbackReceiver>() {
        @Override
        public CallbackReceiver createFromParcel(Parcel in) {
            return new CallbackReceiver(in);
        }

        @Override
        public CallbackReceiver[] newArray(int size) {
            return new CallbackReceiver[size];
        }
    };

    /**
     * Receives each result sent through the stub; the base version ignores it.
     */
    public void deliverResult(int resultCode, Bundle resultData) {
        // Empty by default
    }

    public class CallbackStub extends IResultReceiver.Stub {
        @Override
        public void send(int resultCode, Bundle resultData) {
            if (handler != null) {
                // Posting moves delivery onto the handler's thread instead of the binder thread
                // that called send.
                handler.post(new DeliverResultTask(resultCode, resultData));
            } else {
                CallbackReceiver.this.deliverResult(resultCode, resultData);
            }
        }
    }

    public class DeliverResultTask implements Runnable {
        public final int resultCode;
        public final Bundle resultData;

        public DeliverResultTask(int resultCode, Bundle resultData) {
            this.resultCode = resultCode;
            this.resultData = resultData;
        }

        @Override
        public void run() {
            CallbackReceiver.this.deliverResult(resultCode, resultData);
        }
    }
}
