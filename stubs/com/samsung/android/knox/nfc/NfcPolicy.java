// Stand-in for the Samsung Knox SDK (not served by any registry): only the members the app calls,
// keeping the state the app sets. No Knox service is behind it.
package com.samsung.android.knox.nfc;

public class NfcPolicy {
    public boolean nfcStarted = false;
    public boolean nfcStateChangeAllowed = true;

    public boolean startNFC(boolean start) {
        nfcStarted = start;
        return true;
    }

    public boolean allowNFCStateChange(boolean allow) {
        nfcStateChangeAllowed = allow;
        return true;
    }
}
