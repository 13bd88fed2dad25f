/*
 * Starts the screensaver activity after a delay of the sync interval, only when a chain of device
 * and kiosk conditions all hold. Each schedule call restarts the delay, so repeated calls push the
 * launch back. When the task runs, it clears scheduled. After starting the activity, it marks the
 * screensaver active so no second one starts. cancelScheduled removes the pending run and drops
 * the handler, the task and the shared instance, so getInstance must be called again to get a
 * working scheduler.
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
import com.velvivel.mdm.ui.VideoPlayerActivity;

import app.database.DatabaseHelper;
import app.util.DeviceUtil;
import app.util.KioskUtil;

/**
 * Schedules for Screensaver.
 */
public class ScreensaverScheduler {
    public static ScreensaverScheduler instance;
    /**
     * Bound to the main looper, so the task runs on the UI thread whichever thread calls schedule.
     */
    public Handler handler = new Handler(Looper.getMainLooper());
    public Runnable screensaverTask;
    /**
     * True from a schedule call until the task runs.
     */
    public static boolean scheduled = false;
    /**
     * While true, the task runs but does not start the screensaver; nothing in this class clears
     * it.
     */
    public static boolean suppressed = false;

    public static ScreensaverScheduler getInstance(){
        // Prepares a looper for the calling thread when it has none; the handler uses the main
        // looper either way.
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }
        if(instance == null){
            instance = new ScreensaverScheduler();
        }
        return instance;
    }

    public ScreensaverScheduler(){
        screensaverTask = new Runnable() {
            @Override
            public void run() {
                scheduled = false;
                Context context = VelvivelApplication.context;
                // Overlay permission and storage access are required. Power saver mode blocks the
                // launch unless the kiosk screensaver is available or the global settings ignore
                // power save mode.
                if (DeviceUtil.canDrawOverlays(context)
                        && (DeviceUtil.isKioskScreensaverAvailable() || WallpaperManager2.getScreensaverInstance().getGlobalSettings().ignorePowerSaveMode || !DeviceUtil.isPowerSaverModeActive())
                        && DeviceUtil.hasExternalStorageAccess()){

                    Boolean kioskEnable = KioskUtil.getInstance().isKioskModeEnabled2(context);
                    // Nothing is launched outside kiosk mode or while a screensaver is already
                    // active.
                    if (!kioskEnable || WallpaperManager2.isScreensaverActive()){
                        return;
                    }
                    boolean screensaverEmpty;
                    try {
                        DatabaseHelper helper = new DatabaseHelper(VelvivelApplication.context);
                        try {
                            // Counts screensaver rows with existFlag 0; zero rows, or a query that
                            // throws, both mean there is nothing to show.
                            screensaverEmpty =
                                    (int) DatabaseUtils.queryNumEntries(
                                            helper.getDatabase(),
                                            "screensaver",
                                            "existFlag =? ",
                                            new String[]{Integer.toString(0)}) <= 0;
                        } finally {
                            // The helper is closed even when the query throws.
                            helper.close();
                        }
                    } catch (Exception ignored) {
                        screensaverEmpty = true;
                    }
                    if (screensaverEmpty){
                        return;
                    }
                    if (KioskExitActivity.isResumed){
                        return;
                    }
                    if (KioskUtil.isKioskLockDownEnabled(context)){
                        return;
                    }
                    if (DeviceUtil.isAudioInUse(context)){
                        return;
                    }
                    if (suppressed){
                        return;
                    }
                    // Playing music or video blocks the launch only when the global settings are
                    // locked.
                    if (DeviceUtil.isMusicPlaying(context) && DeviceUtil.isMusicPlaying(context) && WallpaperManager2.getScreensaverInstance().getGlobalSettings().locked){
                        return;
                    }
                    if (VideoPlayerActivity.isPlaying && WallpaperManager2.getScreensaverInstance().getGlobalSettings().locked){
                        return;
                    }
                    Intent intent = new Intent(context, ScreenSaverActivity.class);
                    // Type 0 selects the screensaver; the signage scheduler starts the same
                    // activity with type 1.
                    intent.putExtra("type", 0);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    // Drops any run queued by a schedule call made in the meantime.
                    handler.removeCallbacks(screensaverTask);
                    WallpaperManager2.setScreensaverActive(true);
                }
            }
        };
    }

    public void cancelScheduled(){
        if (instance != null) {
            try {
                if (handler != null)
                    handler.removeCallbacks(screensaverTask);
                instance = null;
                handler = null;
                screensaverTask = null;
            } catch (Exception e) {
                Log.e("ScreensaverScheduler", "removeScheduledScreensaver: ", e);
            }
        }
    }

    public void schedule(){
        // Does nothing while no shared instance exists, for example after cancelScheduled.
        if (instance != null) {
            try {
                scheduled = true;
                if (handler != null) {
                    handler.removeCallbacks(screensaverTask);
                    // Removing before posting keeps a single pending run, timed from the latest
                    // call. With a 60000 ms interval, calls at 0 s and 30 s give one run at 90 s.
                    handler.postDelayed(screensaverTask, DeviceUtil.getSyncIntervalMillis());
                }
            } catch (Exception e) {
                Log.e("ScreensaverScheduler", "scheduleScreensaver: ", e);
            }
        }
    }
}
