/*
 * Subclass of DeviceUtil.CopyApkTask that reboots the device through PowerManager when the task's
 * result is true. The constructor passes null as the second argument.
 */
package app.util;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

public class RebootTask extends DeviceUtil.CopyApkTask
{
    public RebootTask(Context context) {
        super(context, null);
    }

    @Override
    public void onPostExecute(Object result)
    {
        // The result is unboxed as a boolean, so it must be a non-null Boolean.
        if ((boolean) result)
        {
            Log.d("Util", "reboot device for system app");
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            pm.reboot(null);
        }
    }
}
