// Stand-in for the Samsung Knox SDK (not served by any registry): only the members the app calls,
// keeping the state the app sets. No Knox service is behind it.
package com.samsung.android.knox;

public class AppIdentity {
    private String packageName;
    private String signature;

    public AppIdentity() {
    }

    public AppIdentity(String packageName, String signature) {
        this.packageName = packageName;
        this.signature = signature;
    }

    public String getPackageName() { return packageName; }
    public String getSignature() { return signature; }
    public void setPackageName(String packageName) { this.packageName = packageName; }
    public void setSignature(String signature) { this.signature = signature; }
}
