// Stand-in for the Samsung Knox SDK (not served by any registry): only the members the app calls,
// keeping the state the app sets. No Knox service is behind it.
package com.samsung.android.knox.net.vpn;

import java.util.List;

public class VpnAdminProfile {
    public String profileName;
    public String serverName;
    public String vpnType;
    public String userName;
    public String userPassword;
    public List<String> dnsServers;
    public List<String> searchDomains;
    public List<String> forwardRoutes;
    public boolean enablePPTPEncryption;
    public boolean isL2TPSecretEnabled;
    public String l2tpSecret;
    public String ipsecIdentifier;
    public String ipsecPreSharedKey;
    public String ipsecUserCertificate;
    public String ipsecCaCertificate;
}
