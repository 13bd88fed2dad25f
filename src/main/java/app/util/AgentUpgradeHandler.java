/*
 * Fetches app settings and license keys from the MDM server in background tasks and saves them to
 * preferences on the main thread. Each request posts a JSON body holding the device UDID and a
 * MessageType to a path on the host from DeviceUtil.getMdmServerUrl(). A result comes back only
 * for a 200 response whose Status is "Acknowledge". AppSettingsRetriever stores remote and VPN
 * flags and then broadcasts a launcher stop action. ElmKeyRetriever hands its network call to the
 * static getElmKey, stores two key strings and activates the license. Both tasks are inner
 * classes, so each needs an enclosing AgentUpgradeHandler instance.
 */
package app.util;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.velvivel.mdm.VelvivelApplication;

import app.agent.task.AppManager;
import i.f.b.http.HttpConnector;
import app.kiosk.util.VelvivelHelper;

import org.json.JSONObject;

public class AgentUpgradeHandler {

    public class AppSettingsRetriever extends AsyncTask<String, Integer, JSONObject>{

        @Override
        public JSONObject doInBackground(String... strings) {
            try {
                String str = "https://" + DeviceUtil.getMdmServerUrl() +
                        "/gethexappsettings/";
                JSONObject json = new JSONObject();
                json.put("UDID", DeviceUtil.getUdid(VelvivelApplication.context));
                json.put("MessageType", "UpdatedAppSettings");
                HttpConnector connector = new HttpConnector();
                connector.connectServer(str, json.toString());
                int statusCode = connector.statusCode;
                // A non-200 status falls through to the final return null, and so does any
                // exception from the connection or from JSON parsing, so onPostExecute gets null
                // for every failure.
                if (statusCode == 200) {
                    JSONObject response = new JSONObject(connector.responseBody);
                    if (response.getString("Status").equals("Acknowledge")) {
                        // Only the nested AppSettings object is passed on; if that key is missing,
                        // getJSONObject throws, the catch logs it and the task yields null.
                        return response.getJSONObject("AppSettings");
                    }
                    return null;
                }
            }catch(Exception e){
                Log.e("AgentUpgradeHandler","RetrieveUpdatedSettings -> doInBackground: ", e);
            }
            return null;
        }

        @Override
        public void onPostExecute(JSONObject jo) {
            if (jo != null){
                try{
                    PreferenceStore prefStore = PreferenceStore.create(
                            VelvivelApplication.context
                    );
                    // EnableRemote and RemoteMandatory are read with getBoolean, so if either is
                    // missing the block throws and the later puts are skipped; InstallAssist and
                    // enableRemoteControl fall back to false when absent.
                    prefStore.putBoolean("keyEnableRemote",
                            jo.getBoolean("EnableRemote"));
                    prefStore.putBoolean("keyRemoteMandatory",
                            jo.getBoolean("RemoteMandatory"));
                    prefStore.putBoolean("installAssist",jo.optBoolean("InstallAssist",false));
                    prefStore.putBoolean("enableRemoteControl",jo.optBoolean("enableRemoteControl",false));
                } catch (Exception e) {}

                // This is a separate try block, so a failure in the remote-setting block does not
                // stop the VPN flags; the stop broadcast goes out only when both VPN keys are
                // present, because getBoolean throws before reaching it otherwise.
                try {
                    PreferenceStore prefStore = PreferenceStore.create(
                            VelvivelApplication.context
                    );
                    prefStore.putBoolean("vpnMandatory", jo.getBoolean("vpnMandatory"));
                    prefStore.putBoolean("vpnShowKioskAlert", jo.getBoolean("vpnShowKioskAlert"));
                    Intent intent = new Intent();
                    intent.setAction("com.velvivel.launcher.stop");
                    VelvivelApplication.context.sendBroadcast(intent);
                } catch (Exception e) {}
            }
        }
    }

    public class ElmKeyRetriever extends AsyncTask<String, Integer, JSONObject>{

        @Override
        public JSONObject doInBackground(String... strArr) {
            JSONObject elmKey = null;
            try {
                // getElmKey never reads its argument; the outer instance is passed only to match
                // its signature.
                elmKey = getElmKey(AgentUpgradeHandler.this);
            } catch (Exception e) {}
            return elmKey;
        }

        @Override
        public void onPostExecute(JSONObject jo) {
            if (jo != null) {
                PreferenceStore prefStore = PreferenceStore.create(VelvivelApplication.context);
                // The two writes are grouped between beginBatch and commit; null is given as the
                // fallback, so a response without Elm or Kpe stores null for that key.
                prefStore.beginBatch();
                prefStore.putString("elmKey", DeviceUtil.getJsonOptString(jo, "Elm", null));
                prefStore.putString("kpeKey", DeviceUtil.getJsonOptString(jo, "Kpe", null));
                prefStore.commit();
                // Runs only after both keys are committed, and only for a non-null (acknowledged)
                // response.
                VelvivelHelper.activateLicense();
            }
        }
    }

    public static JSONObject getElmKey(AgentUpgradeHandler agentUpgradeHandler) {
        JSONObject jo = null;
        try {
            Context context1 = VelvivelApplication.context;
            StringBuilder sb = new StringBuilder();
            sb.append("https://");
            sb.append(DeviceUtil.getMdmServerUrl());
            sb.append("/");
            sb.append("getelm");
            sb.append("/");
            String str = sb.toString();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("UDID", DeviceUtil.getUdid(VelvivelApplication.context));
            jsonObject.put("MessageType", "ELM");
            HttpConnector httpConnector = new HttpConnector();
            httpConnector.connectServer(str, jsonObject.toString());
            // On a non-200 status jo is still null and is returned as such; on 200 any Status
            // other than "Acknowledge" returns null, so a non-null result is the whole
            // acknowledged response, Status field included.
            if (httpConnector.statusCode == 200) {
                jo = new JSONObject(httpConnector.responseBody);
                if (!jo.getString("Status").equals("Acknowledge")) {
                    return null;
                }
            }
            return jo;
        } catch (Exception ex) {
            Log.e("AgentUpgradeHandler", "getELMKey: ", ex);
        }
        return null;
    }

    /**
     * Returns 0 when the package lookup or the version read throws, so callers cannot tell a
     * failure apart from a real version code of 0.
     */
    public final int getAppVersionCode(Context context){
        int appVersionCode = 0;
        try{
            appVersionCode = AppManager.getVersionCode(
                    context.getPackageManager().getPackageInfo(context.getPackageName(),0)
            );
        }catch(Exception e){
        }
        return appVersionCode;
    }


}
