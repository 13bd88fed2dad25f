/*
 * Reacts to KioskState changes. When built with enabled set and the state is active, it stops the
 * kiosk foreground service. It also removes every observer from the launcher's shared status
 * observable, if that observable exists.
 */
package app.kiosk;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.velvivel.mdm.service.KioskForegroundService;
import com.velvivel.mdm.ui.LauncherActivity;

import java.util.Observable;
import java.util.Observer;

public class KioskStopObserver implements Observer {
    public static final String TAG = KioskStopObserver.class.getSimpleName();
    public final Context context;
    public final boolean enabled;

    public KioskStopObserver(Context context, boolean enabled) {
        this.context = context;
        this.enabled = enabled;
    }

    @Override
    public void update(Observable o, Object arg) {
        // Registering this observer on any other Observable makes this cast throw
        // ClassCastException.
        KioskState state = (KioskState) o;
        // Setting the state inactive does nothing here; only an active state triggers the stop.
        if (enabled && state.active) {
            // stop the kiosk service and drop the launcher's observers
            context.stopService(new Intent(context, KioskForegroundService.class));
            Observable observable = LauncherActivity.statusObservable;
            if (observable != null)
                observable.deleteObservers();
            Log.d(TAG, "update: Kiosk service stopped");
        }
    }
}
