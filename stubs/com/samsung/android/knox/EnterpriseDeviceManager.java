// Stand-in for the Samsung Knox SDK (not served by any registry): only the members the app calls,
// keeping the state the app sets. No Knox service is behind it.
package com.samsung.android.knox;

import android.content.Context;
import android.os.Build;

import com.samsung.android.knox.accounts.EmailAccountPolicy;
import com.samsung.android.knox.accounts.ExchangeAccountPolicy;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.bluetooth.BluetoothPolicy;
import com.samsung.android.knox.devicesecurity.PasswordPolicy;
import com.samsung.android.knox.keystore.CertificateProvisioning;
import com.samsung.android.knox.kiosk.KioskMode;
import com.samsung.android.knox.location.LocationPolicy;
import com.samsung.android.knox.multiuser.MultiUserManager;
import com.samsung.android.knox.net.GlobalProxy;
import com.samsung.android.knox.net.apn.ApnSettingsPolicy;
import com.samsung.android.knox.net.firewall.Firewall;
import com.samsung.android.knox.net.vpn.VpnPolicy;
import com.samsung.android.knox.net.wifi.WifiPolicy;
import com.samsung.android.knox.nfc.NfcPolicy;
import com.samsung.android.knox.restriction.PhoneRestrictionPolicy;
import com.samsung.android.knox.restriction.RestrictionPolicy;
import com.samsung.android.knox.restriction.RoamingPolicy;

public class EnterpriseDeviceManager {

    /** Knox API level reported on a device whose maker is Samsung; other devices report -1. */
    public static final int SAMSUNG_API_LEVEL = 33;

    private static EnterpriseDeviceManager instance;

    private final RestrictionPolicy restrictionPolicy = new RestrictionPolicy();
    private final ApplicationPolicy applicationPolicy = new ApplicationPolicy();
    private final LocationPolicy locationPolicy = new LocationPolicy();
    private final PasswordPolicy passwordPolicy = new PasswordPolicy();
    private final CertificateProvisioning certificateProvisioning = new CertificateProvisioning();
    private final PhoneRestrictionPolicy phoneRestrictionPolicy = new PhoneRestrictionPolicy();
    private final BluetoothPolicy bluetoothPolicy = new BluetoothPolicy();
    private final WifiPolicy wifiPolicy = new WifiPolicy();
    private final VpnPolicy vpnPolicy = new VpnPolicy();
    private final RoamingPolicy roamingPolicy = new RoamingPolicy();
    private final NfcPolicy nfcPolicy = new NfcPolicy();
    private final ApnSettingsPolicy apnSettingsPolicy = new ApnSettingsPolicy();
    private final EmailAccountPolicy emailAccountPolicy = new EmailAccountPolicy();
    private final ExchangeAccountPolicy exchangeAccountPolicy = new ExchangeAccountPolicy();
    private final MultiUserManager multiUserManager = new MultiUserManager();
    private final KioskMode kioskMode = new KioskMode();
    private final Firewall firewall = new Firewall();
    private final GlobalProxy globalProxy = new GlobalProxy();
    private boolean adminRemovable = true;

    public static synchronized EnterpriseDeviceManager getInstance(Context context) {
        if (instance == null) {
            instance = new EnterpriseDeviceManager();
        }
        return instance;
    }

    public static int getAPILevel() {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER) ? SAMSUNG_API_LEVEL : -1;
    }

    public RestrictionPolicy getRestrictionPolicy() { return restrictionPolicy; }
    public ApplicationPolicy getApplicationPolicy() { return applicationPolicy; }
    public LocationPolicy getLocationPolicy() { return locationPolicy; }
    public PasswordPolicy getPasswordPolicy() { return passwordPolicy; }
    public CertificateProvisioning getCertificateProvisioning() { return certificateProvisioning; }
    public PhoneRestrictionPolicy getPhoneRestrictionPolicy() { return phoneRestrictionPolicy; }
    public BluetoothPolicy getBluetoothPolicy() { return bluetoothPolicy; }
    public WifiPolicy getWifiPolicy() { return wifiPolicy; }
    public VpnPolicy getVpnPolicy() { return vpnPolicy; }
    public RoamingPolicy getRoamingPolicy() { return roamingPolicy; }
    public NfcPolicy getNfcPolicy() { return nfcPolicy; }
    public ApnSettingsPolicy getApnSettingsPolicy() { return apnSettingsPolicy; }
    public EmailAccountPolicy getEmailAccountPolicy() { return emailAccountPolicy; }
    public ExchangeAccountPolicy getExchangeAccountPolicy() { return exchangeAccountPolicy; }
    public MultiUserManager getMultiUserManager() { return multiUserManager; }
    public KioskMode getKioskMode() { return kioskMode; }
    public Firewall getFirewall() { return firewall; }
    public GlobalProxy getGlobalProxy() { return globalProxy; }

    public boolean getAdminRemovable() { return adminRemovable; }

    public boolean setAdminRemovable(boolean removable) {
        adminRemovable = removable;
        return true;
    }
}
