// Stand-in for the Samsung Knox SDK (not served by any registry): only the members the app calls,
// keeping the state the app sets. No Knox service is behind it.
package com.samsung.android.knox.net.firewall;

import com.samsung.android.knox.AppIdentity;

public class FirewallRule {
    public enum RuleType { ALLOW, DENY, REDIRECT, REDIRECT_EXCEPTION }

    private final RuleType ruleType;
    private final Firewall.AddressType addressType;
    private Firewall.NetworkInterface networkInterface;
    private AppIdentity application;
    private String portNumber;

    public FirewallRule(RuleType ruleType, Firewall.AddressType addressType) {
        this.ruleType = ruleType;
        this.addressType = addressType;
    }

    public RuleType getRuleType() { return ruleType; }
    public Firewall.AddressType getAddressType() { return addressType; }
    public Firewall.NetworkInterface getNetworkInterface() { return networkInterface; }
    public AppIdentity getApplication() { return application; }
    public String getPortNumber() { return portNumber; }

    public void setNetworkInterface(Firewall.NetworkInterface networkInterface) {
        this.networkInterface = networkInterface;
    }

    public void setApplication(AppIdentity application) {
        this.application = application;
    }

    public void setPortNumber(String portNumber) {
        this.portNumber = portNumber;
    }
}
