/*
 * Builds HTTPS URLs for the management server and returns an idle-status JSON body. Most methods
 * take the host from the "MdmServer" preference and add a fixed path that starts and ends with
 * "/". The icon, music and KPE URLs instead use DeviceUtil.getPortal() lowercased. Query values
 * are joined by plain string concatenation with no encoding, so callers must pass values that are
 * already safe in a URL. A shared instance created on first use keeps the application context.
 */
package com.velvivel.mdm.util;

import android.content.Context;

import com.velvivel.mdm.VelvivelApplication;

import app.util.DeviceUtil;

import org.json.JSONObject;

public class ConnectionUtil {

    private static final String SERVER_SERVICE = "/enrollandroid/";
    private static final String ELM_SERVICE = "/getelm/";
    private static final String CHECKIN_SERVICE = "/enrollandroidcheckin/";
    private static final String CATALOGUE_SERVICE = "/usercatalogueview/";
    private static final String APP_SERVICE = "/appapk/";
    private static final String REMOTE_APP = "/getremoteapp/";
    private static final String APP_SETTINGS = "/gethexappsettings/";
    private static final String SHORTCUT_ICON = "/shortcut_icon/";
    private static final String BGM_URL = "/get_music_url/";
    private static final String KPE_URL = "/android_kpe_license_status/";

    /**
     * Created on first getInstance() call and kept for the process; the public constructor still
     * allows separate instances.
     */
    static ConnectionUtil conUtil;

    /**
     * Always the application context, so holding it in the shared instance does not keep an
     * activity alive.
     */
    Context context;

    /**
     * @return returns single ConnectionUtil instance
     */
    public static ConnectionUtil getInstance() {

        if (conUtil == null) {
            conUtil = new ConnectionUtil();
        }

        return conUtil;
    }

    /**
     * constructor
     */
    public ConnectionUtil() {
        context = VelvivelApplication.getContext();
    }


    /**
     * @return json object indicating that device is idle
     */
    public JSONObject getIdleRequest() {

        JSONObject idleJSONObj = new JSONObject();

        try {

            // If getting the UDID throws, the "Status" key is never added and an object without it
            // is returned.
            idleJSONObj.put("UDID", DeviceUtil.getDeviceUDID(VelvivelApplication.getContext()));
            idleJSONObj.put("Status", "Idle");

        } catch (Exception e) {
            e.printStackTrace();
        }

        return idleJSONObj;
    }


    /**
     * @return checkin service url
     */
    public String getMdmCheckinUrl() {

        return "https://" + PrefManager.getInstance(context)
                .getString("MdmServer", "") + CHECKIN_SERVICE;
    }

    /**
     * @return MDM server service url
     */
    public String getMdmServerUrl() {

        return "https://" + PrefManager.getInstance(context)
                .getString("MdmServer", "") + SERVER_SERVICE;
    }


    /**
     * @return app catalogue service url
     */
    public String getAppCatalogueUrl() {

        return "https://" + PrefManager.getInstance(context)
                .getString("MdmServer", "") + CATALOGUE_SERVICE
                + PrefManager.getInstance(context).getString("DeviceId", "-1");
    }

    /**
     * @return apk download service url
     */
    public String getApkAppUrl(String appId) {

        return "https://" + PrefManager.getInstance(context)
                .getString("MdmServer", "") + APP_SERVICE
                + "?appId=" + appId
                + "&UDID=" + DeviceUtil.getDeviceUDID(context);
    }

    /**
     * @return get service url
     */
    public String getApiUrl(String service) {

        return "https://" + PrefManager.getInstance(context)
                .getString("MdmServer", "") + "/" + service + "/";
    }

    /**
     * @return ELM url
     */
    public String getElmUrl() {

        return "https://" + PrefManager.getInstance(context)
                .getString("MdmServer", "") + ELM_SERVICE;
    }

    public String getAppSettingsUrl() {

        return "https://" + PrefManager.getInstance(context)
                .getString("MdmServer", "") + APP_SETTINGS;
    }

    /**
     * @return remote app url
     */
    public String getRemoteAppUrl() {

        return "https://" + PrefManager.getInstance(context)
                .getString("MdmServer", "") + REMOTE_APP;
    }


    /**
     * @return URL to load icon file
     */
    public static String getIconUrl(String fileName) {
        // These take the host from DeviceUtil.getPortal(), lowercased, instead of the MdmServer
        // preference.
        return "https://" + DeviceUtil.getPortal().toLowerCase() + SHORTCUT_ICON + "?iconId=" + fileName;
    }

    /**
     * @return background music url
     */
    public static String getBgmUrl(int fileId) {

        // For fileId 7 the URL ends in /get_music_url/?fileid=7.
        return "https://" + DeviceUtil.getPortal().toLowerCase() + BGM_URL + "?fileid=" + fileId;
    }

    /**
     * @return URL to load wallpaper file
     */
    public static String getWallpaperUrl(String wallpaperId) {

        // Static, so it reads the application context directly instead of using the instance
        // field.
        return "https://" + PrefManager.getInstance(VelvivelApplication.getContext())
                .getString("MdmServer", "") + "/"
                + "getwallpaper" + "?" + "wallpaperId"
                + "=" + wallpaperId + "&" + "UDID" + "="
                + DeviceUtil.getDeviceUDID(VelvivelApplication.getContext());
    }

    public static String getKpeUrl() {
        // Uses the same lowercased portal host as the icon and music URLs.
        return "https://" + DeviceUtil.getPortal().toLowerCase() +KPE_URL;
    }

    public static String getOktaAuthUrl(){
        // Uses the MdmServer host with a fixed auth path and trailing slash.
        return "https://" + PrefManager.getInstance(VelvivelApplication.getContext())
                .getString("MdmServer", "") + "/okta_android_auth" + "/";
    }



}
