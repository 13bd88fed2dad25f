/*
 * Applies a URL allow list and block list through the RestrictionPolicy2 instance from DeviceUtil.
 * install passes both lists, uninstall clears the restrictions, and getSummary reports how many
 * URLs are listed. Device calls are skipped when no restriction policy is available.
 */
package app.policy;

import android.content.Context;

import com.velvivel.mdm.VelvivelApplication;

import app.action.DeviceCommand;
import app.boot.RestrictionPolicy2;
import app.util.DeviceUtil;
import app.log.AppLogger;
import app.action.PolicyDataManager.KeyValue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DomainFilterPolicy extends BasePayload {

    public JSONArray whiteList = new JSONArray();
    public JSONArray blackList = new JSONArray();
    public RestrictionPolicy2 domainFilter;

    public DomainFilterPolicy(JSONObject data) {
        super(data);
        Context context = VelvivelApplication.context;
        // Can be null. install and uninstall then change nothing on the device.
        domainFilter = DeviceUtil.getRestrictionPolicy();
        // A missing key gives null, which replaces the empty arrays from the field initializers.
        // getSummary counts null as zero, and install passes null through unchanged.
        whiteList = optJsonArray(data, "whiteListUrl", null);
        blackList = optJsonArray(data, "blackListUrl", null);

    }

    @Override
    public List<KeyValue> getSummary() {
        List<KeyValue> summary = new ArrayList<KeyValue>();
        // Example: 3 allowed and 2 blocked URLs give "5".
        int noOfUrls = 0;
        if(whiteList!=null) {
            noOfUrls+=whiteList.length();
        }
        if(blackList!=null) {
            noOfUrls+=blackList.length();
        }
        summary.add(new KeyValue("No of URLs filtered", String.valueOf(noOfUrls)));
        return summary;
    }

    @Override
    public void install(DeviceCommand deviceCommand) {
        AppLogger.debug("DomainFilterPolicy", "install");
        if(domainFilter!=null){
            domainFilter.applyAppWhitelist(whiteList,blackList);
        }
    }

    @Override
    public void removePayload() {
        super.removePayloadData("com.velvivel.mdm.domain.filter", this.payloadIdentifier);
    }

    @Override
    public void uninstall() {
        AppLogger.debug("DomainFilterPolicy", "remove");
        if(domainFilter!=null){
            domainFilter.clearRestrictions();
        }
        this.removePayload();
    }

    @Override
    public void savePayload() {
        super.savePayloadData(this.payload, this.payloadType, this.payloadIdentifier);
    }
}
