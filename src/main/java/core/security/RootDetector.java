package core.security;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.File;

/**
 * Root check 4 of RestrictionPolicyUtil: looks for root-management apps and for an su binary in
 * the directories of the PATH.
 */
public class RootDetector {

    public static final String[] ROOT_APPS = {
            "com.topjohnwu.magisk",
            "com.noshufou.android.su",
            "com.koushikdutta.superuser",
            "com.thirdparty.superuser",
            "com.yellowes.su"
    };

    public static boolean isRooted(Context context) {
        PackageManager pm = context.getPackageManager();
        for (String pkg : ROOT_APPS) {
            try {
                pm.getPackageInfo(pkg, 0);
                return true;
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        String path = System.getenv("PATH");
        if (path != null) {
            for (String dir : path.split(":")) {
                if (!dir.isEmpty() && new File(dir, "su").exists()) {
                    return true;
                }
            }
        }
        return false;
    }
}
