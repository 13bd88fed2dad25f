package app.kiosk.util;

import android.content.Context;
import android.content.pm.PackageManager;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.license.EnterpriseLicenseManager;
import com.samsung.android.knox.license.KnoxEnterpriseLicenseManager;
import com.velvivel.mdm.VelvivelApplication;

import app.log.AppLogger;
import app.util.PreferenceStore;

/**
 * Samsung licence (ELM/KPE) state and the companion remote-view apps. The licence counts as
 * active only after a licence-status broadcast reported success (setLicenseActivated), and the
 * Knox calls it gates need a Knox device on top of that.
 */
public class VelvivelHelper {
    private static final String TAG = "VelvivelHelper";
    public static final String REMOTE_PACKAGE = "com.velvivel.hexnoderemote";
    public static final String ASSIST_PACKAGE = "com.velvivel.hexnodeassist";

    /** True when the device carries Knox (a Samsung device with a Knox API level). */
    public static boolean isKnoxDevice() {
        try {
            return EnterpriseDeviceManager.getAPILevel() > 0;
        } catch (Throwable e) {
            return false;
        }
    }

    public static boolean hasSamsungMdm() {
        return isKnoxElmReady();
    }

    /** Stored "ELMActive" flag, set when licence activation reported success. */
    public static boolean isElmActive() {
        return PreferenceStore.getInstance().getBoolean("ELMActive", false);
    }

    public static boolean isKnoxElmReady() {
        return isKnoxDevice() && isElmActive();
    }

    public static boolean isSafeConfigured() {
        return isKnoxElmReady();
    }

    /** The premium (KPE) licence is usable when the ELM licence is ready and a KPE key was issued. */
    public static boolean isKpeActive(Context context) {
        String kpeKey = PreferenceStore.create(context).getString("kpeKey", null);
        return isKnoxElmReady() && kpeKey != null && !kpeKey.isEmpty();
    }

    public static String getKpeId(Context context) {
        return PreferenceStore.create(context).getString("premiumKpeId", null);
    }

    public static String getKpeStatus(Context context) {
        return PreferenceStore.create(context).getString("premiumKpeStatus", null);
    }

    public static void setLicenseActivated(boolean activated) {
        PreferenceStore.getInstance().putBoolean("ELMActive", activated);
    }

    /**
     * Starts activation of the stored ELM key and, when present, the KPE key. The result comes
     * back as the licence-status broadcasts KnoxActivationActivity listens for.
     */
    public static void activateLicense() {
        Context context = VelvivelApplication.context;
        PreferenceStore store = PreferenceStore.create(context);
        String elmKey = store.getString("elmKey", null);
        String kpeKey = store.getString("kpeKey", null);
        AppLogger.info(TAG, "activateLicense: elm key present:", elmKey != null, "kpe key present:", kpeKey != null);
        try {
            EnterpriseLicenseManager.getInstance(context).activateLicense(elmKey);
            if (kpeKey != null) {
                KnoxEnterpriseLicenseManager.getInstance(context).activateLicense(kpeKey);
            }
        } catch (Throwable e) {
            AppLogger.error(TAG, "activateLicense", e);
        }
    }

    /** The companion app to offer for remote view, as the server's "InstallAssist" setting chose. */
    public static String getInstallAssistPackage() {
        return PreferenceStore.getInstance().getBoolean("installAssist", false) ? ASSIST_PACKAGE : REMOTE_PACKAGE;
    }

    public static boolean isAssistInstalled(Context context) {
        return isInstalled(context, ASSIST_PACKAGE);
    }

    public static boolean isRemoteAppInstalled(Context context) {
        return isInstalled(context, REMOTE_PACKAGE);
    }

    private static boolean isInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
