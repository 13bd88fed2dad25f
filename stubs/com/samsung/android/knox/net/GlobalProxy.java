// Stand-in for the Samsung Knox SDK (not served by any registry): only the members the app calls,
// keeping the state the app sets. No Knox service is behind it.
package com.samsung.android.knox.net;

public class GlobalProxy {
    public static final int ERROR_NONE = 0;

    /** The proxy last set; null after it is cleared. */
    private ProxyProperties globalProxy;

    public int setGlobalProxy(ProxyProperties properties) {
        globalProxy = properties;
        return ERROR_NONE;
    }

    public ProxyProperties getGlobalProxy() {
        return globalProxy;
    }
}
