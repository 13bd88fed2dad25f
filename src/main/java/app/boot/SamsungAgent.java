/*
 * Wraps Samsung Knox enterprise policy objects behind the restriction and management methods this
 * class overrides, turning flags, JSON objects and JSON arrays into Knox calls. getInstance fills
 * static handles for each Knox policy area, shared by every caller, and skips several of them at
 * lower Knox API levels. The policy methods read those statics, so getInstance must run before any
 * of them. Most methods check the Knox API level, make one or two Knox calls, and catch and log
 * exceptions rather than throwing. The reset methods replay many setters with permissive values,
 * and domain filtering chains rule building, firewall setup and filter installation in a fixed
 * order.
 */
package app.boot;

import android.content.Context;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Base64;
import android.util.Log;

import app.kiosk.util.VelvivelHelper;
import app.log.AppLogger;
import app.util.DeviceUtil;
import app.util.RestrictionPolicyUtil;

import com.velvivel.mdm.VelvivelApplication;
import com.samsung.android.knox.AppIdentity;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.bluetooth.BluetoothPolicy;
import com.samsung.android.knox.custom.CustomDeviceManager;
import com.samsung.android.knox.custom.SystemManager;
import com.samsung.android.knox.devicesecurity.PasswordPolicy;
import com.samsung.android.knox.keystore.CertificateInfo;
import com.samsung.android.knox.keystore.CertificateProvisioning;
import com.samsung.android.knox.kiosk.KioskMode;
import com.samsung.android.knox.location.LocationPolicy;
import com.samsung.android.knox.multiuser.MultiUserManager;
import com.samsung.android.knox.net.firewall.DomainFilterRule;
import com.samsung.android.knox.net.firewall.Firewall;
import com.samsung.android.knox.net.firewall.FirewallResponse;
import com.samsung.android.knox.net.firewall.FirewallRule;
import com.samsung.android.knox.net.vpn.VpnAdminProfile;
import com.samsung.android.knox.net.vpn.VpnPolicy;
import com.samsung.android.knox.net.wifi.WifiPolicy;
import com.samsung.android.knox.nfc.NfcPolicy;
import com.samsung.android.knox.restriction.PhoneRestrictionPolicy;
import com.samsung.android.knox.restriction.RestrictionPolicy;
import com.samsung.android.knox.restriction.RoamingPolicy;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Has no per-instance state: every Knox handle is a static field shared by all callers, so the
 * instance from getInstance only carries the overridden methods.
 */
public class SamsungAgent extends RestrictionPolicy2 {
    private static final String TAG = "SamsungAgent";

    /**
     * Set on the first getInstance call and returned by every later call.
     */
    public static SamsungAgent instance;
    /**
     * Knox handles are obtained through this context, so it must be non-null before the enterprise
     * manager is fetched.
     */
    public static Context context;
    /**
     * Source of almost every other policy handle; getInstance fills it before any of them because
     * each getter below dereferences it.
     */
    public static EnterpriseDeviceManager enterpriseManager;
    public static RestrictionPolicy restrictionPolicy;
    public static ApplicationPolicy applicationPolicy;
    public static PasswordPolicy passwordPolicy;
    public static CertificateProvisioning certificateProvisioning;
    public static PhoneRestrictionPolicy phoneRestrictionPolicy;
    public static BluetoothPolicy bluetoothPolicy;
    /**
     * Stays null below Knox API level 17; the firewall methods only use it after checking for
     * level 17 or 19.
     */
    public static Firewall firewall;
    public static RoamingPolicy roamingPolicy;
    public static LocationPolicy locationPolicy;
    public static VpnPolicy vpnPolicy;
    public static WifiPolicy wifiPolicy;
    /**
     * Read from customDeviceManager, so it can only be non-null once that handle exists; both stay
     * null below Knox API level 17.
     */
    public static SystemManager systemManager;
    public static CustomDeviceManager customDeviceManager;
    public static KioskMode kioskMode;
    /**
     * Fetched only at Knox API level 11 or above, matching the gate in setAllowEnableNFC.
     */
    public static NfcPolicy nfcPolicy;
    /**
     * Fetched only at Knox API level 6 or above; the multi-user setters check level 6 or 9 before
     * using it.
     */
    public static MultiUserManager multiUserManager;
    /**
     * Maps the three-letter interface names accepted by setUsbExceptions to Knox USB interface bit
     * values; it stays empty below Knox API level 23.
     */
    public static Map<String, Integer> usbInterfaceCodes = new HashMap<>();

    static {
        // Same level 23 gate as setUsbExceptions, so the map is filled whenever that method would
        // consult it.
        if (EnterpriseDeviceManager.getAPILevel() >= 23) {
            usbInterfaceCodes.put("AUD", RestrictionPolicy.USBInterface.AUD.getValue());
            usbInterfaceCodes.put("CDC", RestrictionPolicy.USBInterface.CDC.getValue());
            usbInterfaceCodes.put("COM", RestrictionPolicy.USBInterface.COM.getValue());
            usbInterfaceCodes.put("HID", RestrictionPolicy.USBInterface.HID.getValue());
            usbInterfaceCodes.put("MAS", RestrictionPolicy.USBInterface.MAS.getValue());
            usbInterfaceCodes.put("MIS", RestrictionPolicy.USBInterface.MIS.getValue());
            usbInterfaceCodes.put("OFF", RestrictionPolicy.USBInterface.OFF.getValue());
            usbInterfaceCodes.put("STI", RestrictionPolicy.USBInterface.STI.getValue());
            usbInterfaceCodes.put("VEN", RestrictionPolicy.USBInterface.VEN.getValue());
            usbInterfaceCodes.put("WIR", RestrictionPolicy.USBInterface.WIR.getValue());

        }
    }

    /**
     * Lazily creates the singleton and any Knox handle that is still null, so repeated calls only
     * fill gaps. The context comes from VelvivelApplication.context, which must already be set on
     * the first call.
     */
    public static SamsungAgent getInstance() {
        if (instance == null) {
            instance = new SamsungAgent();
        }

        // Each handle below is fetched only while still null, so if one getter throws and aborts
        // this method, a later call retries only the handles still missing.
        if (context == null) {
            context = VelvivelApplication.context;
        }

        // Must follow the context assignment, because the manager is created from that context.
        if (enterpriseManager == null) {
            enterpriseManager = EnterpriseDeviceManager.getInstance(context);
        }

        if (restrictionPolicy == null) {
            restrictionPolicy = enterpriseManager.getRestrictionPolicy();
        }

        if (applicationPolicy == null) {
            applicationPolicy = enterpriseManager.getApplicationPolicy();
        }

        if (locationPolicy == null) {
            locationPolicy = enterpriseManager.getLocationPolicy();
        }

        if (passwordPolicy == null) {
            passwordPolicy = enterpriseManager.getPasswordPolicy();
        }

        if (certificateProvisioning == null) {
            certificateProvisioning = enterpriseManager.getCertificateProvisioning();
        }

        if (phoneRestrictionPolicy == null) {
            phoneRestrictionPolicy = enterpriseManager.getPhoneRestrictionPolicy();
        }

        if (bluetoothPolicy == null) {
            bluetoothPolicy = enterpriseManager.getBluetoothPolicy();
        }

        if (wifiPolicy == null) {
            wifiPolicy = enterpriseManager.getWifiPolicy();
        }

        if (vpnPolicy == null) {
            vpnPolicy = enterpriseManager.getVpnPolicy();
        }

        if (roamingPolicy == null) {
            roamingPolicy = enterpriseManager.getRoamingPolicy();
        }

        // Below Knox API level 6 the multi-user handle stays null.
        if (EnterpriseDeviceManager.getAPILevel() >= 6 && multiUserManager == null) {
            multiUserManager = enterpriseManager.getMultiUserManager();
        }

        if (kioskMode == null) {
            kioskMode = enterpriseManager.getKioskMode();
        }

        // customDeviceManager must be obtained before systemManager, which is read from it; below
        // Knox API level 17 all three handles remain null, so methods that touch them check for 17
        // or higher first.
        if (EnterpriseDeviceManager.getAPILevel() >= 17) {
            if (customDeviceManager == null) {
                customDeviceManager = CustomDeviceManager.getInstance();
            }

            if (firewall == null) {
                firewall = enterpriseManager.getFirewall();
            }

            if (systemManager == null) {
                systemManager = customDeviceManager.getSystemManager();
            }
        }

        // The NFC handle is fetched only from Knox API level 11.
        if (EnterpriseDeviceManager.getAPILevel() >= 11) {
            if (nfcPolicy == null) {
                nfcPolicy = enterpriseManager.getNfcPolicy();
            }

        }

        // Returns the same instance each time; filling the handle fields is a side effect.
        return instance;
    }

