// Stand-in for the Samsung Knox SDK (not served by any registry): only the members the app calls,
// keeping the state the app sets. No Knox service is behind it.
package com.samsung.android.knox.restriction;

import java.util.ArrayList;
import java.util.List;

public class PhoneRestrictionPolicy {
    public boolean incomingSmsAllowed = true;
    public boolean outgoingSmsAllowed = true;
    public final List<String> incomingCallRestrictions = new ArrayList<>();

    public boolean allowIncomingSms(boolean allow) {
        incomingSmsAllowed = allow;
        return true;
    }

    public boolean allowOutgoingSms(boolean allow) {
        outgoingSmsAllowed = allow;
        return true;
    }

    public boolean addIncomingCallRestriction(String pattern) {
        incomingCallRestrictions.add(pattern);
        return true;
    }

    public boolean removeIncomingCallRestriction() {
        incomingCallRestrictions.clear();
        return true;
    }
}
