/*
 * Applies the policy set carried by a command, uninstalls stored policies that set no longer
 * lists, and starts background reinstalls of all policies or of one.
 */
package app.agent.task;

import android.content.Context;

import com.velvivel.mdm.VelvivelApplication;

import app.action.DeviceCommand;
import app.log.AppLogger;
import app.policy.PolicyDataManager;
import app.policy.Profile;
import app.util.DeviceUtil;

import java.util.ArrayList;

import org.json.JSONArray;

public class ProfileManager {

    public void installPolicies(final DeviceCommand command) {
        try {
            final ArrayList<String> policiesInAgent = new ArrayList<>();
            final PolicyDataManager dataManager = new PolicyDataManager();
            final ArrayList<String> policiesInStore = dataManager.getPolicyKeys();
            // If Policies is missing this throws, so the command gets error 1003 and no stored
            // policy is removed.
            final JSONArray policies = command.commandData.getJSONArray("Policies");
            for (int i = 0; i < policies.length(); i++) {
                final Profile policy = new Profile(
                        policies.getJSONObject(i));
                policy.install(command);
                // The identifier comes from the raw JSON and is recorded whether or not the
                // install succeeded, so a failed policy is still kept in the store.
                policiesInAgent.add(
                        policies.getJSONObject(i).getString(
                                "PayloadIdentifier"));
                // Each policy writes its own outcome, so a later success sets status 1 again after
                // an earlier policy has called setError.
                if (policy.installed) {
                    AppLogger.debug("ProfileManager", "installProfile: installing: success: ", i);
                    command.status = 1;
                } else {
                    AppLogger.error("ProfileManager", "installProfile: profile not installed:", i);
                    command.setError(1003);
                }
            }

            // Example: store holds A, B and C and the command lists A and C; only B remains here
            // and is uninstalled.
            policiesInStore.removeAll(policiesInAgent);
            for (int i = 0; i < policiesInStore.size(); i++) {
                final Profile policy2 = new Profile(policiesInStore.get(i));
                policy2.uninstall();
                // The payload data is removed only after uninstall returns.
                dataManager.removePayloadData(policiesInStore.get(i), null);
            }
            DeviceUtil.schedulePasswordPromptAlarm(VelvivelApplication.context);
            DeviceUtil.scheduleMandatoryAppsDialogAlarm(VelvivelApplication.context);
            // Crash reporting may be unavailable; that does not fail the command.
            try {
                VelvivelApplication.setCrashReportKeys();
            } catch (Exception e) {
                AppLogger.error("ProfileManager", "installProfile: crash report keys", e);
            }

        } catch (Exception e) {
            AppLogger.error("ProfileManager", "installProfile", e);
            command.setError(1003);
        }
    }

    public void reInstallAllPolicies(final Context context) {
        // Mode 0, so an enabled kiosk flag is left as it is.
        new Thread(new PolicyReinstaller(this, 0, context)).start();
    }

    public void reInstallPolicy(final String identifier, final String payloadType) {

        // Each call starts its own thread, so concurrent reinstalls run in no fixed order.
        new Thread(new Runnable() {
            @Override
            public void run() {
                AppLogger.info("ProfileManager", "reInstallPolicy: identifier:payloadType:", identifier, payloadType);
                Profile policy = new Profile(identifier, payloadType);
                policy.install(null);
            }
        }).start();
    }
}
