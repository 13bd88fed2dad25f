/*
 * Reacts to content change notifications by reading the android_id row from the gservices content
 * provider, converting the decimal value to lowercase hex and passing it to
 * AfwUtil.sendAndroidIdUpdate. A null cursor, an empty result or a non-numeric value ends with
 * nothing sent.
 */
package wifi.config;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import app.util.AfwUtil;
import app.util.PreferenceStore;

public class AndroidIdObserver extends ContentObserver {
    public Context context;

    public AndroidIdObserver(Handler handler, Context context) {
        super(handler);
        this.context = context;
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        // Reads the GSF android_id and turns it into a hex string
        Context ctx = this.context;
        Uri gservicesUri = Uri.parse("content://com.google.android.gsf.gservices");
        String[] selectionArgs = {"android_id"};
        Cursor cursor = ctx.getContentResolver().query(gservicesUri, null, null, selectionArgs, null);
        String androidid;
        // The value sits in column 1, so a cursor with no row or fewer than two columns is closed
        // and treated as having no id.
        if (cursor != null && (!cursor.moveToFirst() || cursor.getColumnCount() < 2)) {
            cursor.close();
            androidid = null;
        } else if (cursor != null) {
            try {
                // Example: the string 255 parses to 255 and becomes ff, while -1 becomes the
                // two's-complement form ffffffffffffffff.
                androidid = Long.toHexString(Long.parseLong(cursor.getString(1)));
                cursor.close();
            } catch (NumberFormatException e) {
                Log.e("AndroidIdObserver", "getGsfAndroidId: ", e);
                cursor.close();
                androidid = null;
            }
        } else {
            androidid = null;
        }

        // The update is skipped only when the stored androidIdUpdate flag is true and the account
        // has migrated; an absent flag reads as false, so the id is sent.
        if (androidid != null && (!PreferenceStore.getInstance().getBoolean("androidIdUpdate", false) || !AfwUtil.hasMigratedAccount(this.context))) {
            AfwUtil.sendAndroidIdUpdate(this.context, androidid);
        }
    }
}
