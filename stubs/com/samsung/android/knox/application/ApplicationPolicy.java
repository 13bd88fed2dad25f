// Stand-in for the Samsung Knox SDK (not served by any registry): only the members the app calls,
// keeping the state the app sets. No Knox service is behind it.
package com.samsung.android.knox.application;

import android.content.ComponentName;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ApplicationPolicy {
    public static final int APPLICATION_INSTALLATION_MODE_DISALLOW = 0;
    public static final int APPLICATION_INSTALLATION_MODE_ALLOW = 1;
    public static final int APPLICATION_UNINSTALLATION_MODE_DISALLOW = 0;
    public static final int APPLICATION_UNINSTALLATION_MODE_ALLOW = 1;

    /** Task type of the home screen, for setDefaultApplication. */
    public static final Intent LAUNCHER_TASK = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);

    public final Map<String, ComponentName> defaultApplications = new HashMap<>();
    public final Set<String> whiteList = new LinkedHashSet<>();
    public final Set<String> blackList = new LinkedHashSet<>();
    public final List<String> wipedPackages = new ArrayList<>();
    public int installationMode = APPLICATION_INSTALLATION_MODE_ALLOW;
    public int uninstallationMode = APPLICATION_UNINSTALLATION_MODE_ALLOW;
    public boolean androidMarketEnabled = true;

    public boolean addAppPackageNameToWhiteList(String packageName) {
        return whiteList.add(packageName) || true;
    }

    public boolean addAppPackageNameToWhiteList(String packageName, boolean defaultBlackList) {
        if (defaultBlackList) {
            blackList.add(".*");
        }
        return addAppPackageNameToWhiteList(packageName);
    }

    public boolean addAppPackageNameToBlackList(String packageName) {
        return blackList.add(packageName) || true;
    }

    public boolean removeAppPackageNameFromWhiteList(String packageName) {
        return whiteList.remove(packageName);
    }

    public boolean removeAppPackageNameFromBlackList(String packageName) {
        return blackList.remove(packageName);
    }

    public void setApplicationInstallationMode(int mode) {
        installationMode = mode;
    }

    public boolean setApplicationUninstallationMode(int mode) {
        uninstallationMode = mode;
        return true;
    }

    public boolean enableAndroidMarket() {
        androidMarketEnabled = true;
        return true;
    }

    public boolean disableAndroidMarket() {
        androidMarketEnabled = false;
        return true;
    }

    public boolean setDefaultApplication(Intent taskType, ComponentName component) {
        defaultApplications.put(taskType.toUri(0), component);
        return true;
    }

    /** No Knox service installs or removes packages here, so both report failure. */
    public boolean installApplication(String apkFilePath, boolean installOnSdCard) {
        return false;
    }

    public boolean uninstallApplication(String packageName, boolean keepDataAndCache) {
        return false;
    }

    public boolean wipeApplicationData(String packageName) {
        wipedPackages.add(packageName);
        return true;
    }
}
