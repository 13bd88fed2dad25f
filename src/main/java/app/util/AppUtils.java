package app.util;

import android.content.Context;
import android.os.Build;

/**
 * Checks that decide how DialogController shows a dialog: directly as an overlay window, or
 * through DialogActivity.
 */
public class AppUtils {

    /** UserManager.getUserRestrictions exists from API 18 on. */
    public static boolean canReadUserRestrictions(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    /** A dialog window can be put over other apps: the overlay permission is granted. */
    public static boolean canShowDialogDirectly(Context context) {
        return DeviceUtil.canDrawOverlays(context);
    }

    /** Creating windows was turned off for the agent ("isAllowCreateWindow"). */
    public static boolean prefersDialogActivity(Context context) {
        return !PreferenceStore.create(context).getBoolean("isAllowCreateWindow", true);
    }
}
