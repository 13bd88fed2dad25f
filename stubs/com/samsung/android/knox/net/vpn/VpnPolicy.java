// Stand-in for the Samsung Knox SDK (not served by any registry): only the members the app calls,
// keeping the state the app sets. No Knox service is behind it.
package com.samsung.android.knox.net.vpn;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class VpnPolicy {
    /** Profiles created through createProfile, by name; the setters change the stored profile. */
    public final Map<String, VpnAdminProfile> profiles = new LinkedHashMap<>();
    public boolean userSetAlwaysOnAllowed = true;

    private VpnAdminProfile profile(String name) {
        return profiles.get(name);
    }

    public String[] getVpnList() {
        return profiles.keySet().toArray(new String[0]);
    }

    public boolean createProfile(VpnAdminProfile profile) {
        if (profile == null || profile.profileName == null || profiles.containsKey(profile.profileName)) {
            return false;
        }
        profiles.put(profile.profileName, profile);
        return true;
    }

    public boolean deleteProfile(String profileName) {
        return profiles.remove(profileName) != null;
    }

    public boolean allowUserSetAlwaysOn(boolean allow) {
        userSetAlwaysOnAllowed = allow;
        return true;
    }

    public boolean setServerName(String profileName, String serverName) {
        VpnAdminProfile p = profile(profileName);
        if (p == null) return false;
        p.serverName = serverName;
        return true;
    }

    public boolean setUserName(String profileName, String userName) {
        VpnAdminProfile p = profile(profileName);
        if (p == null) return false;
        p.userName = userName;
        return true;
    }

    public boolean setUserPassword(String profileName, String password) {
        VpnAdminProfile p = profile(profileName);
        if (p == null) return false;
        p.userPassword = password;
        return true;
    }

    public boolean setDnsServers(String profileName, List<String> dnsServers) {
        VpnAdminProfile p = profile(profileName);
        if (p == null) return false;
        p.dnsServers = dnsServers;
        return true;
    }

    public boolean setDnsDomains(String profileName, List<String> dnsDomains) {
        VpnAdminProfile p = profile(profileName);
        if (p == null) return false;
        p.searchDomains = dnsDomains;
        return true;
    }

    public boolean setForwardRoutes(String profileName, List<String> forwardRoutes) {
        VpnAdminProfile p = profile(profileName);
        if (p == null) return false;
        p.forwardRoutes = forwardRoutes;
        return true;
    }

    public boolean setPPTPEncryptionEnabled(String profileName, boolean enable) {
        VpnAdminProfile p = profile(profileName);
        if (p == null) return false;
        p.enablePPTPEncryption = enable;
        return true;
    }

    public boolean setL2TPSecret(String profileName, boolean enable, String secret) {
        VpnAdminProfile p = profile(profileName);
        if (p == null) return false;
        p.isL2TPSecretEnabled = enable;
        p.l2tpSecret = secret;
        return true;
    }

    public boolean setIpSecIdentifier(String profileName, String identifier) {
        VpnAdminProfile p = profile(profileName);
        if (p == null) return false;
        p.ipsecIdentifier = identifier;
        return true;
    }

    public boolean setIPSecPreSharedKey(String profileName, String key) {
        VpnAdminProfile p = profile(profileName);
        if (p == null) return false;
        p.ipsecPreSharedKey = key;
        return true;
    }

    public boolean setIPSecUserCertificate(String profileName, String certificate) {
        VpnAdminProfile p = profile(profileName);
        if (p == null) return false;
        p.ipsecUserCertificate = certificate;
        return true;
    }

    public boolean setIPSecCaCertificate(String profileName, String certificate) {
        VpnAdminProfile p = profile(profileName);
        if (p == null) return false;
        p.ipsecCaCertificate = certificate;
        return true;
    }
}
