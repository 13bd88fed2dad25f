/*
 * Enforces a work-profile passcode policy through DevicePolicyManager when the app is profile
 * owner on Nougat or later. The constructor reads the policy numbers, reading the six
 * character-class minimums only for the complex type 5. install turns these numbers into password
 * quality, length, lockout, expiry and history settings. uninstall sets them back to open values,
 * with different steps before and from API 30. After each change, notifyPasswordCompliance checks
 * the current password and either clears the non-compliant flag and enables work, or marks the
 * password non-compliant and arms an alarm to disable work.
 */
package app.policy;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.velvivel.hexnodemdm.R;
import com.velvivel.mdm.VelvivelApplication;
import com.velvivel.mdm.receivers.VelvivelDeviceAdminReceiver;

import app.action.DeviceCommand;
import app.action.PolicyDataManager.KeyValue;
import app.log.AppLogger;
import app.util.AfwUtil;
import app.util.DeviceUtil;
import app.util.PreferenceStore;
import app.util.RestrictionPolicyUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class WorkPasscodePolicy extends BasePayload {

    private static final String TAG = "WorkPasscodePolicy";

    /**
     * A value of zero means unset for each of these, and getSummary then skips its row.
     */
    public Integer maxInactivity, maxFailedAttempts, maxPinAgeDays, pinHistory;
    public Context context;
    public int passwordType;

    /**
     * The character-class minimums stay null unless passwordType is 5; install reads them only in
     * the case for 5.
     */
    public Integer minLength, minLetters, minUpperCase, minLowerCase, minSymbols, minNumeric, minNonLetter;


    public WorkPasscodePolicy(JSONObject policyObject) {
        super(policyObject);
        context = VelvivelApplication.context;
        // Type codes: 1 something, 2 alphabetic, 3 numeric, 4 alphanumeric, 5 complex; the default
        // is 1.
        passwordType = optInt(policyObject, "passwordType", 1);

        minLength = optInt(policyObject, "minLength", 0);
        maxFailedAttempts = optInt(policyObject, "maxFailedAttempts", 0);
        maxInactivity = optInt(policyObject, "maxInactivity", 0);

        maxPinAgeDays = optInt(policyObject, "maxPINAgeInDays", 0);
        pinHistory = optInt(policyObject, "pinHistory", 0);

        // type 5 is the complex passcode
        if (passwordType == 5) {
            minLetters = optInt(policyObject, "minimumLetters", 0);
            minLowerCase = optInt(policyObject, "minimumLowerCase", 0);
            minNonLetter = optInt(policyObject, "minimumNonLetter", 0);
            minNumeric = optInt(policyObject, "minimumNumeric", 0);
            minSymbols = optInt(policyObject, "minimumSymbols", 0);
            minUpperCase = optInt(policyObject, "minimumUpperCase", 0);
        }
    }


    @Override
    public List<KeyValue> getSummary() {
        List<KeyValue> mapList = new ArrayList<>();

        String passcodeTypeVal;

        // Any other code still adds the type row, with an empty value.
        switch (passwordType) {
            case 1:
                passcodeTypeVal = context.getResources().getString(R.string.key_type_something);
                break;
            case 3:
                passcodeTypeVal = context.getResources().getString(R.string.key_type_numeric);
                break;
            case 2:
                passcodeTypeVal = context.getResources().getString(R.string.key_type_alphabetic);
                break;
            case 4:
                passcodeTypeVal = context.getResources().getString(R.string.key_type_alphanumeric);
                break;
            case 5:
                passcodeTypeVal = context.getResources().getString(R.string.key_type_complex);
                break;
            default:
                passcodeTypeVal = "";
                break;
        }

        mapList.add(new KeyValue(context.getResources().getString(R.string.key_passcode_type), passcodeTypeVal));

        if (minLength > 0) {
            mapList.add(new KeyValue(context.getResources().getString(R.string.key_min_length), String.valueOf(minLength)));
        }
        if (maxInactivity > 0) {
            mapList.add(new KeyValue(context.getResources().getString(R.string.key_max_inactivity), String.valueOf(maxInactivity)));
        }
        if (maxFailedAttempts > 0) {
            mapList.add(new KeyValue(context.getResources().getString(R.string.key_max_failed_attempts), String.valueOf(maxFailedAttempts)));
        }
        if (maxPinAgeDays > 0) {
            mapList.add(new KeyValue(context.getResources().getString(R.string.key_max_pin_age), String.valueOf(maxPinAgeDays)));
        }
        if (pinHistory > 0) {
            mapList.add(new KeyValue(context.getResources().getString(R.string.key_pin_history), String.valueOf(pinHistory)));
        }

        return mapList;
    }

    @Override
    public void install(DeviceCommand deviceCommand) {
        AppLogger.debug(TAG, "Install  policy");
        if (DeviceUtil.isApiAtLeastNougat() && DeviceUtil.isProfileOwner(context)) {

            ComponentName adminComponent = new ComponentName(context, VelvivelDeviceAdminReceiver.class);
            DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

            // Without an active admin component nothing is set and compliance is not rechecked.
            if (dpm.isAdminActive(adminComponent)) {
                Log.d(TAG, "Inside install passcode: Admin active");
                dpm.setMaximumFailedPasswordsForWipe(adminComponent, maxFailedAttempts);
                // Minutes to milliseconds: 5 gives 300000.
                dpm.setMaximumTimeToLock(adminComponent, maxInactivity * 60 * 1000L);

                // A type outside 1 to 5 matches no case and leaves the quality as it was.
                switch (passwordType) {
                    case 1:
                        dpm.setPasswordQuality(adminComponent, DevicePolicyManager.PASSWORD_QUALITY_SOMETHING);
                        break;
                    case 3:
                        dpm.setPasswordQuality(adminComponent, DevicePolicyManager.PASSWORD_QUALITY_NUMERIC);
                        break;
                    case 2:
                        dpm.setPasswordQuality(adminComponent, DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC);
                        break;
                    case 4:
                        dpm.setPasswordQuality(adminComponent, DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC);
                        break;
                    case 5:
                        dpm.setPasswordQuality(adminComponent, DevicePolicyManager.PASSWORD_QUALITY_COMPLEX);
                        dpm.setPasswordMinimumLetters(adminComponent, minLetters);
                        dpm.setPasswordMinimumLowerCase(adminComponent, minLowerCase);
                        dpm.setPasswordMinimumNonLetter(adminComponent, minNonLetter);
                        dpm.setPasswordMinimumNumeric(adminComponent, minNumeric);
                        dpm.setPasswordMinimumSymbols(adminComponent, minSymbols);
                        dpm.setPasswordMinimumUpperCase(adminComponent, minUpperCase);

                        break;
                }

                // On API 30 and higher, the minimum length is skipped for type 1 and set for every
                // other type.
                if (Build.VERSION.SDK_INT < 30 || this.passwordType != 1)
                    dpm.setPasswordMinimumLength(adminComponent, minLength);

                // Days to milliseconds: 30 gives 2592000000; the trailing long literal makes the
                // last multiplication a long one.
                dpm.setPasswordExpirationTimeout(adminComponent, maxPinAgeDays * 24 * 60 * 60 * 1000L);
                dpm.setPasswordHistoryLength(adminComponent, pinHistory);

                // Rechecked after the settings are applied, because they may make the current
                // password insufficient.
                notifyPasswordCompliance();
            }

        }
    }

    @Override
    public void removePayload() {
        super.removePayloadData("com.apple.mobiledevice.workpasswordpolicy",payloadIdentifier);
    }

    @Override
    public void uninstall() {
        AppLogger.debug(TAG, "removePolicy: ");
        if (DeviceUtil.isApiAtLeastNougat() && DeviceUtil.isProfileOwner(context)) {

            ComponentName adminComponent = new ComponentName(context, VelvivelDeviceAdminReceiver.class);
            DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

            // On API 30 and higher, the length is cleared while the installed quality still
            // applies, for the types install set it for; expiry and history are reset on all releases.
            dpm.setMaximumFailedPasswordsForWipe(adminComponent, 0);
            // A value of zero for both calls removes the wipe limit and the lock timeout.
            dpm.setMaximumTimeToLock(adminComponent, 0L);

            if (Build.VERSION.SDK_INT >= 30 && this.passwordType != 1)
                dpm.setPasswordMinimumLength(adminComponent, 0);
            dpm.setPasswordQuality(adminComponent, DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
            // Below API 30 the length and all six character-class minimums are also zeroed.
            if (Build.VERSION.SDK_INT < 30) {
                dpm.setPasswordMinimumLength(adminComponent, 0);
                dpm.setPasswordExpirationTimeout(adminComponent, 0L);
                dpm.setPasswordHistoryLength(adminComponent, 1);
                dpm.setPasswordMinimumLetters(adminComponent, 0);
                dpm.setPasswordMinimumLowerCase(adminComponent, 0);
                dpm.setPasswordMinimumNonLetter(adminComponent, 0);
                dpm.setPasswordMinimumNumeric(adminComponent, 0);
                dpm.setPasswordMinimumSymbols(adminComponent, 0);
                dpm.setPasswordMinimumUpperCase(adminComponent, 0);
            } else {
                dpm.setPasswordExpirationTimeout(adminComponent, 0L);
                dpm.setPasswordHistoryLength(adminComponent, 1);
            }

            // Written on every profile-owner uninstall, before compliance is rechecked.
            PreferenceStore.create(context).putBoolean("AfDisableWork", true);
            PreferenceStore.create(context).putInt("AfTimeToDisable", 3600000);

            notifyPasswordCompliance();

            removePayload();
        } else {
            // Without profile ownership on Nougat or later, only the stored payload record is
            // dropped and device policy is left as it was.
            removePayload();
        }
    }

    @Override
    public void savePayload() {
        super.savePayloadData(payload, payloadType, payloadIdentifier);
    }

    /**
     * Passcode compliance check
     */

    public void notifyPasswordCompliance() {
        // The outcome depends only on isPasswordSufficient: a sufficient password removes
        // "passwordNonCompliant" and enables work; otherwise the same key is added and the
        // disable-work alarm is set.
        PolicyDataManager policyDataManager = new PolicyDataManager();
        if (RestrictionPolicyUtil.getInstance().isPasswordSufficient(context)) {
            policyDataManager.removeFromNonCompliantList("passwordNonCompliant");
            AfwUtil.enableWork(context);
        } else {
            policyDataManager.updateNonCompliantList("passwordNonCompliant");
            // building alarm for disable work
            AfwUtil.setDisableWorkAlarm(context);
        }
    }
}
