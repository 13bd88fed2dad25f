package com.velvivel.mdm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationManagerCompat;

import app.log.AppLogger;

/**
 * The "OPEN APP" action of the notification shown while an XAPK's OBB files are copied: opens the
 * app named by extra pkgName and removes the notification given by extra notificationId.
 */
public class XapkBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!"ACTION_APP_OPEN".equals(intent.getAction())) {
            return;
        }
        String packageName = intent.getStringExtra("pkgName");
        int notificationId = intent.getIntExtra("notificationId", -1);
        if (notificationId != -1) {
            NotificationManagerCompat.from(context).cancel(notificationId);
        }
        if (packageName == null) {
            return;
        }
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (launchIntent == null) {
            AppLogger.debug("XapkBroadcastReceiver", "onReceive: no launch intent for ", packageName);
            return;
        }
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(launchIntent);
    }
}
