/*
 * Starts digital signage through ScreenSaverActivity with type 1, once after a delay of the
 * polling interval and also at once on each schedule call. The task checks power saver mode,
 * storage access, kiosk mode and the signage table before it starts the activity and marks signage
 * active. schedule keeps one delayed run pending, then runs the task directly on the caller's
 * thread. cancelScheduled removes the pending run and clears the shared instance, the handler and
 * the task.
 */
package app.action;

import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.velvivel.mdm.VelvivelApplication;
import com.velvivel.mdm.ui.KioskExitActivity;
import com.velvivel.mdm.ui.ScreenSaverActivity;

import app.database.DatabaseHelper;
import app.util.DeviceUtil;
import app.util.KioskUtil;

/**
 * Schedules for Digital Signage.
 */
public class SignageScheduler {
    public static SignageScheduler instance;
    /**
     * Bound to the main looper, so the delayed runs happen on the UI thread.
     */
    public Handler handler = new Handler(Looper.getMainLooper());
    public Runnable signageTask;

    public static SignageScheduler getInstance(){
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }
        if(instance == null){
            instance = new SignageScheduler();
        }
        return instance;
    }

    public SignageScheduler(){
        signageTask = new Runnable() {
            @Override
            public void run() {
                Log.d("SignageScheduler", "run: signageRunnable");
                // In the check below, && binds tighter than ||. Missing storage access alone stops
                // the run. Power saver mode stops it only when signage is not installed and the
                // settings do not ignore power save mode.
                Context context = VelvivelApplication.context;
                //check for power saver mode
                if (!DeviceUtil.isDigitalSignageInstalled()
                        && !WallpaperManager2.getSignageInstance().getGlobalSettings().ignorePowerSaveMode
                        && DeviceUtil.isPowerSaverModeActive()
                        || !DeviceUtil.hasExternalStorageAccess()){
                    return;
                }
                //check for kiosk
                if (KioskUtil.getInstance().isKioskModeEnabled2(context) && !WallpaperManager2.isSignageActive()){
                    // Reached only in kiosk mode while signage is not already active; otherwise
                    // the task returns without acting.
                    boolean safetyNoticeEmpty;
                    try {
                        DatabaseHelper helper = new DatabaseHelper(VelvivelApplication.context);
                        try {
                            // Counts signage rows with existFlag 0; zero rows, or a query that
                            // throws, end the run.
                            safetyNoticeEmpty =
                                    (int) DatabaseUtils.queryNumEntries(
                                            helper.getDatabase(),
                                            "signage",
                                            "existFlag =? ",
                                            new String[]{Integer.toString(0)}) <= 0;
                        } finally {
                            helper.close();
                        }
                    } catch (Exception ignored) {
                        safetyNoticeEmpty = true;
                    }
                    if (safetyNoticeEmpty){
                        return;
                    }
                    if (KioskExitActivity.isResumed){
                        return;
                    }
                    if (KioskUtil.isKioskLockDownEnabled(context)){
                        return;
                    }

                    //digital signage
                    Intent resultIntent = new Intent(context, ScreenSaverActivity.class);
                    resultIntent.putExtra("type", 1);
                    resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(resultIntent);
                    // Removes the run still pending from schedule, because this launch may come
                    // from the direct call.
                    handler.removeCallbacks(signageTask);
                    // The active flag keeps later runs from starting signage again until it is
                    // cleared.
                    WallpaperManager2.setSignageActive(true);
                }
            }
        };

    }

    public void cancelScheduled(){
        if (instance != null) {
            try {
                handler.removeCallbacks(signageTask);
                instance = null;
                handler = null;
                signageTask = null;
            } catch (Exception e) {
                Log.e("SignageScheduler", "removeScheduledSignage: ", e);
            }
        }
    }

    public void schedule(){
        if (instance != null) {
            try {
                // Postpone runnable by the polling interval
                handler.removeCallbacks(signageTask);
                // Besides this delayed run, the finally block runs the task at once on the calling
                // thread, even when posting throws.
                handler.postDelayed(signageTask, DeviceUtil.getPollingIntervalMillis());
            } catch (Exception e) {
                Log.e("SignageScheduler", "scheduleSignage: ", e);
            }finally {
                // Start work right now
                signageTask.run();
            }
        }
    }
}
