/*
 * Turns a passcode payload into Android device-admin password rules, and undoes them on removal.
 * The constructor reads the JSON settings and fills in defaults. getSummary turns them into
 * labelled rows for display, and install applies them through DevicePolicyManager only while the
 * admin receiver is active. uninstall resets the same settings to zero or unspecified and then
 * deletes the stored payload. Both install and uninstall switch to the parent-profile manager when
 * the app is profile owner on Nougat or later, edit a shared JSON preference for the password
 * prompt, and end by rechecking whether the current password meets policy.
 */
package app.policy;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.velvivel.hexnodemdm.R;
import com.velvivel.mdm.VelvivelApplication;
import com.velvivel.mdm.receivers.VelvivelDeviceAdminReceiver;

import app.action.DeviceCommand;
import app.log.AppLogger;
import app.action.PolicyDataManager.KeyValue;
import app.util.AfwUtil;
import app.util.DeviceUtil;
import app.util.PreferenceStore;
import app.util.RestrictionPolicyUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PasscodePolicy extends BasePayload {
    /**
     * Taken from the application once, when the object is constructed, and used for resources,
     * preferences and system services.
     */
    public Context context = VelvivelApplication.context;
    /**
     * Payload codes 1 to 5. The constructor defaults to 1 when the key is absent.
     */
    public int passwordType;
    /**
     * Boxed values are compared and passed to int parameters by auto-unboxing, so a null here
     * would throw wherever they are used.
     */
    public Integer minLength;
    public Integer maxFailedAttempts;
    public Integer maxInactivity;
    public Integer maxPinAgeDays;
    public Integer pinHistory;
    public Integer promptingInterval;
    public boolean passwordPromptEnabled;
    public Integer minimumLetters;
    public Integer minimumLowerCase;
    public Integer minimumNonLetter;
    public Integer minimumNumeric;
    public Integer minimumSymbols;
    public Integer minimumUpperCase;

    public PasscodePolicy(JSONObject payload) {
        super(payload);
        passwordType = optInt(payload, "passwordType", 1);
        minLength = optInt(payload, "minLength", 0);
        maxFailedAttempts = optInt(payload, "maxFailedAttempts", 0);
        maxInactivity = optInt(payload, "maxInactivity", 0);
        maxPinAgeDays = optInt(payload, "maxPINAgeInDays", 0);
        pinHistory = optInt(payload, "pinHistory", 0);
        // Defaults to 10 when the payload omits it. install stores it unchanged in the prompt
        // preference.
        promptingInterval = optInt(payload, "passwordPromptingInterval", 10);
        passwordPromptEnabled = optBoolean(payload, "passwordPromptEnabled", Boolean.TRUE);
        // The per-character minimums are read only for type 5 and stay null otherwise. install
        // reads them only in the type 5 branch, so other uses need a null check.
        if (passwordType == 5) {
            minimumLetters = optInt(payload, "minimumLetters", 0);
            minimumLowerCase = optInt(payload, "minimumLowerCase", 0);
            minimumNonLetter = optInt(payload, "minimumNonLetter", 0);
            minimumNumeric = optInt(payload, "minimumNumeric", 0);
            minimumSymbols = optInt(payload, "minimumSymbols", 0);
            minimumUpperCase = optInt(payload, "minimumUpperCase", 0);
        }

    }

    @Override
    public List<KeyValue> getSummary() {
        List<KeyValue> summaryKeys = new ArrayList<>();

        // Payload password types: 1 something, 2 alphabetic, 3 numeric, 4 alphanumeric, 5 complex
        String type;
        switch (passwordType) {
            case 1:
                type = context.getResources().getString(R.string.key_type_something);
                break;
            case 3:
                type = context.getResources().getString(R.string.key_type_numeric);
                break;
            case 2:
                type = context.getResources().getString(R.string.key_type_alphabetic);
                break;
            case 4:
                type = context.getResources().getString(R.string.key_type_alphanumeric);
                break;
            case 5:
                type = context.getResources().getString(R.string.key_type_complex);
                break;
            default:
                // Any code outside 1 to 5 still produces a passcode-type row, with an empty value.
                type = "";
        }

        summaryKeys.add(new KeyValue(context.getResources().getString(R.string.key_passcode_type), type));
        // Only positive values get a row. The 0 default and a maxInactivity of -2 are therefore
        // left out of the summary.
        if (minLength > 0)
            summaryKeys.add(new KeyValue(context.getResources().getString(R.string.key_min_length), String.valueOf(minLength)));
        if (maxInactivity > 0)
            summaryKeys.add(new KeyValue(context.getResources().getString(R.string.key_max_inactivity), String.valueOf(maxInactivity)));
        if (maxFailedAttempts > 0)
            summaryKeys.add(new KeyValue(context.getResources().getString(R.string.key_max_failed_attempts), String.valueOf(maxFailedAttempts)));
        if (maxPinAgeDays > 0)
            summaryKeys.add(new KeyValue(context.getResources().getString(R.string.key_max_pin_age), String.valueOf(maxPinAgeDays)));
        if (pinHistory > 0)
            summaryKeys.add(new KeyValue(context.getResources().getString(R.string.key_pin_history), String.valueOf(pinHistory)));

        return summaryKeys;
    }

    @Override
    public void install(DeviceCommand command) {
        AppLogger.debug("PasscodePolicy", "Install policy");
        // Identifies this app's admin receiver. Every DevicePolicyManager setter below is called
        // on behalf of it.
        ComponentName component = new ComponentName(context, VelvivelDeviceAdminReceiver.class);
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Without the service nothing is applied and compliance is not rechecked.
        if (devicePolicyManager == null)
            return;

        // With an inactive admin the whole method does nothing, including the preference update
        // and the compliance check.
        if (devicePolicyManager.isAdminActive(component)) {

            // The parent-profile instance makes the rules govern the device lock rather than only
            // the work profile. The same swap happens in uninstall, so both act on the same
            // target.
            if (DeviceUtil.isApiAtLeastNougat() && devicePolicyManager.isProfileOwnerApp(context.getPackageName()))
                devicePolicyManager = devicePolicyManager.getParentProfileInstance(component);

            int originalFailedAttempt = devicePolicyManager.getCurrentFailedPasswordAttempts();

            // When a wipe limit is set and failures are already counted, the limit is raised by
            // that count so the full allowance remains. For example, a limit of 5 with 2 recorded
            // failures becomes 7, and the refreshPasswordFailedAttempt flag is stored. The field
            // itself is changed, so running install again on the same object adds the count again.
            if (maxFailedAttempts != 0 && originalFailedAttempt != 0) {
                PreferenceStore.create(context).putBoolean("refreshPasswordFailedAttempt", true);
                maxFailedAttempts += originalFailedAttempt;
            }
            devicePolicyManager.setMaximumFailedPasswordsForWipe(component, maxFailedAttempts);

            // A value of -2 gives 0, which removes the lock limit, and 0 also gives 0. Other
            // values convert minutes to milliseconds: 5 becomes 300000. The int product only fits
            // while maxInactivity is below 35792.
            int deviceTimeout = maxInactivity == -2 ? 0 : maxInactivity * 60 * 1000;
            devicePolicyManager.setMaximumTimeToLock(component, deviceTimeout);

            // For -2 the screen timeout is set as long as possible. For 0 the screen timeout is
            // left alone.
            if (maxInactivity == -2) {
                DeviceUtil.setScreenOffTimeout(context, Integer.MAX_VALUE);
            } else if (maxInactivity != 0) {
                int timeInMillis = maxInactivity * 60 * 1000;
                int originalTimeout = Integer.MAX_VALUE;
                try {
                    // If the setting cannot be read, Integer.MAX_VALUE is kept, so the policy
                    // value is always applied.
                    originalTimeout = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, Integer.MAX_VALUE);
                } catch (Exception e) {
                    /* Make no changes */
                }
                // Only ever shortens the screen timeout. For example, 5 minutes (300000) replaces
                // a current 600000 but leaves a current 120000 in place.
                if (timeInMillis <= originalTimeout) {
                    DeviceUtil.setScreenOffTimeout(context, maxInactivity * 60 * 1000);
                }
            }

            // Quality and length are applied only when DeviceUtil.isRestrictionBypassAllowed
            // returns true. Codes outside 1 to 5 leave the quality unchanged.
            if (DeviceUtil.isRestrictionBypassAllowed()) {
                /*# Password quality #*/
                switch (passwordType) {
                    case 3:
                        devicePolicyManager.setPasswordQuality(component, DevicePolicyManager.PASSWORD_QUALITY_NUMERIC);
                        break;

                    case 2:
                        devicePolicyManager.setPasswordQuality(component, DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC);
                        break;

                    case 4:
                        devicePolicyManager.setPasswordQuality(component, DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC);
                        break;

                    case 5:
                        devicePolicyManager.setPasswordQuality(component, DevicePolicyManager.PASSWORD_QUALITY_COMPLEX);
                        // These minimums are non-null here because the constructor reads them
                        // whenever the type is 5.
                        devicePolicyManager.setPasswordMinimumLetters(component, minimumLetters);
                        devicePolicyManager.setPasswordMinimumLowerCase(component, minimumLowerCase);
                        devicePolicyManager.setPasswordMinimumNonLetter(component, minimumNonLetter);
                        devicePolicyManager.setPasswordMinimumNumeric(component, minimumNumeric);
                        devicePolicyManager.setPasswordMinimumSymbols(component, minimumSymbols);
                        devicePolicyManager.setPasswordMinimumUpperCase(component, minimumUpperCase);
                        break;

                    case 1:
                        devicePolicyManager.setPasswordQuality(component, DevicePolicyManager.PASSWORD_QUALITY_SOMETHING);
                        break;
                }
                // Below API 30 the minimum length is always set. From API 30 onward it is skipped
                // only for type 1.
                if (Build.VERSION.SDK_INT < 30 || passwordType != 1) {
                    devicePolicyManager.setPasswordMinimumLength(component, minLength);
                }
            }

            if (DeviceUtil.isRestrictionBypassAllowed()) {
                // Converted in long arithmetic because days in milliseconds pass the int range
                // quickly: 30 days is 2592000000. A value of 0 days gives a timeout of 0.
                long maxPassExpiry = (long) maxPinAgeDays * 24 * 60 * 60 * 1000;
                devicePolicyManager.setPasswordExpirationTimeout(component, maxPassExpiry);
                devicePolicyManager.setPasswordHistoryLength(component, pinHistory);
            }

            try {
                // The preference holds a JSON object. Reading, editing and writing it back keeps
                // any other keys, and a missing value starts as an empty object. Any failure is
                // only logged, and the compliance check still runs.
                JSONObject temp = new JSONObject(PreferenceStore.create(context).getString("passwordPromptEnabled", new JSONObject().toString()));
                temp.put("passcodePolicyPrompt", passwordPromptEnabled);
                temp.put("promptingInterval", promptingInterval);
                PreferenceStore.create(context).putString("passwordPromptEnabled", temp.toString());
            } catch (Exception e) {
                Log.e("PasscodePolicy", "install: ", e);
            }
            // Rechecked after the new rules are in place, so the result reflects the rules just
            // set.
            updateComplianceState();
        }
    }

    /**
     * Removes the stored passcode policy payload.
     */
    @Override
    public void removePayload() {
        // Deletes under a fixed type string together with this payload's identifier, whereas
        // savePayload stores under payloadType.
        super.removePayloadData("com.apple.mobiledevice.passwordpolicy", payloadIdentifier);
    }


    @Override
    public void uninstall() {
        AppLogger.debug("PasscodePolicy", "removePolicy: ");

        ComponentName component = new ComponentName(context, VelvivelDeviceAdminReceiver.class);
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (devicePolicyManager == null)
            return;

        // Targets the same parent-profile instance that install wrote to, so the resets reach the
        // same rules.
        if (DeviceUtil.isApiAtLeastNougat() && devicePolicyManager.isProfileOwnerApp(context.getPackageName()))
            devicePolicyManager = devicePolicyManager.getParentProfileInstance(component);

        // A value of 0 clears both the wipe-after-failures limit and the lock timeout.
        devicePolicyManager.setMaximumFailedPasswordsForWipe(component, 0);
        devicePolicyManager.setMaximumTimeToLock(component, 0);

        if (DeviceUtil.isRestrictionBypassAllowed()) {
            // On API 30 and above the length is cleared while the installed quality still applies,
            // matching the types for which install set it.
            if (Build.VERSION.SDK_INT >= 30 && passwordType != 1) {
                devicePolicyManager.setPasswordMinimumLength(component, 0);
            }
            /*# Password quality #*/
            devicePolicyManager.setPasswordQuality(component, DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);

            // Length and character minimums are reset here only below API 30; expiry and history
            // are reset on all releases.
            if (Build.VERSION.SDK_INT < 30) {
                devicePolicyManager.setPasswordMinimumLength(component, 0);
                devicePolicyManager.setPasswordExpirationTimeout(component, 0);
                devicePolicyManager.setPasswordHistoryLength(component, 0);
                devicePolicyManager.setPasswordMinimumLetters(component, 0);
                devicePolicyManager.setPasswordMinimumLowerCase(component, 0);
                devicePolicyManager.setPasswordMinimumNonLetter(component, 0);
                devicePolicyManager.setPasswordMinimumNumeric(component, 0);
                devicePolicyManager.setPasswordMinimumSymbols(component, 0);
                devicePolicyManager.setPasswordMinimumUpperCase(component, 0);
            } else {
                devicePolicyManager.setPasswordExpirationTimeout(component, 0);
                devicePolicyManager.setPasswordHistoryLength(component, 0);
            }
        }

        // Turns the prompt off and drops the interval, while keeping any other keys stored in the
        // same JSON preference.
        try {
            JSONObject temp = new JSONObject(PreferenceStore.create(context).getString("passwordPromptEnabled", new JSONObject().toString()));
            temp.put("passcodePolicyPrompt", false);
            temp.remove("promptingInterval");
            PreferenceStore.create(context).putString("passwordPromptEnabled", temp.toString());
        } catch (Exception e) {
            AppLogger.error("PasscodePolicy", "Exception in removing password prompt", e);
        }
        // Compliance is rechecked against the loosened rules before the stored payload is deleted.
        updateComplianceState();
        removePayload();
    }

    @Override
    public void savePayload() {
        // Stores the raw payload under its own type and identifier.
        super.savePayloadData(payload, payloadType, payloadIdentifier);
    }

    /**
     * Uses RestrictionPolicyUtil to judge the current password. If it is sufficient, the
     * passwordNonCompliant entry is cleared and work is re-enabled. Otherwise the entry is
     * recorded and AfwUtil's disable-work alarm is scheduled. Called at the end of both install
     * and uninstall.
     */
    public void updateComplianceState() {
        PolicyDataManager policyDataManager = new PolicyDataManager();
        if (RestrictionPolicyUtil.getInstance().isPasswordSufficient(context)) {
            policyDataManager.removeFromNonCompliantList("passwordNonCompliant");
            AfwUtil.enableWork(context);
        } else {
            policyDataManager.updateNonCompliantList("passwordNonCompliant");
            AfwUtil.setDisableWorkAlarm(context);
        }
    }
}
