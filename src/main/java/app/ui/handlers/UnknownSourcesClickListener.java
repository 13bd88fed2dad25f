/*
 * Click handler for the unknown sources prompt that opens the system screen where the user lets
 * this app install other apps, aimed at this package by a package: URI. A failure to start it, for
 * example when no activity handles the action, is logged and the click has no effect.
 */
package app.ui.handlers;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;

import com.velvivel.mdm.ui.MainActivity;

/**
 * Click Listener for Unknown Sources Prompt on Main Activity
 */
public class UnknownSourcesClickListener implements View.OnClickListener {

    private final MainActivity activity;

    public UnknownSourcesClickListener(@NonNull MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        try {
            Intent intent = new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES");
            intent.setData(Uri.parse("package:" + activity.getPackageName()));
            activity.startActivity(intent);
        } catch (Exception e) {
            Log.e("MainActivity", "getUnknownSourceInstallPermission: ", e);
        }
    }
}
