/*
 * Dialog callback that opens the system app-details settings screen for this app, started from the
 * application context.
 */
package app.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.velvivel.mdm.VelvivelApplication;

import app.log.AppLogger;
import app.ui.dialog.DialogController;

public class AppSettingsOpener implements DialogController.DialogCallback {
    @Override
    public void onClick(DialogController dialog) {
        try {
            Context context = VelvivelApplication.context;
            if (context.getPackageName() != null) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // NEW_TASK is required because the start comes from a non-activity context;
                // CLEAR_TASK clears any task the settings screen already has.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // The package URI tells settings which app's details page to show.
                intent.setData(Uri.fromParts("package", context.getPackageName(), null));
                context.startActivity(intent);
            }
        } catch (ActivityNotFoundException e) {
            // Only a missing settings activity is caught and logged; other exceptions propagate to
            // the dialog.
            AppLogger.error("Util", "requestAppInfoPage", e);
        }
    }
}
