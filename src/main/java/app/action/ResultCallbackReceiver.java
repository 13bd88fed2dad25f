/*
 * Forwards one result from a ResultReceiver to a listener through the handler given to the
 * constructor. It then clears the listener, so later results are dropped until a new listener is
 * assigned.
 */
package app.action;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

public class ResultCallbackReceiver extends ResultReceiver {
    public ResultListener listener;

    public ResultCallbackReceiver(Handler handler) {
        super(handler);
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        if (listener != null) {
            listener.onResult(resultCode, resultData);
            listener = null;
        }
    }

    public interface ResultListener {
        void onResult(int resultCode, Bundle resultData);
    }
}