    @Override
    public void powerOff() {
        try {
            // Gated at level 20, above the level 17 that systemManager needs, so the handle is
            // present whenever it is used here.
            if (EnterpriseDeviceManager.getAPILevel() >= 20) {
                systemManager.powerOff();
                AppLogger.info(TAG, "devicePowerOff");
            }
        } catch (Exception e) {
            AppLogger.error(TAG, "devicePowerOff", e);
        }
    }

    @Override
    public int getCredentialStorageStatus() {
        try {
            return certificateProvisioning.getCredentialStorageStatus();
        } catch (Exception e) {
            AppLogger.error(TAG, "getCredentialStorageStatus", e);
            // Returns 0 when the query throws, so a caller cannot tell a failed query from a real
            // status of 0.
            return 0;
        }
    }

    @Override
    public void clearRestrictions() {
        try {
            // Below Knox API level 19 neither the firewall nor the domain filters are touched.
            if (EnterpriseDeviceManager.getAPILevel() >= 19) {
                // Switches the firewall off and clears its rules, removing the port 53 deny rules
                // that applyAppWhitelist installs along with the domain filters.
                setFirewallRules(false);
                // Removes every domain filter rule at once, not just the rules from the last
                // applyAppWhitelist call.
                firewall.removeDomainFilterRules(DomainFilterRule.CLEAR_ALL);
                AppLogger.info(TAG, "removeDomainFiltering");
            }

        } catch (Exception e) {
            AppLogger.error(TAG, "removeDomainFiltering", e);
        }
    }

    @Override
    public void applyAppList(int type, JSONArray appList) {
        try {
            // Type 1 selects the package whitelist and any other value the blacklist, mirroring
            // setPackagePolicies; for example type 1 with ["a.b","c.d"] makes two
            // removeAppPackageNameFromWhiteList calls.
            if (type == 1) {
                for (int i = 0; i < appList.length(); i++) {
                    applicationPolicy.removeAppPackageNameFromWhiteList(appList.getString(i));
                }
            } else {
                for (int i = 0; i < appList.length(); i++) {
                    applicationPolicy.removeAppPackageNameFromBlackList(appList.getString(i));
                }
            }

            // Runs for both list types, so the ".*" blacklist entry is removed even when only
            // whitelist entries were passed.
            applicationPolicy.removeAppPackageNameFromBlackList(".*");
            AppLogger.debug(TAG, "removeAppManagement: type = ", (type == 1 ? "Whitelist" : "blackList"));
        } catch (Exception e) {
            AppLogger.error(TAG, "removeAppManagement", e);
        }
    }

    @Override
    public void applyJsonPolicy(JSONObject json) {
        // Installation runs on a new thread, so this method returns before the certificate is
        // stored, and a failure is only logged from that thread and never reported to the caller.
        new Thread(() -> {
            try {
                // Reads "type", the Base64 "certificate", "name", "Password" with a capital P and
                // null when absent, and "keyStore" defaulting to 1; a missing certificate decodes
                // to an empty byte array.
                certificateProvisioning.installCertificateToKeystore(
                        DeviceUtil.getJsonOptString(json, "type", ""),
                        Base64.decode(DeviceUtil.getJsonOptString(json, "certificate", ""), 0),
                        DeviceUtil.getJsonOptString(json, "name", ""),
                        DeviceUtil.getJsonOptString(json, "Password", null),
                        DeviceUtil.getJsonInt(json, "keyStore", 1));
            } catch (Exception e) {
                AppLogger.error(TAG, "certificate exception ", e);
            }
        }).start();
    }

