/*
 * Shows the settings of one policy payload as a list of label and value rows. onCreate takes a
 * payload identifier and a type string from the fragment arguments. onCreateView fetches that
 * payload's JSON, builds the policy class that matches the type string, and asks it for a summary
 * of key/value pairs. The inner adapter then renders one row per pair. When no JSON is found, or
 * the type string matches none of the known types, the list stays empty and the screen shows no
 * rows.
 */
package app.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.velvivel.hexnodemdm.R;
import com.velvivel.mdm.VelvivelApplication;

import app.action.PolicyDataManager;
import app.policy.AdvancedRestrictionPayload;
import app.policy.AppLoggingPolicy;
import app.policy.AppPermissionPolicy;
import app.policy.ApnPolicy;
import app.policy.ApplicationsPolicy;
import app.policy.BootAnimationPolicy;
import app.policy.CertificatePolicy;
import app.policy.DataReportPolicy;
import app.policy.DataRestrictionPolicy;
import app.policy.DomainFilterPolicy;
import app.policy.EmailPolicy;
import app.policy.ExchangeProfile;
import app.policy.FileManagementPolicy;
import app.policy.GlobalProxyPolicy;
import app.policy.KioskLockDownPolicy;
import app.policy.KioskPolicy;
import app.policy.MandatoryAppsPolicy;
import app.policy.PasscodePolicy;
import app.policy.PolicyPayload;
import app.policy.RestrictionPolicy2;
import app.policy.ScreensaverPolicy;
import app.policy.SettingsPolicy;
import app.policy.SignagePolicy;
import app.policy.VpnPolicy2;
import app.policy.WallpaperPolicy;
import app.policy.WifiPolicy2;
import app.policy.WorkPasscodePolicy;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ConfigDetailFragment extends Fragment {
    /**
     * Both stay null unless the arguments carry a "policyType" key, and onCreateView uses both for
     * the payload lookup, so they must be set before the view is created.
     */
    public String identifier,policyType;
    public ConfigDetailFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("ConfigurationDetfrr","oooooonnnn  creaattteee");
        // identifier is read only inside this check, so arguments that hold an identifier but no
        // policyType leave both fields null.
        if (getArguments().containsKey("policyType")) {
            Log.d("ConfigurationDetfrr", "insideee  contaain  aaarguemeenny");
            policyType = getArguments().getString("policyType");
            identifier = getArguments().getString("identifier");
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(R.layout.fragment_configuration_detail, viewGroup, false);
        PolicyDataManager.getInstance(VelvivelApplication.context);
        Activity activity = getActivity();
        Log.d("configsettingsshandle", "---------- getPayloadDetail handler ---------");
        // Starting with an empty list means the adapter always gets a non-null list, even when no
        // payload is found or built.
        List<PolicyDataManager.KeyValue> arrayList = new ArrayList<>();
        PolicyPayload payload = null;
        // This is the app.policy PolicyDataManager, a different class from the imported app.action
        // one whose KeyValue type the list holds. A null result skips every type check below.
        JSONObject object = new app.policy.PolicyDataManager().getPayloadObject(identifier, policyType);
        if (object != null) {
            // These are separate ifs rather than else-ifs, but each compares against a different
            // string, so at most one constructor runs. A new payload type needs its own check here
            // and a class assignable to PolicyPayload that accepts the JSONObject.
            if (policyType.equals("com.apple.mobiledevice.passwordpolicy")) {
                Log.d("configsettingsshandle", "passcode payload");
                payload = new PasscodePolicy(object);
            }
            if (policyType.equals("com.apple.mobiledevice.workpasswordpolicy")) {
                Log.d("configsettingsshandle", "work passcode payload");
                payload = new WorkPasscodePolicy(object);
            }
            if (policyType.equals("com.velvivel.android.restriction")) {
                payload = new RestrictionPolicy2(object);
            }
            if (policyType.equals("com.velvivel.android.advancerestriction")) {
                payload = new AdvancedRestrictionPayload(object);
            }
            if (policyType.equals("com.velvivel.android.kiosk")) {
                payload = new KioskPolicy(object);
            }
            if (policyType.equals("com.velvivel.android.wifi")) {
                payload = new WifiPolicy2(object);
            }
            if (policyType.equals("com.velvivel.android.wallpaper")) {
                payload = new WallpaperPolicy(object);
            }
            if (policyType.equals("com.velvivel.android.email")) {
                payload = new EmailPolicy(object);
            }
            if (policyType.equals("com.velvivel.android.activesyncExchange")) {
                payload = new ExchangeProfile(object);
            }
            if (policyType.equals("com.velvivel.android.apn")) {
                payload = new ApnPolicy(object);
            }
            if (policyType.equals("com.velvivel.mdm.blacklist")) {
                payload = new ApplicationsPolicy(object);
            }
            if (policyType.equals("com.velvivel.mdm.domain.filter")) {
                payload = new DomainFilterPolicy(object);
            }
            if (policyType.equals("com.velvivel.mdm.file.management")) {
                payload = new FileManagementPolicy(object);
            }
            if (policyType.equals("com.velvivel.android.lockdown")) {
                payload = new KioskLockDownPolicy(object);
            }
            if (policyType.equals("com.velvivel.android.settings")) {
                payload = new SettingsPolicy(object);
            }
            if (policyType.equals("com.velvivel.android.data.usage.report")) {
                payload = new DataReportPolicy(object);
            }
            if (policyType.equals("com.velvivel.android.vpn")) {
                payload = new VpnPolicy2(object);
            }
            if (policyType.equals("com.velvivel.android.certificate")) {
                payload = new CertificatePolicy(object);
            }
            if (policyType.equals("com.velvivel.mdm.app.permission")) {
                payload = new AppPermissionPolicy(object);
            }
            if (policyType.equals("com.velvivel.android.data.restriction")) {
                payload = new DataRestrictionPolicy(object);
            }
            if (policyType.equals("com.velvivel.mdm.android.kioskscreensaver")) {
                payload = new ScreensaverPolicy(object);
            }
            if (policyType.equals("com.velvivel.mdm.android.digitalsignage")) {
                payload = new SignagePolicy(object);
            }
            if (policyType.equals("com.velvivel.mdm.android.mandatoryapps")) {
                payload = new MandatoryAppsPolicy(object);
            }
            if (policyType.equals("com.velvivel.android.globalproxy")) {
                payload = new GlobalProxyPolicy(object);
            }
            if (policyType.equals("com.velvivel.android.custombootanimation")) {
                payload = new BootAnimationPolicy(object);
            }
            if (policyType.equals("com.velvivel.android.applogsettings")) {
                payload = new AppLoggingPolicy(object);
            }
            // payload is still null only when the type string matched none of the checks above, in
            // which case the list stays empty.
            if (payload != null) {
                arrayList = payload.getSummary();
            }
        }
        // The adapter keeps this same list as its row source, so each position passed to getView
        // maps directly onto a summary entry.
        ConfigItemAdapter configItemAdapter = new ConfigItemAdapter(activity,arrayList);
        ((ListView)view.findViewById(R.id.config_detail_list)).setAdapter(configItemAdapter);
        return view;
    }

    /**
     * Raw ArrayAdapter backed by the summary list. The super call receives the row layout and the
     * list, so the row count follows the list's size, while getView fills each row itself.
     */
    public class ConfigItemAdapter extends ArrayAdapter {
        public final Activity activity;
        public List<PolicyDataManager.KeyValue> arrayList;

        public ConfigItemAdapter(Activity activity, List<PolicyDataManager.KeyValue> arrayList) {
            super(activity, R.layout.config_detail_list, arrayList);
            this.activity = activity;
            this.arrayList=arrayList;
        }

        @NonNull
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Each call builds a fresh row from config_detail_list, then sets txt_label to the
            // entry's key and txt_value to its value.
            LayoutInflater layoutInflater = activity.getLayoutInflater();
            View itemView = layoutInflater.inflate(R.layout.config_detail_list,null,true);
            TextView txtLabel = itemView.findViewById(R.id.txt_label);
            TextView txtValue = itemView.findViewById(R.id.txt_value);
            txtLabel.setText(arrayList.get(position).key);
            txtValue.setText(arrayList.get(position).value);
            return itemView;
        }
    }
}
