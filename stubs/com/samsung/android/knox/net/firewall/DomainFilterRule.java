// Stand-in for the Samsung Knox SDK (not served by any registry): only the members the app calls,
// keeping the state the app sets. No Knox service is behind it.
package com.samsung.android.knox.net.firewall;

import com.samsung.android.knox.AppIdentity;

import java.util.ArrayList;
import java.util.List;

public class DomainFilterRule {
    /** Passed to Firewall.removeDomainFilterRules to remove every rule. */
    public static final List<DomainFilterRule> CLEAR_ALL = new ArrayList<>();

    private final AppIdentity application;
    private final List<String> denyDomains;
    private final List<String> allowDomains;

    public DomainFilterRule(AppIdentity application, List<String> denyDomains, List<String> allowDomains) {
        this.application = application;
        this.denyDomains = denyDomains;
        this.allowDomains = allowDomains;
    }

    public AppIdentity getApplication() { return application; }
    public List<String> getDenyDomains() { return denyDomains; }
    public List<String> getAllowDomains() { return allowDomains; }
}
