/*
 * Represents a configuration profile as a list of typed payloads and runs their install and
 * removal. createPayload maps a payload type string to a payload class. The three constructors
 * fill the list from incoming profile JSON, from every payload stored under a profile identifier,
 * or from one stored payload. Installing a profile built from incoming JSON also undoes stored
 * payload types that the new content no longer contains.
 */
package app.policy;

import android.util.Log;

import app.action.DeviceCommand;
import app.log.AppLogger;
import app.action.PolicyDataManager.KeyValue;
import app.util.DeviceUtil;

import com.velvivel.mdm.VelvivelApplication;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Profile extends PolicyPayload {

    private static final String TAG = "Profile";

    /**
     * Every element added is a BasePayload, and install and uninstall cast each one back to that
     * type.
     */
    public ArrayList<PolicyPayload> payloads = new ArrayList<>();
    /**
     * Types returned by getPolicyIdentifiers that the incoming content lacks. Only the JSON
     * constructor fills it, and install uses it.
     */
    public ArrayList<String> pendingRemovals = new ArrayList<>();
    /**
     * Set to true at the start of install, before any payload runs.
     */
    public Boolean installed = Boolean.FALSE;

    public Profile(JSONObject payloadInfo) {
        super(payloadInfo);
        try {
            ArrayList<String> installedPayloadsTypes = new ArrayList<>();
            ArrayList<String> previouslyInstalledPayloadsTypes = this.getPolicyIdentifiers();
            JSONArray payloadsContent = payloadInfo.getJSONArray("PayloadContent");
            for (int i = 0; i < payloadsContent.length(); i++) {
                String payloadType = payloadsContent.getJSONObject(i).getString("PayloadType");
                PolicyPayload payload = createPayload(payloadsContent.getJSONObject(i), payloadType);
                if (payload != null) {
                    this.payloads.add((BasePayload) payload);
                    installedPayloadsTypes.add(payloadType);
                }
            }
            // Example: stored [wifi, vpn] and new [wifi, email] leaves vpn to remove. Only types
            // that produced a payload count as installed, so a stored type that createPayload now
            // rejects, such as kiosk on a profile-owner device, is also queued.
            previouslyInstalledPayloadsTypes.removeAll(installedPayloadsTypes);
            this.pendingRemovals.addAll(previouslyInstalledPayloadsTypes);
        } catch (Exception e) {
            AppLogger.error(TAG, "Profile", e);
        }
    }

    /**
     * Builds one payload per key stored under this identifier. The PayloadType field inside each
     * entry, not the key, picks the class. pendingRemovals stays empty.
     */
    public Profile(String identifier){
        PolicyDataManager policyDataManager = new PolicyDataManager();
        try {
            JSONObject profileContents = policyDataManager.getPayloadObject(identifier, null);
            if (profileContents != null) {
                Iterator<String> iter = profileContents.keys();
                while (iter.hasNext()) {
                    String payloadType = iter.next();
                    JSONObject jsonObject = profileContents.getJSONObject(payloadType);
                    String type = jsonObject.getString("PayloadType");
                    PolicyPayload payload = createPayload(profileContents.getJSONObject(payloadType), type);
                    if (payload != null) {
                        payloads.add((BasePayload) payload);
                    }
                }
            }
        } catch (Exception e) {
            // log error
            AppLogger.error(TAG, "Profile: identifier", e);
        }
    }

    /**
     * Holds at most one payload. If nothing is stored, createPayload is still called with a null
     * object.
     */
    public Profile(String identifier, String payloadType){
        try {
            PolicyDataManager policyDataManager = new PolicyDataManager();
            JSONObject payloadInfo = policyDataManager.getPayloadObject(identifier, payloadType);
            PolicyPayload payload = createPayload(payloadInfo, payloadType);
            if (payload != null) {
                payloads.add((BasePayload) payload);
            }
        } catch (Exception e) {
            // log error
            AppLogger.error(TAG, "Profile: identifier:payloadType", e);
        }
    }

    /**
     * Each payload is installed unless it is enforceable on a television, and every payload is
     * saved. Then each pending type is rebuilt from its stored JSON under this profile's
     * identifier and applied. This uninstalls it, except that an enforceable type on a television
     * only has its stored data dropped.
     */
    @Override
    public void install(DeviceCommand deviceCommand) {
        installed = true;
        for(int i = 0; i < payloads.size(); i++) {
            BasePayload payload = (BasePayload) payloads.get(i);
            if (!DeviceUtil.isTelevision(VelvivelApplication.context) || !payload.isEnforceable()) {
                payload.install(deviceCommand);
            }
            payload.savePayload();
        }
        AppLogger.debug(TAG, "install: completed");
        PolicyDataManager policyDataManager = new PolicyDataManager();
        AppLogger.debug(TAG, "install: removing: ", pendingRemovals.size());
        for (int i = 0; i < pendingRemovals.size(); i++) {
            // Uses the JSON stored for a type the profile no longer has, so the old payload is
            // undone with its own settings.
            BasePayload payload = createPayload(policyDataManager.getPayloadObject(this.payloadIdentifier, this.pendingRemovals.get(i)), this.pendingRemovals.get(i));
            if (payload != null) {
                payload.apply();
            }
        }
    }

    /**
     * apply undoes each payload, and removePayload then runs as well. On a television an
     * enforceable payload therefore has removePayload called twice.
     */
    @Override
    public void uninstall() {
        for(int i = 0; i < payloads.size(); i++){
            BasePayload payload = (BasePayload) payloads.get(i);
            payload.apply();
            payload.removePayload();
        }
    }

    /**
     * An unknown type gives null, and so does kiosk on a profile-owner device, so callers must
     * check for null. A null payloadType throws before any type is matched.
     */
    public BasePayload createPayload(JSONObject payloadInfo, String payloadType) {
        BasePayload payload = null;
        Log.d(TAG, payloadType);
        if(payloadType.equals("com.apple.mobiledevice.passwordpolicy")){
            payload = new PasscodePolicy(payloadInfo);
        }else if(payloadType.equals("com.apple.mobiledevice.workpasswordpolicy")){
            payload = new WorkPasscodePolicy(payloadInfo);
        }
        else if(payloadType.equals("com.velvivel.android.restriction")){
            payload = new RestrictionPolicy2(payloadInfo);
        }
        else if(payloadType.equals("com.velvivel.android.advancerestriction")){
                payload = new AdvancedRestrictionPayload(payloadInfo);
        }
        else if(payloadType.equals("com.velvivel.android.kiosk")) {
            if (!DeviceUtil.isProfileOwner(VelvivelApplication.context))
                payload = new KioskPolicy(payloadInfo);
        }
        else if(payloadType.equals("com.velvivel.android.email")) {
            payload = new EmailPolicy(payloadInfo);
        }
        else if(payloadType.equals("com.velvivel.android.activesyncExchange")) {
            payload = new ExchangeProfile(payloadInfo);
        }
        else if(payloadType.equals("com.velvivel.android.wallpaper")) {
            payload = new WallpaperPolicy(payloadInfo);
        }
        else if(payloadType.equals("com.velvivel.android.wifi")) {
            payload = new WifiPolicy2(payloadInfo);
        }
        else if(payloadType.equals("com.velvivel.android.apn")) {
            payload = new ApnPolicy(payloadInfo);
        }
        else if(payloadType.equals("com.velvivel.mdm.blacklist")) {
            payload = new ApplicationsPolicy(payloadInfo);
        }
        else if(payloadType.equals("com.velvivel.mdm.domain.filter")) {
            payload = new DomainFilterPolicy(payloadInfo);
        }
        else if(payloadType.equals("com.velvivel.mdm.file.management")) {
            payload = new FileManagementPolicy(payloadInfo);
        }
        else if(payloadType.equals("com.velvivel.android.lockdown")) {
            payload = new KioskLockDownPolicy(payloadInfo);
        }
        else if(payloadType.equals("com.velvivel.android.settings")) {
            payload = new SettingsPolicy(payloadInfo);
        }
        else if(payloadType.equals("com.velvivel.android.data.usage.report")) {
            payload = new DataReportPolicy(payloadInfo);
        }
        else if(payloadType.equals("com.velvivel.android.vpn")) {
            payload = new VpnPolicy2(payloadInfo);
        }
        else if(payloadType.equals(("com.velvivel.android.certificate"))) {
            payload = new CertificatePolicy(payloadInfo);
        }
        else if(payloadType.equals(("com.velvivel.mdm.app.permission"))) {
            payload = new AppPermissionPolicy(payloadInfo);
        }
        else if(payloadType.equals(("com.velvivel.android.data.restriction"))) {
            payload = new DataRestrictionPolicy(payloadInfo);
        }
        else if (payloadType.equals(("com.velvivel.mdm.android.kioskscreensaver"))) {
            payload = new ScreensaverPolicy(payloadInfo);
        }
        else if (payloadType.equals(("com.velvivel.mdm.android.digitalsignage"))) {
            payload = new SignagePolicy(payloadInfo);
        }
        else if (payloadType.equals("com.velvivel.mdm.android.mandatoryapps")) {
            payload = new MandatoryAppsPolicy(payloadInfo);
        }
        else if (payloadType.equals("com.velvivel.android.globalproxy")) {
            payload = new GlobalProxyPolicy(payloadInfo);
        }
        else if (payloadType.equals("com.velvivel.android.custombootanimation")) {
            payload = new BootAnimationPolicy(payloadInfo);
        }
        else if (payloadType.equals("com.velvivel.android.applogsettings")) {
            payload = new AppLoggingPolicy(payloadInfo);
        }
        return payload;
    }

    /**
     * A profile stores nothing of its own; install saves and uninstall removes each payload
     * instead.
     */
    @Override
    public void savePayload() {
    }

    @Override
    public void removePayload() {
    }

    /**
     * A profile reports no summary entries of its own.
     */
    @Override
    public List<KeyValue> getSummary(){
        return new ArrayList<>();
    }
}
