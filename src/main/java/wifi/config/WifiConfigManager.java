/*
 * Turns a parsed WifiNetworkInfo into a saved Wi-Fi network and removes such networks again.
 * createWifiNetwork takes one of two routes: from API 29 without device-owner rights it submits a
 * WifiNetworkSuggestion from buildSuggestion, otherwise it fills a WifiConfiguration and calls
 * addNetwork. Enterprise settings come from createEnterpriseConfig, which for TLS looks up named
 * certificates in a policy payload through getCertificateInfo and opens the PKCS#12 client
 * certificate with getP12CertInfo. Below API 18 the EAP fields are written through reflection
 * instead. Removal finds the network by its quoted SSID through getNetworkId.
 */
package wifi.config;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import app.agent.task.CertificateInfo;
import app.policy.PolicyDataManager;
import app.util.DeviceUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WifiConfigManager {

    /**
     * Used to reach the Wi-Fi system service and to check device-owner status, so it must be set
     * before any network method runs.
     */
    public Context context;

    public WifiConfigManager(Context ctx) {
        this.context = ctx;
    }

    /**
     * Returns null below API 29 or when building throws; otherwise a suggestion for the SSID. Type
     * 2 adds a WPA2 passphrase and type 7 a WPA2-Enterprise config, while any other type gets no
     * security settings and so yields an open suggestion.
     */
    public WifiNetworkSuggestion buildSuggestion(WifiNetworkInfo info) {
        WifiNetworkSuggestion suggestion=null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                WifiNetworkSuggestion.Builder builder = new WifiNetworkSuggestion.Builder();
                builder.setSsid(info.ssid);

                if (info.encryptionType.equalsIgnoreCase("2")) {
                    builder.setWpa2Passphrase(info.encryptionKey);
                } else if (info.encryptionType.equalsIgnoreCase("7")) {
                    builder.setWpa2EnterpriseConfig(createEnterpriseConfig(info));
                }
                suggestion = builder.build();
            }
        }catch (Exception e){
            suggestion = null;
        }
        return suggestion;
    }

    /**
     * The WifiConfiguration path returns false when addNetwork gives -1; the suggestion path
     * reports the suggestion's status.
     */
    public Boolean createWifiNetwork(WifiNetworkInfo info){
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration conf;

        // Type 1, which the configuration path below treats as WEP, is refused here instead of
        // reaching buildSuggestion, which would turn it into an open suggestion.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q && !DeviceUtil.isDeviceOwner(context)) {
            if(info.encryptionType.equalsIgnoreCase("1")){
                return false;
            }
            WifiNetworkSuggestion suggestion = buildSuggestion(info);
            if (suggestion == null) {
                return false;
            }
            List<WifiNetworkSuggestion> suggestionsList = Collections.singletonList(suggestion);
            int status = wifiManager.addNetworkSuggestions(suggestionsList);
            Log.d("WifiConfigManager", "createWifiNetwork: Suggestion status : "+status);
            // A duplicate counts as success, so applying the same network again still returns
            // true.
            return (status == WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS ||
                    status == WifiManager.STATUS_NETWORK_SUGGESTIONS_ERROR_ADD_DUPLICATE);
        }else {
            conf = new WifiConfiguration();

            // The key length drives the WEP and PSK formatting below; a null key counts as 0 and
            // leaves the key fields unset.
            int len = info.encryptionKey == null ? 0 : info.encryptionKey.length();

            // WifiConfiguration takes an ASCII SSID wrapped in double quotes, so Office is stored
            // as "Office"; getNetworkId matches on the same quoted form.
            conf.SSID = "\"".concat(info.ssid).concat("\"");
            // Set to true whatever info.isHidden holds, so the platform actively probes for the
            // SSID.
            conf.hiddenSSID = true;

            // The type checks are separate ifs on the same string, so at most one branch runs; a
            // value other than 0, 1, 2 or 7 leaves the configuration with no key management set.
            if (info.encryptionType.equalsIgnoreCase("0")) {
                conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            }

            if (info.encryptionType.equalsIgnoreCase("1")) {
                conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                conf.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                if(len != 0) {
                    // Keys of 10, 26 or 58 hex digits are stored as raw hex; anything else is
                    // quoted so the platform reads it as ASCII. Example: 0123456789 is stored as
                    // is, while abcde becomes "abcde".
                    if ((len == 10 || len == 26 || len == 58) && info.encryptionKey.matches("[0-9A-Fa-f]*")) {
                        conf.wepKeys[0] = info.encryptionKey;
                    } else {
                        conf.wepKeys[0] = "\"".concat(info.encryptionKey).concat("\"");
                    }
                }
            }

            if (info.encryptionType.equalsIgnoreCase("2")) {
                Log.d("Acmewifi", "createWifiNetwork begin psk");
                conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                if(len != 0) {
                    // Exactly 64 hex digits are taken as a raw pre-shared key; anything else is
                    // quoted as a passphrase, so mypassword becomes "mypassword".
                    if (info.encryptionKey.matches("[0-9A-Fa-f]{64}")) {
                        conf.preSharedKey = info.encryptionKey;
                    } else {
                        conf.preSharedKey = "\"".concat(info.encryptionKey).concat("\"");
                    }
                }
            }

            if (info.encryptionType.equalsIgnoreCase("7")) {
                conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
                conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);

                int sdkVersion = Build.VERSION.SDK_INT;
                // Below API 18 a separate WifiConfiguration is built, filled through reflection,
                // added and enabled inside this block. conf itself keeps only the two
                // key-management bits set above and is still added after the enclosing branch.
                if (sdkVersion < 18) {
                    Log.d("Acmewifi", "insideee saveEapConfig ");
                    WifiConfiguration config = new WifiConfiguration();
                    config.SSID ="\""+ info.ssid+ "\"";
                    Log.d("Acmewifi","ssid"+config.SSID);
                    String eapmethod ="None";
                    // Maps the numeric eapMethod to the string the legacy field takes, for example
                    // 0 gives PEAP and 2 gives TTLS; values outside 0 to 6 keep None.
                    switch(info.eapMethod) {
                        case 0:
                            eapmethod = "PEAP";
                            break;
                        case 1:
                            eapmethod = "TLS";
                            break;
                        case 2:
                            eapmethod = "TTLS";
                            break;
                        case 3:
                            eapmethod = "PWD";
                            break;
                        case 4:
                            eapmethod = "SIM";
                            break;
                        case 5:
                            eapmethod = "AKA";
                            break;
                        case 6:
                            eapmethod = "AKAPRIME";
                    }
                    String phase2Method = "None";
                    // Values 1 to 4 map to names, while 0 and anything else stay None. Example:
                    // eapMethod 0 with phase2 3 yields PEAP with MSCHAPV2.
                    switch(info.phase2Method) {
                        case 1:
                            phase2Method = "PAP";
                            break;
                        case 2:
                            phase2Method = "MSCHAP";
                            break;
                        case 3:
                            phase2Method = "MSCHAPV2";
                            break;
                        case 4:
                            phase2Method = "GTC";
                    }

                    config.priority=40;
                    config.hiddenSSID =info.isHidden;

                    // Each BitSet is cleared before the bits are set, so the listed indices become
                    // the whole allowed set.
                    config.allowedKeyManagement.clear();
                    config.allowedKeyManagement.set(3);
                    config.allowedKeyManagement.set(2);
                    config.allowedGroupCiphers.clear();
                    config.allowedGroupCiphers.set(3);
                    config.allowedGroupCiphers.set(2);
                    config.allowedGroupCiphers.set(1);
                    config.allowedGroupCiphers.set(0);
                    config.allowedPairwiseCiphers.clear();
                    config.allowedPairwiseCiphers.set(2);
                    config.allowedPairwiseCiphers.set(1);
                    config.allowedProtocols.clear();
                    config.allowedProtocols.set(1);
                    config.allowedProtocols.set(0);
                    Log.d("Acmewifi", "Reflection magic here too, need access to non-public APIs");

                    try {
                        // Searches the public member classes for
                        // WifiConfiguration$EnterpriseField. When it exists, the EAP fields hold
                        // EnterpriseField objects that are written through their setValue method,
                        // not assigned as strings.
                        Class<?>[] wcClasses = WifiConfiguration.class.getClasses();
                        Class wcEnterpriseField = null;
                        int ioctl = wcClasses.length;

                        for(int ieapUser = 0; ieapUser < ioctl; ++ieapUser) {
                            Class wcClass = wcClasses[ieapUser];
                            if (wcClass.getName().equals("android.net.wifi.WifiConfiguration$EnterpriseField")) {
                                wcEnterpriseField = wcClass;
                                break;
                            }
                        }

                        boolean noEnterpriseField;
                        if (wcEnterpriseField == null) {
                            noEnterpriseField = true;
                        } else {
                            noEnterpriseField = false;
                        }

                        java.lang.reflect.Field wcAnonymousId = null;
                        java.lang.reflect.Field wcPassword = null;
                        Field wcPhase2 = null;
                        Field wcEap = null;
                        java.lang.reflect.Field wcIdentity = null;
                        // Picks public fields by name, keeping anonymous_identity, eap, identity,
                        // password and phase2 and passing over every other name, including the
                        // certificate and key names tested. A field the platform lacks stays null.
                        java.lang.reflect.Field []fields = WifiConfiguration.class.getFields();
                        int fieldind, i;
                        for (fieldind = fields.length,i=0;i<fieldind;i++) {
                        	java.lang.reflect.Field field = fields[i];
                            if (field.getName().equals("anonymous_identity")) {
                                wcAnonymousId = field;
                            } else if (!field.getName().equals("ca_cert") && !field.getName().equals("client_cert")) {
                                if (field.getName().equals("eap")) {
                                    wcEap = field;
                                } else if (field.getName().equals("identity")) {
                                    wcIdentity = field;
                                } else if (field.getName().equals("password")) {
                                    wcPassword = field;
                                } else if (field.getName().equals("phase2")) {
                                    wcPhase2 = field;
                                } else if (!field.getName().equals("private_key") && !field.getName().equals("engine")) {
                                    if (field.getName().equals("engine_id")) {
                                    }
                                }
                            }
                        }

                        Method m_setValue = null;
                        java.lang.reflect.Method[] methods;
                        if (!noEnterpriseField) {
                            methods = wcEnterpriseField.getMethods();
                            // If several public methods are named setValue, the last one in
                            // getMethods order is used.
                            for(fieldind = methods.length,i=0;i<fieldind;i++) {
                                java.lang.reflect.Method m = methods[i];
                                if (m.getName().trim().equals("setValue")) {
                                    m_setValue = m;
                                }
                            }
                        }

                        Log.d("Acmewifi", "Reflection magic here too,EAP Method");


                        // Each EAP value is written the same way: through setValue on the
                        // EnterpriseField the field holds when that class and method exist,
                        // otherwise by assigning the string to the field directly; a field not
                        // found is skipped.
                        if (!noEnterpriseField && m_setValue != null && wcEap != null) {
                            m_setValue.invoke(wcEap.get(config), eapmethod);
                        } else if (wcEap != null) {
                            wcEap.set(config, eapmethod);
                        }

                        if (!noEnterpriseField && wcPhase2 != null && m_setValue != null) {
                            m_setValue.invoke(wcPhase2.get(config), phase2Method);
                        } else if (wcPhase2 != null) {
                            wcPhase2.set(config, phase2Method);
                        }

                        if (!noEnterpriseField && m_setValue != null) {
                            m_setValue.invoke(wcAnonymousId.get(config), info.anonymousId);
                        } else {
                            wcAnonymousId.set(config, info.anonymousId);
                        }

                        if (!noEnterpriseField && wcIdentity != null && m_setValue != null) {
                            m_setValue.invoke(wcIdentity.get(config), info.userName);
                        } else if (wcIdentity != null) {
                            wcIdentity.set(config, info.userName);
                        }

                        if (!noEnterpriseField && wcPassword != null && m_setValue != null) {
                            m_setValue.invoke(wcPassword.get(config), info.password);
                        } else if (wcPassword != null) {
                            wcPassword.set(config, info.password);
                        }

                        // adhocSSID and frequency have their own try, so if either field is absent
                        // the failure is only logged and the network is still added below.
                        try {
                        	java.lang.reflect.Field ad_hoc = WifiConfiguration.class.getField("adhocSSID");
                        	java.lang.reflect.Field frequence = WifiConfiguration.class.getField("frequency");
                            ad_hoc.setBoolean(config, false);
                            frequence.setInt(config, 2462);
                        } catch (Exception e) {
                            Log.e("WifiConfigManager", "processEAPWifiReflection: ", e);
                        }
                    } catch (Exception e2) {
                        // Any reflection failure is only logged, and the config is still added
                        // with whatever fields were written before the exception.
                        Log.e("WifiConfigManager", "processEAPWifiReflection: ", e2);
                        Log.d("Acmewifi", "Reflection magic here too,EAP in exceppttttiiiion");
                    }

                    // Wi-Fi is switched on before the add. The new id is then enabled with false,
                    // which leaves other networks enabled, and the list is saved. These results
                    // are only logged; the method's return value comes from the later addNetwork
                    // of conf.
                    WifiManager wifiManager2 = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
                    wifiManager2.setWifiEnabled(true);
                    int eapNetworkId = wifiManager2.addNetwork(config);
                    String r1="add Network returned " + eapNetworkId;
                    Log.d("Acmewifi",r1);
                    String r2="enableNetwork returned " + wifiManager2.enableNetwork(eapNetworkId, false);
                    Log.d("Acmewifi",r2);
                    String r3 = "Save configuration returned " + wifiManager2.saveConfiguration();
                    Log.d("Acmewifi",r3);
                } else {
                    // From API 18 the enterprise settings go straight onto conf through
                    // createEnterpriseConfig.
                    conf.enterpriseConfig = createEnterpriseConfig(info);
                }
            }
            Log.d("Acmewifi", "createWifiNetwork addedd");

            // addNetwork returns -1 on failure.
            wifiManager.setWifiEnabled(true);
            // Wi-Fi was turned on just before this call, and saveConfiguration runs even when the
            // add fails.
            int networkId = wifiManager.addNetwork(conf);
            wifiManager.saveConfiguration();
            if (networkId != -1) {
                Log.d("WifiConfigManager", "WIFI WIFI saving network id " + networkId);
            } else {
                return false;
            }

        }
        return true;
    }

    /**
     * Builds the enterprise config in two passes. The first switch sets phase 2, or for TLS the
     * certificates, and the second sets identity fields by EAP method. The password is set last
     * for every method, and a certificate that fails to load leaves the config without it instead
     * of failing.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public WifiEnterpriseConfig createEnterpriseConfig(WifiNetworkInfo info) {
        WifiEnterpriseConfig config = new WifiEnterpriseConfig();
        config.setEapMethod(info.eapMethod);

        switch (info.eapMethod){
            case WifiEnterpriseConfig.Eap.PEAP:
                // For PEAP only NONE, MSCHAPV2 and GTC are copied; any other phase2 value leaves
                // the config's default in place.
                switch (info.phase2Method){
                    case WifiEnterpriseConfig.Phase2.NONE:
                        config.setPhase2Method(WifiEnterpriseConfig.Phase2.NONE);
                        break;
                    case WifiEnterpriseConfig.Phase2.MSCHAPV2:
                        config.setPhase2Method(WifiEnterpriseConfig.Phase2.MSCHAPV2);
                        break;
                    case WifiEnterpriseConfig.Phase2.GTC:
                        config.setPhase2Method(WifiEnterpriseConfig.Phase2.GTC);
                        break;
                }
                break;

            case WifiEnterpriseConfig.Eap.TLS:
                PolicyDataManager policyDM = new PolicyDataManager();
                // The certificate list comes from a policy payload, and caCertName and
                // userCertName pick entries by their name field. Both entries must be found, or no
                // certificate, key or identity is set in this case.
                JSONArray certificateArray = DeviceUtil.getJsonArray(policyDM.getPayloadObject("com.velvivel.mdm.android.common", "com.velvivel.android.certificate"), "CertificateList", null);
                CertificateInfo caCert = getCertificateInfo(certificateArray, info.caCertName);
                CertificateInfo userCert = getCertificateInfo(certificateArray, info.userCertName);

                if (caCert != null && userCert != null) {
                    //Set CA Cert
                    try {
                        X509Certificate x509Certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(Base64.decode(caCert.certificate, Base64.DEFAULT)));
                        // The user certificate is a Base64 PKCS#12 blob opened with its stored
                        // password. getP12CertInfo returns null on any load error, which skips all
                        // three setters below.
                        CertKeyPair certificate = getP12CertInfo(new ByteArrayInputStream(Base64.decode(userCert.certificate, Base64.DEFAULT)), userCert.password.toCharArray());
                        if (x509Certificate != null && certificate != null) {
                            config.setCaCertificate(x509Certificate);
                            //Set UserCert
                            config.setClientKeyEntry(certificate.privateKey, certificate.certificate);
                            //Set UserName
                            config.setIdentity(info.userName);
                        }
                    }catch (CertificateException e){
                        // Only a CertificateException is caught here, and the config is returned
                        // without TLS certificates.
                        Log.d("WifiConfigManager", "processEAPWifi:CertificateException ", e);
                    }
                }
                break;

            default:
                // Other methods pass phase2 through unchecked, so the integer has to be a valid
                // WifiEnterpriseConfig.Phase2 value.
                config.setPhase2Method(info.phase2Method);
                break;
        }

        // Runs after the first switch, so for TLS it sets the identity again to the same userName
        // and also applies anonymousId. PWD gets an empty anonymous identity, and SIM, AKA and
        // AKA' get both identities empty.
        switch (info.eapMethod){
            case WifiEnterpriseConfig.Eap.PWD:
                config.setIdentity(info.userName);
                config.setAnonymousIdentity("");
                break;
            case WifiEnterpriseConfig.Eap.AKA:
            case WifiEnterpriseConfig.Eap.AKA_PRIME:
            case WifiEnterpriseConfig.Eap.SIM:
                config.setIdentity("");
                config.setAnonymousIdentity("");
                break;
            default:
                config.setIdentity(info.userName);
                config.setAnonymousIdentity(info.anonymousId);
        }

        // Set for every EAP method, including those that use no password.
        config.setPassword(info.password);

        return config;
    }

    /**
     * Resolves the SSID to an id through getNetworkId, then disables and removes that network and
     * saves the list. The two boolean results are only logged, and true is returned in every case,
     * including when nothing matched and the id is -1.
     */
    public Boolean removeWifiNetwork(String ssid) {
        Log.d("Acmewifi","remove policy deleteeee in removeWifiNetwork");
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        int id = getNetworkId(ssid);
        Boolean status = wifiManager.disableNetwork(id);
        Boolean success= wifiManager.removeNetwork(id);

        Log.d("WifiConfigManager", "WIFI WIFI remove wifi id " + id +status  + success);

        wifiManager.saveConfiguration();
        return true;
    }

    /**
     * Removes the suggestion only on API 29 and later when the Wi-Fi service is present. The
     * status from removeNetworkSuggestions is not checked, and true is returned either way.
     */
    public Boolean removeNetworkSuggestion(WifiNetworkSuggestion suggestion){
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if(wifiManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            wifiManager.removeNetworkSuggestions(Collections.singletonList(suggestion));
        }
        return true;
    }

    /**
     * Returns -1 when the configured list is null, the SSID is empty or no entry matches.
     * Otherwise it returns the id of the first entry whose stored SSID equals the quoted form, for
     * example Office matches "Office".
     */
    public int getNetworkId(String ssid){
        Log.d("Acmewifi","get networkID:"+ssid);
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        List<WifiConfiguration> list =wifiManager.getConfiguredNetworks();
        if(list==null || ssid.isEmpty()){
            Log.d("Acmewifi","wifii null");
            return -1;
        }


        for (int i = 0; i < list.size(); i++) {
            Log.e("Acmewifi", "config ssid" + list.get(i).SSID);
            Log.e("Acmewifi","main ssid:"+ssid);

            WifiConfiguration wi = list.get(i);

            if (wi.SSID.equals("\"" + ssid + "\"")) {
                Log.d("Acmewifi", "equaalll:" + wi.networkId);
                return wi.networkId;
            }
        }

        return -1;
    }
    /**
     * Loads the PKCS#12 stream with the password and returns the certificate and private key under
     * its first alias only, reusing that password for the key. Any failure, such as a wrong
     * password or an empty store, is logged and gives null.
     */
    public final CertKeyPair getP12CertInfo(InputStream p12CertInputStream, char[] password) {
        try {
            KeyStore keyStore = KeyStore.getInstance("pkcs12");
            if(keyStore != null){
                keyStore.load(p12CertInputStream,password);

                String alias = keyStore.aliases().nextElement();
                X509Certificate certificate = (X509Certificate) keyStore.getCertificate(alias);

                //get private key with password
                PrivateKey privateKey = (PrivateKey) keyStore.getKey(alias,password);

                return new CertKeyPair(certificate,privateKey);
            }
        }catch (Exception e){
            Log.d("WifiConfigManager", "getP12CertInfo:ex ",e);
        }
        return null;
    }
    /**
     * Scans for the first object whose name equals certName. Missing string fields default to an
     * empty string and keyStore defaults to 1. A null array or a malformed element throws inside
     * the try, so those cases return null, as does a name with no match.
     */
    public final CertificateInfo getCertificateInfo(JSONArray certificateArray, String certName) {
        try {
            int i = 0;
            while (i < certificateArray.length()) {
                JSONObject certObject = certificateArray.getJSONObject(i);
                if (DeviceUtil.getJsonNonNullString(certObject, "name", "").equals(certName)) {
                    return new CertificateInfo(DeviceUtil.getJsonNonNullString(certObject, "name", ""),
                            DeviceUtil.getJsonNonNullString(certObject, "certificate", ""),
                            DeviceUtil.getJsonNonNullString(certObject, "type", ""),
                            DeviceUtil.getJsonNonNullString(certObject, "Password", ""),
                            DeviceUtil.getJsonInt(certObject, "keyStore", 1));
                }
                i++;
            }
        } catch (Exception e) {
            Log.d("WifiConfigManager", "getCertificateInfo: ",e);
        }
        return null;
    }

    /**
     * Inner class with a private constructor, so instances are created only inside
     * WifiConfigManager, here by getP12CertInfo. It pairs a client certificate with its private
     * key.
     */
    public class CertKeyPair{
        public X509Certificate certificate;
        public PrivateKey privateKey;

        private CertKeyPair(X509Certificate certificate,PrivateKey privateKey){
            this.certificate = certificate;
            this.privateKey = privateKey;
        }
    }
}
