/*
 * When run, calls reInstallAllPolicies on a new ProfileManager with the stored MainActivity's
 * application context, then logs that policies were reinstalled.
 */
package app.ui.handlers;

import android.util.Log;

import com.velvivel.mdm.ui.MainActivity;

import app.agent.task.ProfileManager;

public class PolicyReinstallRunnable implements Runnable {

    public final MainActivity activity;

    /**
     * @param activity MainActivity
     */
    public PolicyReinstallRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        ProfileManager pm = new ProfileManager();
        // The application context is passed rather than the activity itself, so the work is not
        // tied to that activity instance.
        pm.reInstallAllPolicies(activity.getApplicationContext());
        MainActivity.getLogTag();
        Log.d("MainActivity", "policy reinstalled");
    }
}
