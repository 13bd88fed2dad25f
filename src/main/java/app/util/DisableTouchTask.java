/*
 * Runnable that, when run, passes the activity given at construction to
 * TouchController.disableTouch, so the call can be posted to a Handler.
 */
package app.util;

import android.app.Activity;

public class DisableTouchTask implements Runnable {

    public final Activity activity;

    public DisableTouchTask(TouchController c, Activity act) {
        activity = act;
    }

    @Override
    public void run() {
        TouchController.disableTouch(activity);
    }
}