    @Override
    public void applyJsonConfig(JSONObject json) {
        AppLogger.info(TAG, "createVpn");
        try {
            // Every string field defaults to an empty string when missing, and
            // pptpEncryptionEnabled defaults to true, so a sparse JSON object still yields a full
            // set of arguments.
            String profileName = DeviceUtil.getJsonOptString(json, "profileName", "");
            String serverName = DeviceUtil.getJsonOptString(json, "serverName", "");
            String vpnType = DeviceUtil.getJsonOptString(json, "vpnType", "");
            String userName = DeviceUtil.getJsonOptString(json, "username", "");
            String userPassword = DeviceUtil.getJsonOptString(json, "password", "");
            String l2tpSecret = DeviceUtil.getJsonOptString(json, "l2tpSecret", "");
            String preSharedKey = DeviceUtil.getJsonOptString(json, "ipSecPreSharedKey", "");
            String identifier = DeviceUtil.getJsonOptString(json, "ipSecIdentifier", "");
            String CaCertificate = DeviceUtil.getJsonOptString(json, "caCertificate", "");
            String UserCertificate = DeviceUtil.getJsonOptString(json, "userCertificate", "");
            boolean EnablePPTPEncryption = DeviceUtil.getJsonBoolean(json, "pptpEncryptionEnabled", true);
            boolean alwaysOnVpn = DeviceUtil.getJsonBoolean(json, "alwaysOnVpn", false);

            // The three list fields pass a null default into jsonArrayToList; the null checks
            // below skip any list that comes back null instead of writing it to the profile.
            List<String> dnsDomains = DeviceUtil.jsonArrayToList(DeviceUtil.getJsonArrayOrDefault(json, "dnsDomains", null));
            List<String> dnsServers = DeviceUtil.jsonArrayToList(DeviceUtil.getJsonArrayOrDefault(json, "dnsServers", null));
            List<String> forwardRoutes = DeviceUtil.jsonArrayToList(DeviceUtil.getJsonArrayOrDefault(json, "forwardRoutes", null));

            boolean isVpnExist = false;
            try {
                // If listing profiles throws or returns null, the profile is treated as new and
                // the create branch runs.
                String[] profNames = vpnPolicy.getVpnList();
                if (profNames != null) {
                    isVpnExist = Arrays.asList(profNames).contains(profileName);
                }
            } catch (Exception e) {
                AppLogger.error(TAG, "isVpnExist", e);
            }
            // 0 PPTP, 1 L2TP PSK, 2 L2TP RSA, 3 hybrid RSA, 4/5 XAUTH/IKEv2 PSK, 6/7 XAUTH/IKEv2 RSA
            int vpnTypeBit = -1;
            // An existing profile is edited field by field; its VPN type is not written here, so
            // vpnType only decides which type-specific fields get updated.
            if (isVpnExist) {
                AppLogger.info(TAG, "createVpn: isVpnExist = true");
                vpnPolicy.setServerName(profileName, serverName);
                vpnPolicy.setUserName(profileName, userName);
                vpnPolicy.setUserPassword(profileName, userPassword);
                if (dnsServers != null) {
                    vpnPolicy.setDnsServers(profileName, dnsServers);
                }
                if (dnsDomains != null) {
                    vpnPolicy.setDnsDomains(profileName, dnsDomains);
                }
                if (forwardRoutes != null) {
                    vpnPolicy.setForwardRoutes(profileName, forwardRoutes);
                }

                // An unrecognized or empty vpnType leaves vpnTypeBit at -1, which matches no case
                // below, so only the common fields are updated.
                switch (vpnType) {
                    case "PPTP":
                        vpnTypeBit = 0;
                        break;
                    case "L2TP_IPSEC_PSK":
                        vpnTypeBit = 1;
                        break;
                    case "L2TP_IPSEC":
                        vpnTypeBit = 2;
                        break;
                    case "IPSEC_HYBRID_RSA":
                        vpnTypeBit = 3;
                        break;
                    case "IPSEC_XAUTH_PSK":
                        vpnTypeBit = 4;
                        break;
                    case "IPSEC_IKEV2_PSK":
                        vpnTypeBit = 5;
                        break;
                    case "IPSEC_XAUTH_RSA":
                        vpnTypeBit = 6;
                        break;
                    case "IPSEC_IKEV2_RSA":
                        vpnTypeBit = 7;
                        break;
                }
                // Example: "IPSEC_XAUTH_PSK" maps to 4 and writes the identifier and pre-shared
                // key; "IPSEC_IKEV2_RSA" maps to 7 and writes both certificates.
                switch (vpnTypeBit) {
                    case 0:
                        vpnPolicy.setPPTPEncryptionEnabled(profileName, EnablePPTPEncryption);
                        break;
                    case 1:
                        vpnPolicy.setL2TPSecret(profileName, true, l2tpSecret);
                        vpnPolicy.setIpSecIdentifier(profileName, identifier);
                        vpnPolicy.setIPSecPreSharedKey(profileName, preSharedKey);
                        break;
                    case 2:
                        vpnPolicy.setL2TPSecret(profileName, true, l2tpSecret);
                        vpnPolicy.setIPSecUserCertificate(profileName, UserCertificate);
                        vpnPolicy.setIPSecCaCertificate(profileName, CaCertificate);
                        break;
                    case 3:
                        vpnPolicy.setIPSecCaCertificate(profileName, CaCertificate);
                        break;
                    case 4:
                    case 5:
                        vpnPolicy.setIpSecIdentifier(profileName, identifier);
                        vpnPolicy.setIPSecPreSharedKey(profileName, preSharedKey);
                        break;
                    case 6:
                    case 7:
                        vpnPolicy.setIPSecCaCertificate(profileName, CaCertificate);
                        vpnPolicy.setIPSecUserCertificate(profileName, UserCertificate);
                        break;
                }
            } else {
                AppLogger.info(TAG, "createVpn: isVpnExist = false");
                // Below Knox API level 11 the two IKEv2 types return before a profile object is
                // built, so no create is attempted.
                if (EnterpriseDeviceManager.getAPILevel() < 11 && (vpnType.equals("IPSEC_IKEV2_PSK") || vpnType.equals("IPSEC_IKEV2_RSA"))) {
                    return;
                }
                // A fresh profile object is filled; the three list fields are assigned only when
                // present, leaving the object's own values otherwise.
                VpnAdminProfile adminProfile = new VpnAdminProfile();
                adminProfile.profileName = profileName;
                adminProfile.serverName = serverName;
                adminProfile.vpnType = vpnType;
                adminProfile.userName = userName;
                adminProfile.userPassword = userPassword;
                if (dnsServers != null) {
                    adminProfile.dnsServers = dnsServers;
                }
                if (dnsDomains != null) {
                    adminProfile.searchDomains = dnsDomains;
                }
                if (forwardRoutes != null) {
                    adminProfile.forwardRoutes = forwardRoutes;
                }


                // Same string-to-number mapping as the update branch; both copies need the same
                // change when a type is added.
                switch (vpnType) {
                    case "PPTP":
                        vpnTypeBit = 0;
                        break;
                    case "L2TP_IPSEC_PSK":
                        vpnTypeBit = 1;
                        break;
                    case "L2TP_IPSEC":
                        vpnTypeBit = 2;
                        break;
                    case "IPSEC_HYBRID_RSA":
                        vpnTypeBit = 3;
                        break;
                    case "IPSEC_XAUTH_PSK":
                        vpnTypeBit = 4;
                        break;
                    case "IPSEC_IKEV2_PSK":
                        vpnTypeBit = 5;
                        break;
                    case "IPSEC_XAUTH_RSA":
                        vpnTypeBit = 6;
                        break;
                    case "IPSEC_IKEV2_RSA":
                        vpnTypeBit = 7;
                        break;
                }
                // Here the type-specific fields go into the profile object rather than through
                // individual setters; type 3 sets only the CA certificate, and an unknown type
                // leaves all of them unset.
                switch (vpnTypeBit) {
                    case 0:
                        adminProfile.enablePPTPEncryption = EnablePPTPEncryption;
                        break;
                    case 1:
                        adminProfile.l2tpSecret = l2tpSecret;
                        adminProfile.ipsecIdentifier = identifier;
                        adminProfile.ipsecPreSharedKey = preSharedKey;
                        break;
                    case 2:
                        adminProfile.l2tpSecret = l2tpSecret;
                        adminProfile.ipsecUserCertificate = UserCertificate;
                        adminProfile.ipsecCaCertificate = CaCertificate;
                        break;
                    case 3:
                        adminProfile.ipsecCaCertificate = CaCertificate;
                        break;
                    case 4:
                    case 5:
                        adminProfile.ipsecIdentifier = identifier;
                        adminProfile.ipsecPreSharedKey = preSharedKey;
                        break;
                    case 6:
                    case 7:
                        adminProfile.ipsecUserCertificate = UserCertificate;
                        adminProfile.ipsecCaCertificate = CaCertificate;
                        break;
                }
                // allowUserSetAlwaysOn is applied only after createProfile reports success and
                // only at Knox API level 11 or above; a false result from createProfile is not
                // logged.
                if (vpnPolicy.createProfile(adminProfile)) {
                    if (EnterpriseDeviceManager.getAPILevel() >= 11) {
                        vpnPolicy.allowUserSetAlwaysOn(alwaysOnVpn);
                    }

                    AppLogger.info(TAG, "createVpn: success");
                }
            }
        } catch (Exception e) {
            AppLogger.error(TAG, "createVpn", e);
        }
    }

    @Override
    public void applyAppWhitelist(JSONArray whitelist, JSONArray exception) {
        try {
            if (EnterpriseDeviceManager.getAPILevel() >= 19) {
                // Rules are built before anything is cleared; if building fails,
                // getDomainFilterRules returns an empty list and the steps below still run.
                List<DomainFilterRule> rules = getDomainFilterRules(whitelist, exception);
                // Clearing first switches the firewall off and removes earlier domain filters, so
                // repeated calls replace the rule set rather than adding to it.
                clearRestrictions();
                // Switches the firewall back on with the DNS deny rules before the new domain
                // filters are installed.
                setFirewallRules(true);
                firewall.addDomainFilterRules(rules);
                AppLogger.info(TAG, "setDomainFiltering");
            }
        } catch (Exception e) {
            AppLogger.error(TAG, "setDomainFiltering", e);
        }
    }

