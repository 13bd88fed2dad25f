// Stand-in for the DPC support library (com.google.android.apps.work.dpcsupport, not served by any
// registry): waits for the Play Services check-in broadcast (or its timeout, through the copy's
// TimeoutReceiver) and then checks that the device got its Google services Android ID.
package com.google.android.apps.work.dpcsupport;

import android.content.Context;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import java.util.concurrent.TimeUnit;

import dpc.support.TimeoutReceiver;

public class CheckinWaiter extends TimeoutReceiver {
    public static final String CHECKIN_COMPLETE = "com.google.android.checkin.CHECKIN_COMPLETE";
    public static final long CHECKIN_TIMEOUT_MS = TimeUnit.MINUTES.toMillis(5);

    public final AndroidIdSource androidIdSource;
    public final ProvisioningCallback callback;

    public CheckinWaiter(Context context, Handler handler, ProvisioningCallback callback) {
        super(context, handler, new IntentFilter(CHECKIN_COMPLETE), CHECKIN_TIMEOUT_MS);
        this.androidIdSource = new AndroidIdSource(context);
        this.callback = callback;
    }

    /** Reads the Google services Android ID that check-in assigns. */
    public static class AndroidIdSource {
        public static final Uri GSERVICES_URI = Uri.parse("content://com.google.android.gsf.gservices");
        public final Context context;

        public AndroidIdSource(Context context) {
            this.context = context;
        }

        public boolean hasAndroidId() {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(GSERVICES_URI, null, null, new String[]{"android_id"}, null);
                if (cursor == null || !cursor.moveToFirst() || cursor.getColumnCount() < 2) {
                    return false;
                }
                String id = cursor.getString(1);
                return id != null && !id.isEmpty() && !"0".equals(id);
            } catch (Exception e) {
                return false;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }
}
