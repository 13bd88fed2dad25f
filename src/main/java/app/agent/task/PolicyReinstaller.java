/*
 * Runs on a worker thread to reinstall every stored policy from its key, then reconciles the kiosk
 * flag according to mode.
 */
package app.agent.task;

import android.content.Context;

import app.log.AppLogger;
import app.policy.PolicyDataManager;
import app.policy.Profile;
import app.util.DeviceUtil;
import app.util.KioskUtil;

import java.util.ArrayList;

public class PolicyReinstaller implements Runnable
{
    /**
     * Only mode 1 allows an already enabled kiosk flag to be cleared; ProfileManager passes 0.
     */
    public final int mode;
    public final Context context;

    public PolicyReinstaller(ProfileManager profileManager, int mode, Context context)
    {
        this.mode = mode;
        this.context = context;
    }

    @Override
    public void run()
    {
        /*
          Reinstalls every stored policy, then updates the kiosk state
          and schedules the two alarms.
         */
        //  Fetch list of all policy keys.
        final ArrayList<String> policyKeys = new PolicyDataManager().getPolicyKeys();
        AppLogger.debug("ProfileManager", "reInstallPolicies: count=", policyKeys.size());
        //  Reinstall each stored policy.
        for (int i = 0; i < policyKeys.size(); i++)
        {
            // Each Profile is rebuilt from its stored key and installed with no command object.
            new Profile(policyKeys.get(i)).install(null);
        }

        // Mode 1 with the flag set clears it; any mode with the flag clear tries to enable kiosk;
        // mode 0 with the flag set changes nothing.
        if ((this.mode == 1) && (KioskUtil.enabled))
        {
            AppLogger.info("ProfileManager", "reInstallPolicies: setting isKioskExitedByUser=false");
            KioskUtil.enabled = false;
        }
        else if (!KioskUtil.enabled)
        {
            KioskUtil.getInstance().enableKioskIfConfigured(this.context);
            AppLogger.debug("ProfileManager", "reInstallPolicies: kiosk activated");
        }
        DeviceUtil.schedulePasswordPromptAlarm(this.context);
        DeviceUtil.scheduleMandatoryAppsDialogAlarm(context);
    }
}
