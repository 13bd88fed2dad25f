/*
 * Holds a result code and, when run, passes it to the application's alert display. The launcher
 * activity given to the constructor is not kept.
 */
package app.ui.handlers;

import com.velvivel.mdm.VelvivelApplication;
import com.velvivel.mdm.ui.LauncherActivity;

public class DeferredLaunchRunnable implements Runnable {

    public final int resultCode;

    /**
     * @param launcherActivity requesting activity
     * @param ret              return code
     */
    public DeferredLaunchRunnable(LauncherActivity launcherActivity, int ret) {
        this.resultCode = ret;
    }

    @Override
    public void run() {
        VelvivelApplication.showAlert(resultCode);
    }
}
