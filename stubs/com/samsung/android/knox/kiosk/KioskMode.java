// Stand-in for the Samsung Knox SDK (not served by any registry): only the members the app calls,
// keeping the state the app sets. No Knox service is behind it.
package com.samsung.android.knox.kiosk;

public class KioskMode {
    public boolean kioskModeEnabled = false;
    public String kioskPackage;
    public boolean statusBarHidden = false;
    public boolean systemBarHidden = false;
    public boolean navigationBarHidden = false;
    public boolean multiWindowModeAllowed = true;

    public void enableKioskMode(String kioskPackage) {
        this.kioskPackage = kioskPackage;
        kioskModeEnabled = true;
    }

    public void disableKioskMode() {
        kioskModeEnabled = false;
    }

    public boolean isKioskModeEnabled() {
        return kioskModeEnabled;
    }

    public boolean hideStatusBar(boolean hide) {
        statusBarHidden = hide;
        return true;
    }

    public boolean hideSystemBar(boolean hide) {
        systemBarHidden = hide;
        return true;
    }

    public boolean hideNavigationBar(boolean hide) {
        navigationBarHidden = hide;
        return true;
    }

    public boolean allowMultiWindowMode(boolean allow) {
        multiWindowModeAllowed = allow;
        return true;
    }
}
