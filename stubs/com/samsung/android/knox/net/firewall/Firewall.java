// Stand-in for the Samsung Knox SDK (not served by any registry): only the members the app calls,
// keeping the state the app sets. No Knox service is behind it.
package com.samsung.android.knox.net.firewall;

import java.util.ArrayList;
import java.util.List;

public class Firewall {
    public enum AddressType { IPV4, IPV6, IPV4_AND_IPV6 }

    public enum NetworkInterface { ALL_NETWORKS, WIFI_DATA_ONLY, MOBILE_DATA_ONLY }

    public static final int FIREWALL_ALL_RULES = 15;

    public boolean enabled = false;
    public final List<FirewallRule> rules = new ArrayList<>();
    public final List<DomainFilterRule> domainFilterRules = new ArrayList<>();

    public FirewallResponse[] enableFirewall(boolean enable) {
        enabled = enable;
        return new FirewallResponse[]{new FirewallResponse(FirewallResponse.Result.SUCCESS)};
    }

    public FirewallResponse[] addRules(FirewallRule[] newRules) {
        FirewallResponse[] responses = new FirewallResponse[newRules.length];
        for (int i = 0; i < newRules.length; i++) {
            rules.add(newRules[i]);
            responses[i] = new FirewallResponse(FirewallResponse.Result.SUCCESS);
        }
        return responses;
    }

    public FirewallResponse[] clearRules(int ruleTypes) {
        rules.clear();
        return new FirewallResponse[]{new FirewallResponse(FirewallResponse.Result.SUCCESS)};
    }

    public FirewallResponse[] addDomainFilterRules(List<DomainFilterRule> newRules) {
        domainFilterRules.addAll(newRules);
        return new FirewallResponse[]{new FirewallResponse(FirewallResponse.Result.SUCCESS)};
    }

    public FirewallResponse[] removeDomainFilterRules(List<DomainFilterRule> removed) {
        if (removed == DomainFilterRule.CLEAR_ALL) {
            domainFilterRules.clear();
        } else {
            domainFilterRules.removeAll(removed);
        }
        return new FirewallResponse[]{new FirewallResponse(FirewallResponse.Result.SUCCESS)};
    }
}