    @Override
    public void applyPasswordPolicy(JSONObject json) {
        try {
            // Parses the Base64 "certificate" value as an X.509 certificate and deletes the
            // matching entry from the keystore chosen by "keyStore", default 1; a missing or
            // malformed certificate throws during parsing and is only logged.
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            byte[] certData = Base64.decode(DeviceUtil.getJsonOptString(json, "certificate", ""), 0);
            X509Certificate cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(certData));
            CertificateInfo certInfo = new CertificateInfo(cert);
            certificateProvisioning.deleteCertificateFromKeystore(certInfo, DeviceUtil.getJsonInt(json, "keyStore", 1));
            AppLogger.debug(TAG, "removeCertificate");
        } catch (Exception e) {
            AppLogger.error(TAG, "removeCertificate", e);
        }
    }

    public void clearAnimation(int animationType) {
        try {
            if (EnterpriseDeviceManager.getAPILevel() >= 22) {
                // Only at Knox API level 22 or above; the result is logged, not returned.
                Boolean result = systemManager.clearAnimation(animationType);
                AppLogger.info(TAG, "clearAnimation result:", result);
            }
        } catch (Exception e) {
            AppLogger.error(TAG, "Exception in clearAnimation:", e);
        }
    }

    public void setShutdownAnimation(ParcelFileDescriptor pfd_imgFile, ParcelFileDescriptor pfd_wavFile) {
        try {
            // Needs Knox API level 22; the info log after this block is written even when the
            // level is lower and nothing was set.
            if (EnterpriseDeviceManager.getAPILevel() >= 22) {
                boolean result = systemManager.setShuttingDownAnimation(pfd_imgFile, pfd_wavFile);
                Log.e(TAG, "result:" + result);
            }

            AppLogger.info(TAG, "setShutdownAnimation");
        } catch (Exception e) {
            AppLogger.error(TAG, "Exception in setShutdownAnimation:");
        }

    }

    public void setCustomBootAnimation(ParcelFileDescriptor pfd_logoZipFile, ParcelFileDescriptor
            pfd_wavFile, ParcelFileDescriptor pfd_imgFile, int duration) {
        AppLogger.info(TAG, "setCustomBootAnimation");
        try {
            // The duration is passed to Knox unchanged; below level 22 nothing is set and no
            // failure is reported.
            if (EnterpriseDeviceManager.getAPILevel() >= 22) {
                boolean result = systemManager.setBootingAnimation(pfd_logoZipFile, pfd_wavFile, pfd_imgFile, duration);
                Log.e(TAG, "result:" + result);
            }
        } catch (Exception e) {
            AppLogger.error(TAG, "Exception in setCustomBootAnimation:");
        }
    }

    public void removeScreenLock() {
        try {
            // Only attempted at Knox API level 17 or above, where systemManager exists.
            if (EnterpriseDeviceManager.getAPILevel() >= 17) {
                systemManager.removeLockScreen();
                AppLogger.info(TAG, "removeScreenLock");
            }
        } catch (Exception e) {
            AppLogger.error(TAG, "removeScreenLock", e);
        }
    }

    public boolean uninstallApp(String pkgName) {
        boolean result = false;
        try {
            AppLogger.info(TAG, "uninstallApp: pkgName = ", pkgName);
            // Returns false both when Knox refuses the uninstall and when the call throws; the
            // second argument is always false.
            result = applicationPolicy.uninstallApplication(pkgName, false);
        } catch (Exception e) {
            AppLogger.error(TAG, "uninstallApp", e);
        }
        return result;
    }

    public Boolean installApp(String filePath) {
        boolean result = false;
        try {
            AppLogger.debug(TAG, "installApp: filePath = ", filePath);
            // The returned Boolean is never null: false when installation fails or throws.
            result = applicationPolicy.installApplication(filePath, false);
        } catch (Exception e) {
            AppLogger.error(TAG, "installApp", e);
        }

        return result;
    }

    @Override
    public void wipeAppData(String packageName) {
        try {
            // Only the named package's data is wiped; failures are logged and not returned.
            applicationPolicy.wipeApplicationData(packageName);
            AppLogger.info(TAG, "wipeAppData: pkg = " + packageName);
        } catch (Exception e) {
            AppLogger.error(TAG, "wipeAppData", e);

        }
    }

    @Override
    public void applyNetworkPolicy(JSONObject json) {
        try {
            String profileName = DeviceUtil.getJsonOptString(json, "profileName", "");
            // Deletes the VPN profile named by "profileName"; a missing key deletes by the empty
            // name.
            vpnPolicy.deleteProfile(profileName);
            AppLogger.info(TAG, "removeVpn");

        } catch (Exception e) {
            AppLogger.error(TAG, "removeVpn", e);
        }
    }

    @Override
    public boolean setAllowFactoryReset(boolean enabled) {
        boolean ret = false;

        try {
            // Returns the Knox result, or false if the call throws.
            ret = restrictionPolicy.allowFactoryReset(enabled);
            AppLogger.debug(TAG, "setAllowFactoryReset", ret);
        } catch (Exception e) {
            AppLogger.error(TAG, "setAllowFactoryReset", e);
        }
        return ret;
    }

    @Override
    public boolean setAllowPowerOff(boolean uninstallApp) {
        boolean ret = false;
        try {
            // The boolean argument goes straight to allowPowerOff; the result, or false on an
            // exception, is returned.
            ret = restrictionPolicy.allowPowerOff(uninstallApp);
            AppLogger.debug(TAG, "setAllowPowerOff", ret);
        } catch (Exception e) {
            AppLogger.error(TAG, "setAllowPowerOff", e);
        }
        return ret;
    }

    @Override
    public void setAllowRemoveDeviceAdmin(String packageName, boolean enabled) {
        try {
            // The package name is not used; the flag applies to the admin behind
            // enterpriseManager.
            enterpriseManager.setAdminRemovable(enabled);
        } catch (Exception e) {
            AppLogger.error(TAG, "setAllowRemoveDeviceAdmin", e);
        }
    }

    @Override
    public void setAllowSafeMode(boolean enabled) {
        try {
            restrictionPolicy.allowSafeMode(enabled);
            AppLogger.debug(TAG, "setAllowSafeMode");
        } catch (Exception e) {
            AppLogger.error(TAG, "setAllowSafeMode", e);
        }
    }


    @Override
    public boolean isSupported() {
        // Always true, without querying the device.
        return true;
    }

    @Override
    public boolean isSystemAppInstalled() {
        return true;
    }

    @Override
    public boolean isFactoryResetAllowed() {
        boolean isResetAllowed = true;
        try {
            // Defaults to true, so a failing query reports factory reset as allowed.
            isResetAllowed = restrictionPolicy.isFactoryResetAllowed();
        } catch (Exception e) {
            AppLogger.error(TAG, "isResetAllowed", e);
        }
        return isResetAllowed;
    }

    @Override
    public void setAllowDeveloperMode(boolean enabled) {
        try {
            // Below Knox API level 11 developer mode is left unchanged.
            if (EnterpriseDeviceManager.getAPILevel() >= 11)
                restrictionPolicy.allowDeveloperMode(enabled);
        } catch (Exception e) {
            AppLogger.error(TAG, "setAllowDeveloperMode", e);
        }
    }

    @Override
    public void setAllowMicrophone(boolean enabled) {
        try {
            restrictionPolicy.setMicrophoneState(enabled);
        } catch (Exception e) {
            AppLogger.error(TAG, "setAllowMicrophoneState", e);
        }
    }

    @Override
    public void setAllowHomeKey(boolean enabled) {
        try {
            restrictionPolicy.setHomeKeyState(enabled);
        } catch (Exception e) {
            AppLogger.error(TAG, "setAllowHomeKey", e);
        }
    }

    @Override
    public void setAllowEnableNFC(boolean enabled) {
        try {
            if (EnterpriseDeviceManager.getAPILevel() >= 11) {
                // When disabling, NFC is switched off before state changes are blocked; when
                // enabling, state changes are only allowed again and NFC stays in whatever state
                // it was.
                if (!enabled)
                    nfcPolicy.startNFC(enabled);
                nfcPolicy.allowNFCStateChange(enabled);
            }
        } catch (Exception e) {
            AppLogger.error(TAG, "setAllowEnableNFC", e);
        }
    }

    @Override
    public void setAllowUsbDebuggingEnabled(boolean enabled) {
        try {
            restrictionPolicy.setUsbDebuggingEnabled(enabled);
        } catch (Exception e) {
            AppLogger.error(TAG, "setAllowUsbDebuggingEnabled", e);
        }
    }

    @Override
    public void setAllowWifiTethering(boolean enabled) {
        try {
            restrictionPolicy.setWifiTethering(enabled);
            AppLogger.info(TAG, "setAllowWifiTethering");
        } catch (Exception e) {
            AppLogger.error(TAG, "setAllowWifiTethering", e);
        }
    }

    @Override
    public void setHideStatusBar(boolean enabled) {
        try {
            if (EnterpriseDeviceManager.getAPILevel() >= 6) {
                // Below Knox API level 6 the status bar is left as it is.
                kioskMode.hideStatusBar(enabled);
                AppLogger.info(TAG, "setHideStatusBar");
            }
        } catch (Exception e) {
            AppLogger.error(TAG, "setHideStatusBar", e);
        }
    }

    @Override
    public void setHideSystemBar(boolean enabled) {
        try {
            kioskMode.hideSystemBar(enabled);
        } catch (Exception e) {
            AppLogger.error(TAG, "setHideSystemBar", e);
        }
    }

    @Override
    public void setHideNavigationBar(boolean enabled) {
        try {
            if (EnterpriseDeviceManager.getAPILevel() >= 6) {
                kioskMode.hideNavigationBar(enabled);
            }
        } catch (Exception e) {
            AppLogger.error(TAG, "setHideNavigationBar", e);
        }
    }

    @Override
    public void setAllowScreenCapture(boolean enabled) {
        try {
            restrictionPolicy.setScreenCapture(enabled);
        } catch (Exception e) {
            AppLogger.error(TAG, "setAllowScreenCapture", e);
        }
    }

    @Override
    public void setAllowAppInstallation(boolean enabled) {
        try {
            // The flag selects installation mode 1 when allowed and 0 when blocked; the
            // uninstallation setter below uses the same pair.
            if (enabled)
                applicationPolicy.setApplicationInstallationMode(1);
            else
                applicationPolicy.setApplicationInstallationMode(0);
            AppLogger.debug(TAG, "setAllowAppInstallation");
        } catch (Exception e) {
            AppLogger.error(TAG, "setAllowAppInstallation", e);
        }
    }

    @Override
    public void setAllowAppUninstallation(boolean enabled) {
        try {
            if (enabled)
                applicationPolicy.setApplicationUninstallationMode(1);
            else
                applicationPolicy.setApplicationUninstallationMode(0);
            AppLogger.debug(TAG, "setAllowAppUninstallation");
        } catch (Exception e) {
            AppLogger.error(TAG, "setAllowAppUninstallation", e);
        }
    }

    @Override
    public void setAllowPowerSavingMode(boolean enabled) {
        try {
            if (EnterpriseDeviceManager.getAPILevel() >= 22)
                restrictionPolicy.allowPowerSavingMode(enabled);
        } catch (Exception e) {
            AppLogger.error(TAG, "setAllowPowerSavingMode", e);
        }
    }

    @Override
    public void setAllowKillingActivitiesOnLeave(boolean enabled) {
        try {
            if (EnterpriseDeviceManager.getAPILevel() >= 6)
                restrictionPolicy.allowKillingActivitiesOnLeave(enabled);
        } catch (Exception e) {
            AppLogger.error(TAG, "setAllowKillingActivitiesOnLeave", e);
        }
    }

    @Override
    public void setAllowAndroidBeam(boolean enabled) {
        try {
            if (EnterpriseDeviceManager.getAPILevel() >= 6)
                restrictionPolicy.allowAndroidBeam(enabled);
        } catch (Exception e) {
            AppLogger.error(TAG, "setAllowAndroidBeam", e);
        }
    }

    @Override
    public void setAllowDataRoaming(boolean enabled) {
        try {
            // Roaming data is set through the roaming handle, not the restriction policy used by
            // most setters.
            roamingPolicy.setRoamingData(enabled);
        } catch (Exception e) {
            AppLogger.error(TAG, "setAllowDataRoaming", e);
        }
    }

    @Override
    public void setAllowShareList(boolean enabled) {
        try {
            if (EnterpriseDeviceManager.getAPILevel() >= 6) {
                restrictionPolicy.allowShareList(enabled);
            }
        } catch (Exception e) {
            AppLogger.error(TAG, "setAllowShareList", e);
        }
    }

    @Override
    public void setAllowIncomingSms(boolean enabled) {
        try {
            phoneRestrictionPolicy.allowIncomingSms(enabled);
        } catch (Exception e) {
            AppLogger.error(TAG, "setAllowIncomingSms", e);
        }
    }

    @Override
    public void setAllowOutgoingSms(boolean enabled) {
        try {
            phoneRestrictionPolicy.allowOutgoingSms(enabled);
        } catch (Exception e) {
            AppLogger.error(TAG, "setAllowOutgoingSms", e);
        }
    }

    @Override
    public void setAllowIncomingCalls(boolean enabled) {
        // Fetches a fresh phone policy from the manager instead of the cached
        // phoneRestrictionPolicy field, and does so outside the try block.
        PhoneRestrictionPolicy cellPolicy = EnterpriseDeviceManager.getInstance(context).getPhoneRestrictionPolicy();
        try {
            // Disabling adds ".*" as an incoming call restriction pattern; enabling calls
            // removeIncomingCallRestriction with no pattern argument.
            if (!enabled) {
                if (cellPolicy.addIncomingCallRestriction(".*"))
                    AppLogger.debug(TAG, "success adding incoming call restriction");
                else
                    AppLogger.debug(TAG, "failed adding incoming call restriction");
            } else {
                if (cellPolicy.removeIncomingCallRestriction())
                    AppLogger.debug(TAG, "success removing incoming call restriction");
                else
                    AppLogger.debug(TAG, "failed removing incoming call restriction");
            }
        } catch (SecurityException e) {
            // Only SecurityException is caught here, so any other exception from these calls
            // reaches the caller.
            AppLogger.error(TAG, "SecurityException: ", e);
        }
    }

    @Override
    public void setAllowLockScreenWidget(boolean enabled) {
        try {
            // Uses lock screen view code 1; setAllowLockScreenShortcut makes the same call with
            // code 2.
            if (EnterpriseDeviceManager.getAPILevel() >= 6)
                restrictionPolicy.allowLockScreenView(1, enabled);
        } catch (Exception e) {
            Log.d(TAG, "Exception in setAllowLockScreenWidget");
        }
    }

    @Override
    public void setAllowLockScreenShortcut(boolean enabled) {
        try {
            if (EnterpriseDeviceManager.getAPILevel() >= 6)
                restrictionPolicy.allowLockScreenView(2, enabled);
        } catch (Exception e) {
            AppLogger.error(TAG, "setAllowLockScreenShortcuts", e);
        }
    }

    @Override
    public void setMultiUserCreation(boolean enabled) {
        try {
            // Gated at level 9 although the handle exists from level 6, so users stay creatable at
            // levels 6 to 8 regardless of the flag.
            if (EnterpriseDeviceManager.getAPILevel() >= 9) {
                multiUserManager.allowUserCreation(enabled);
            }
        } catch (Exception e) {
            AppLogger.error(TAG, "setMultiUserCreation", e);
        }
    }

    @Override
    public void setMultiUserRemoval(boolean enabled) {
        try {
            if (EnterpriseDeviceManager.getAPILevel() >= 9) {
                multiUserManager.allowUserRemoval(enabled);
            }
        } catch (Exception e) {
            AppLogger.error(TAG, "setMultiUserRemoval", e);
        }
    }

    @Override
    public void setAllowTethering(boolean enabled) {
        try {
            restrictionPolicy.setTethering(enabled);
        } catch (Exception e) {
            AppLogger.error(TAG, "setAllowTethering", e);
        }
    }

    /**
     * User Wi-Fi state changes are re-allowed before the flag is applied, which lifts any lock
     * left by setWifiEnforced(true).
     */
    @Override
    public void setAllowWifi(boolean enabled) {
        try {
            wifiPolicy.setWifiStateChangeAllowed(true);
            restrictionPolicy.allowWiFi(enabled);
            AppLogger.debug("SamsungAgent: setAllowWifi");
        } catch (Exception e) {
            AppLogger.error(TAG, "setAllowWifi", e);
        }
    }

    @Override
    public boolean isVpnActive() {
        // Short-circuits, so the helper's isKpeActive check is never made below Knox API level 20.
        return EnterpriseDeviceManager.getAPILevel() >= 20 && VelvivelHelper.isKpeActive(context);
    }

    @Override
    public void setAllowUsbMtp(boolean enabled) {
        try {
            restrictionPolicy.setUsbMediaPlayerAvailability(enabled);
        } catch (Exception e) {
            AppLogger.error(TAG, "setAllowUsbMtp", e);
        }
    }

    @Override
    public void setAllowUsbHostStorage(boolean enabled) {
        try {
            if (EnterpriseDeviceManager.getAPILevel() >= 6)
                restrictionPolicy.allowUsbHostStorage(enabled);
        } catch (Exception e) {
            AppLogger.error(TAG, "setAllowUsbHostStorage", e);
        }
    }

    @Override
    public void setAllowVpn(boolean fsEnabled) {
        try {
            restrictionPolicy.allowVpn(fsEnabled);
        } catch (Exception e) {
            AppLogger.error(TAG, "setAllowVpn", e);

        }
    }

    @Override
    public void setAllowAirplaneMode(boolean enabled) {
        try {
            if (EnterpriseDeviceManager.getAPILevel() >= 11)
                restrictionPolicy.allowAirplaneMode(enabled);
        } catch (Exception e) {
            AppLogger.error(TAG, "setAllowAirplaneMode", e);
        }
    }

    @Override
    public void setAllowMockLocations(boolean enabled) {
        try {
            restrictionPolicy.setMockLocation(enabled);
            AppLogger.info(TAG, "setAllowMockLocations");
        } catch (Exception e) {
            AppLogger.error(TAG, "setAllowMockLocations", e);
        }
    }

    public void setAllowStatusBarExpansion(boolean enabled) {
        try {
            // Not an override and not part of either reset method, so status bar expansion is only
            // changed by direct callers.
            restrictionPolicy.allowStatusBarExpansion(enabled);
            AppLogger.info(TAG, "setAllowStatusBarExpansion");
        } catch (Exception e) {
            AppLogger.error(TAG, "setAllowStatusBarExpansion", e);
        }
    }

    @Override
    public void setAllowGPSLocation(boolean enabled) {
        try {
            // GPS state changes are unlocked first, so a lock left by setEnforceGpsLocation(true)
            // does not block the provider change.
            locationPolicy.setGPSStateChangeAllowed(true);
            locationPolicy.setLocationProviderState(LocationManager.GPS_PROVIDER, enabled);
            // GPS is started only when enabling; disabling switches the provider off without
            // calling startGPS(false).
            if (enabled)
                locationPolicy.startGPS(true);
            AppLogger.debug(TAG, "setAllowGPSLocation");
        } catch (Exception e) {
            AppLogger.error(TAG, "Exception in setAllowGPSLocation: ", e);
        }
    }

    @Override
    public void setEnforceGpsLocation(boolean value) {
        try {
            // GPS state changes are unlocked, the provider is enabled when value is true, and GPS
            // is then started or stopped to match value.
            locationPolicy.setGPSStateChangeAllowed(true);
            if (value)
                locationPolicy.setLocationProviderState(LocationManager.GPS_PROVIDER, true);
            locationPolicy.startGPS(value);

            // Runs 300 ms later on the main thread, after this method has returned: value true
            // locks GPS state changes, value false leaves them allowed; an exception in that call
            // falls outside this try block.
            new Handler(Looper.getMainLooper()).postDelayed(
                    () -> locationPolicy.setGPSStateChangeAllowed(!value), 300);

            AppLogger.debug(TAG, "setEnforceGPSLocationEnabled");
        } catch (Exception e) {
            // Failures are logged at debug level, unlike most setters here.
            AppLogger.debug(TAG, "setEnforceGPSLocationEnabled", e);
        }
    }

    @Override
    public void setAllowBluetooth(boolean enabled) {
        try {
            restrictionPolicy.allowBluetooth(enabled);
        } catch (Exception e) {
            AppLogger.debug(TAG, "setAllowBluetooth", e);
        }
    }

    @Override
    public void setAllowBackgroundData(boolean enabled) {
        try {
            restrictionPolicy.setBackgroundData(enabled);
        } catch (Exception e) {
            AppLogger.error(TAG, "setAllowBackgroundData", e);
        }
    }

    @Override
    public void setAllowMobileNetwork(boolean enabled) {
        try {
            restrictionPolicy.setCellularData(enabled);
        } catch (Exception e) {
            AppLogger.error(TAG, "setAllowMobileNetwork", e);
        }
    }

    @Override
    public void setAllowAndroidMarket(boolean enabled) {
        try {
            if (enabled) {
                // Toggles the Android Market through the application policy, not the restriction
                // policy used by setNonMarketAppInstall.
                applicationPolicy.enableAndroidMarket();
            } else {
                applicationPolicy.disableAndroidMarket();
            }
        } catch (Exception e) {
            AppLogger.error(TAG, "setAllowAndroidMarket", e);
        }
    }

    @Override
    public void setAllowUsbTethering(boolean enabled) {
        try {
            restrictionPolicy.setUsbTethering(enabled);
        } catch (Exception e) {
            AppLogger.error(TAG, "setAllowUsbTethering", e);
        }
    }

    @Override
    public void setAllowMultiWindow(boolean enabled) {
        try {
            kioskMode.allowMultiWindowMode(enabled);
        } catch (Exception e) {
            AppLogger.error(TAG, "setAllowMultiWindow", e);
        }
    }

    @Override
    public void setAllowSettingsChanges(boolean enabled) {
        try {
            restrictionPolicy.allowSettingsChanges(enabled);
        } catch (Exception e) {
            AppLogger.error(TAG, "setAllowSettingsChanges", e);
        }
    }


    @Override
    public void setAllowClipboardEnabled(boolean enabled) {
        try {
            restrictionPolicy.setClipboardEnabled(enabled);
        } catch (Exception e) {
            AppLogger.error(TAG, "setAllowClipboardEnabled", e);
        }
    }

    @Override
    public void setAllowBluetoothTethering(boolean enabled) {
        try {
            restrictionPolicy.setBluetoothTethering(enabled);
        } catch (Exception e) {
            AppLogger.error(TAG, "setAllowBluetoothTethering", e);
        }
    }

    @Override
    public void setMinimumWifiSecurity(int timeout) {
        try {
            // The int is passed to setMinimumRequiredSecurity unchanged;
            // resetAllAdvancedRestrictions passes 0.
            wifiPolicy.setMinimumRequiredSecurity(timeout);
            AppLogger.debug(TAG, "setMinimumWifiSecurity");
        } catch (Exception e) {
            AppLogger.error(TAG, "setMinimumWifiSecurity", e);
        }
    }

    @Override
    public void setAllowUsb(boolean enabled) {
        try {
            // Below Knox API level 17 the USB mass storage state is left unchanged.
            if (EnterpriseDeviceManager.getAPILevel() >= 17)
                systemManager.setUsbMassStorageState(enabled);
        } catch (Exception e) {
            AppLogger.error(TAG, "setAllowUsb", e);
        }
    }

    @Override
    public void setAllowMultipleUsers(boolean enabled) {
        try {
            if (EnterpriseDeviceManager.getAPILevel() >= 6)
                multiUserManager.allowMultipleUsers(enabled);
        } catch (Exception e) {
            AppLogger.error(TAG, "setAllowMultipleUsers", e);
        }
    }

    @Override
    public void setHotspotSettingUserModification(boolean enabled) {
        try {
            wifiPolicy.allowWifiApSettingUserModification(enabled);
        } catch (Exception e) {
            AppLogger.error(TAG, "setHotspotSettingUserModification", e);
        }
    }

    @Override
    public void setAllowGoogleAccountsAutoSync(boolean enabled) {
        try {
            if (EnterpriseDeviceManager.getAPILevel() >= 11)
                restrictionPolicy.allowGoogleAccountsAutoSync(enabled);
        } catch (Exception e) {
            AppLogger.error(TAG, "setAllowGoogleAccountsAutoSync", e);
        }
    }

    @Override
    public void setLockScreenMenuState(boolean enabled) {
        try {
            if (EnterpriseDeviceManager.getAPILevel() >= 11) {
                // When the lock screen menu is being disabled and DeviceUtil reports no password
                // policy, the device password is cleared before the state is applied.
                if (!enabled && DeviceUtil.getPasswordPolicy() == null) {
                    DeviceUtil.clearPassword(context);
                    AppLogger.info(TAG, "setLockScreenMenuState: clearPassword invoked");
                }

                restrictionPolicy.setLockScreenState(enabled);
                AppLogger.info(TAG, "setLockScreenMenuState");
            }
        } catch (Exception e) {
            AppLogger.error(TAG, "setLockScreenMenuState", e);
        }
    }

    @Override
    public void setNonMarketAppInstall(boolean enabled) {
        try {
            restrictionPolicy.setAllowNonMarketApps(enabled);
        } catch (Exception e) {
            AppLogger.error(TAG, "setNonMarketAppInstall", e);
        }
    }

    @Override
    public void setAllowBluetoothDataTransfer(boolean enabled) {
        try {
            bluetoothPolicy.setAllowBluetoothDataTransfer(enabled);
        } catch (Exception e) {
            AppLogger.error(TAG, "setAllowBluetoothDataTransfer", e);
        }
    }

    @Override
    public void setPackagePolicies(int type, JSONArray apps) {
        try {
            AppLogger.info(TAG, "setAppManagement: type = ", (type == 1 ? "Whitelist" : "blackList"));
            // Whitelist additions need Knox API level 11, so below it type 1 adds nothing, while
            // blacklist additions run at any level.
            if (type == 1) {
                if (EnterpriseDeviceManager.getAPILevel() >= 11) {
                    for (int i = 0; i < apps.length(); i++) {
                        // Each package is added with the second flag set to true; the matching
                        // removal lives in applyAppList.
                        applicationPolicy.addAppPackageNameToWhiteList(apps.getString(i), true);
                    }
                }
            } else {
                for (int i = 0; i < apps.length(); i++) {
                    applicationPolicy.addAppPackageNameToBlackList(apps.getString(i));
                }
            }
        } catch (Exception e) {
            AppLogger.error(TAG, "setAppManagement", e);
        }
    }

    @Override
    public void reboot() {
        try {
            // Passes a fixed string argument; only SecurityException is caught, so other
            // exceptions reach the caller.
            passwordPolicy.reboot("admin");
            AppLogger.info(TAG, "reboot");
        } catch (SecurityException e) {
            AppLogger.error(TAG, "reboot", e);
        }
    }

    @Override
    public void setEnforceAutoShutdown(boolean enabled) {
        try {
            // Auto shutdown needs Knox API level 22, while auto startup below needs only 19; both
            // map the flag to state 1 or 0.
            if (EnterpriseDeviceManager.getAPILevel() >= 22) {
                Log.d(TAG, "setEnforceAutoShutdown");
                if (enabled) {
                    systemManager.setForceAutoShutDownState(1);
                } else {
                    systemManager.setForceAutoShutDownState(0);
                }
            }
        } catch (Exception e) {
            AppLogger.debug(TAG, "Exception in setEnforceAutoShutdown:", e);
        }
    }

    @Override
    public void setEnforceAutoStartUp(boolean enabled) {
        try {
            if (EnterpriseDeviceManager.getAPILevel() >= 19) {
                Log.d(TAG, "setEnforceAutoStartUp");
                if (enabled) {
                    systemManager.setForceAutoStartUpState(1);

                } else {
                    systemManager.setForceAutoStartUpState(0);

                }
            }
        } catch (Exception e) {
            AppLogger.error(TAG, "Exception in setEnforceAutoStartUp:", e);
        }
    }

    @Override
    public void setWifiEnforced(final boolean value) {
        try {
            // Only true does anything; false just logs, leaving the Wi-Fi state and any lock from
            // an earlier call in place.
            if (value) {
                // Uses the application context directly instead of the static field, though
                // wifiPolicy still has to come from getInstance.
                Context context = VelvivelApplication.context;
                // Android 10 and above go through DeviceUtil.requestWifiStateChange, older
                // versions through RestrictionPolicyUtil.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    DeviceUtil.requestWifiStateChange(context, true);
                } else {
                    RestrictionPolicyUtil restrictionPolicyUtil = new RestrictionPolicyUtil();
                    restrictionPolicyUtil.setWifiPolicy(context, true);
                }

                WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                // A missing WifiManager returns early, which also skips the debug log at the end.
                if ((wifiManager == null)) {
                    return;
                }

                // If Wi-Fi is off, setAllowWifi(true) first unlocks state changes and allows Wi-Fi
                // so setWifiEnabled can take effect.
                if (!wifiManager.isWifiEnabled()) {
                    setAllowWifi(true);
                    wifiManager.setWifiEnabled(true);
                }

                // Checked again instead of using else: the lock is applied only if Wi-Fi reads as
                // enabled right now, so an enable that has not completed yet leaves Wi-Fi
                // unlocked. setAllowWifi lifts this lock.
                if (wifiManager.isWifiEnabled()) {
                    DeviceUtil.runInBackground(() -> wifiPolicy.setWifiStateChangeAllowed(false));
                }
            }

            AppLogger.debug(TAG, "setEnforceWifi");
        } catch (Exception e) {
            AppLogger.error(TAG, "setEnforceWifi", e);
        }
    }

    @Override
    public void resetAllRestrictions() {
        AppLogger.info(TAG, "restAllRestrictions");
        // Enforcement is released first, which unlocks GPS and stops it, and
        // setAllowGPSLocation(true) then enables the provider and starts GPS again.
        setEnforceGpsLocation(false);
        setAllowGPSLocation(true);
        // Admin removal is re-allowed only when it is currently blocked; the package name passed
        // is ignored by setAllowRemoveDeviceAdmin.
        if (!enterpriseManager.getAdminRemovable())
            setAllowRemoveDeviceAdmin(VelvivelApplication.context.getPackageName(), true);
        // Each setter called from here catches and logs its own exceptions, so one failing
        // restriction does not stop the rest of the list.
        setAllowUsb(true);
        setAllowWifi(true);
        setAllowBluetooth(true);
        setAllowMobileNetwork(true);
        setAllowMockLocations(true);
        setAllowBluetoothTethering(true);
        setAllowWifiTethering(true);
        setAllowUsbTethering(true);
        setAllowTethering(true);
        setAllowDataRoaming(true);
        setAllowHomeKey(true);
        setAllowPowerOff(true);
        setAllowSafeMode(true);
        setAllowAirplaneMode(true);
        setAllowLockScreenWidget(true);
        setAllowLockScreenShortcut(true);
        setAllowUsbMtp(true);

    }

    @Override
    public void resetAllAdvancedRestrictions() {
        AppLogger.info(TAG, "resetAllAdvancedRestrictions");
        // Mostly permissive values, with these differences: killing activities on leave is set to
        // false, bars are shown, USB exceptions are reset by passing null, minimum Wi-Fi security
        // is 0, and forced auto shutdown and startup are turned off.
        setAllowDeveloperMode(true);
        setAllowBackgroundData(true);
        setAllowMicrophone(true);
        setAllowEnableNFC(true);
        setAllowUsbDebuggingEnabled(true);
        setHideStatusBar(false);
        setHideSystemBar(false);
        setHideNavigationBar(false);
        setAllowScreenCapture(true);
        setAllowAppInstallation(true);
        setAllowAppUninstallation(true);
        setAllowPowerSavingMode(true);
        setAllowKillingActivitiesOnLeave(false);
        setAllowAndroidBeam(true);
        setAllowClipboardEnabled(true);
        setAllowShareList(true);
        setAllowIncomingSms(true);
        setAllowIncomingCalls(true);
        setAllowOutgoingSms(true);
        setAllowAndroidMarket(true);
        setAllowBluetoothDataTransfer(true);
        setAllowGoogleAccountsAutoSync(true);
        setAllowSettingsChanges(true);
        setNonMarketAppInstall(true);
        setLockScreenMenuState(true);
        setAllowFactoryReset(true);
        setAllowVpn(true);
        setHotspotSettingUserModification(true);
        setAllowMultipleUsers(true);
        setMultiUserCreation(true);
        setMultiUserRemoval(true);
        setAllowMultiWindow(true);
        // Null makes setUsbExceptions write the OFF interface value.
        setUsbExceptions(null);
        setEnforceAutoShutdown(false);
        setEnforceAutoStartUp(false);
        setAllowUsbHostStorage(true);
        setMinimumWifiSecurity(0);
    }

    @Override
    public void setUsbExceptions(JSONArray usbInterfaces) {
        try {
            Log.d(TAG, "setUsbExceptions");
            if (EnterpriseDeviceManager.getAPILevel() >= 23) {
                // A null or empty list writes the OFF interface value unconditionally.
                if (usbInterfaces == null || usbInterfaces.length() == 0) {
                    restrictionPolicy.setUsbExceptionList(RestrictionPolicy.USBInterface.OFF.getValue());
                } else {
                    // ORs together the bit for each named interface, e.g. ["AUD","MAS"] gives AUD
                    // | MAS; names must match the map keys exactly, including case.
                    int net = 0;
                    for (int i = 0; i < usbInterfaces.length(); i++) {
                        net |= usbInterfaceCodes.get(usbInterfaces.getString(i));
                    }
                    // Writes only when the combined value differs from the current exception list,
                    // so repeating the same list makes no Knox write.
                    if (net != restrictionPolicy.getUsbExceptionList()) {
                        boolean result = restrictionPolicy.setUsbExceptionList(net);
                        Log.d(TAG, "result:" + result);
                    }
                }
            }
        } catch (Exception e) {
            AppLogger.error(TAG, "Exception in setUsbExceptions:", e);
        }
    }

    public final List<DomainFilterRule> getDomainFilterRules(JSONArray whiteListUrls, JSONArray
            exceptionApps) {
        List<DomainFilterRule> rules = new ArrayList<>();
        try {
            List<String> appExceptions = new ArrayList<>();
            // Entries from exceptionApps are copied first and a fixed wildcard domain is appended
            // after them, so that entry is always in the list.
            for (int i = 0; i < exceptionApps.length(); i++) {
                appExceptions.add(exceptionApps.getString(i));
            }

            appExceptions.add("*.googlezip.net");
            List<String> allowedUrls = new ArrayList<>();

            for (int i = 0; i < whiteListUrls.length(); i++) {
                allowedUrls.add(whiteListUrls.getString(i));
            }
            // A single rule covers every application through AppIdentity("*", null), with the
            // exception list as its second argument and the whitelist as its third; if reading
            // either array throws, this add is skipped and an empty list is returned.
            rules.add(new DomainFilterRule(new AppIdentity("*", null), appExceptions, allowedUrls));

        } catch (Exception e) {
            AppLogger.error(TAG + ": getDomainFilterRule", e);
        }
        return rules;
    }

    public final
    FirewallRule[] getFirewallRules() {
        try {
            Log.d(TAG, "getFireWallRules");
            // Uses the same wildcard identity as the domain filter rule, so the deny rules apply
            // to every application.
            AppIdentity firstApp = new AppIdentity("*", null);
            FirewallRule[] rules = new FirewallRule[]{
                    new FirewallRule(FirewallRule.RuleType.DENY, Firewall.AddressType.IPV6),
                    new FirewallRule(FirewallRule.RuleType.DENY, Firewall.AddressType.IPV4),
            };

            // Deny DNS (port 53) traffic for all applications on every network
            for (FirewallRule rule : rules) {
                // Each rule is limited to port 53 on all network interfaces; any exception while
                // building returns null instead of a partial array.
                rule.setNetworkInterface(Firewall.NetworkInterface.ALL_NETWORKS);
                rule.setApplication(firstApp);
                rule.setPortNumber("53");
            }
            return rules;
        } catch (Exception e) {
            AppLogger.error(TAG, "Exception in getFirewallRules:");
            // setFirewallRules checks for this null and then adds no rules.
            return null;
        }
    }

    public
    void setFirewallRules(boolean value) {
        try {
            Log.d(TAG, "setFirewallRules");
            // Below Knox API level 17 the firewall is not touched, although the info log below is
            // still written.
            if (EnterpriseDeviceManager.getAPILevel() >= 17) {
                // The firewall is switched on or off before its rules change: enabling adds the
                // DNS deny rules, disabling clears rules with mask 15.
                firewall.enableFirewall(value);
                if (value) {
                    FirewallRule[] rules = getFirewallRules();
                    if (rules != null) {
                        FirewallResponse[] response = firewall.addRules(rules);
                        // Only the first response's result is logged.
                        Log.d(TAG, "firewall rule status:" + response[0].getResult());
                    }
                } else {
                    firewall.clearRules(15);
                }
            }

            AppLogger.info(TAG, "setFirewallRules");
        } catch (Exception e) {
            AppLogger.error(TAG, "Exception in setFirewallRules", e);
        }
    }
}
