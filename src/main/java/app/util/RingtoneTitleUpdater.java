/*
 * Media-scanner callback that, once a file has been scanned, sets its MediaStore title and
 * ringtone flag and makes it the default phone ringtone. It does nothing when the scan gives no
 * URI or the URI equals KioskHelper.ringtoneUri.
 */
package app.util;

import android.content.ContentValues;
import android.media.MediaScannerConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.velvivel.mdm.VelvivelApplication;

import app.kiosk.util.KioskHelper;

public class RingtoneTitleUpdater implements MediaScannerConnection.OnScanCompletedListener {
    public final String title;

    public RingtoneTitleUpdater(String title) {
        this.title = title;
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        if (uri != null && !uri.equals(KioskHelper.ringtoneUri)) {
            try {
                ContentValues contentValues = new ContentValues();
                contentValues.put(MediaStore.MediaColumns.TITLE, this.title);
                contentValues.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                // The URI is the one the scanner just produced, so only that media row is updated.
                VelvivelApplication.context.getContentResolver().update(uri, contentValues, null, null);
            } catch (Exception e) {
                Log.e("RingtoneUtil", "updateTitle: ", e);
            }
            // This runs even if the metadata update failed, so the file still becomes the default
            // ringtone.
            RingtoneManager.setActualDefaultRingtoneUri(VelvivelApplication.context, RingtoneManager.TYPE_RINGTONE, uri);
            Log.d("RingtoneUtil", "onScanCompleted: Set downloaded ringtone");
        }
    }
}
