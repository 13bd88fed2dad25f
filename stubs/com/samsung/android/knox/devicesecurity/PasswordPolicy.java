// Stand-in for the Samsung Knox SDK (not served by any registry): only the members the app calls,
// keeping the state the app sets. No Knox service is behind it.
package com.samsung.android.knox.devicesecurity;

public class PasswordPolicy {
    /** The reason of the last reboot request; nothing reboots behind this stand-in. */
    public String lastRebootReason;

    public void reboot(String reason) {
        lastRebootReason = reason;
    }
}
