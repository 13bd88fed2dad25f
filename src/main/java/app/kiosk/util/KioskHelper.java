package app.kiosk.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.velvivel.hexnodemdm.R;
import com.velvivel.mdm.VelvivelApplication;
import com.velvivel.mdm.ui.PdfViewActivity;
import com.velvivel.mdm.ui.VideoPlayerActivity;

import app.database.DatabaseHelper;
import app.util.DeviceUtil;

import java.io.File;

/**
 * Kiosk file apps: the thumbnails of file shortcuts (files under Velvivel/.Thumbnails and their
 * rows in iconTable) and opening a file shortcut in the agent's own viewers.
 * iconTable downloadStatus: 1 downloading, 2 downloaded, 3 failed.
 */
public class KioskHelper {
    public static DatabaseHelper dbHelper;
    // the ringtone this app set itself; RingtoneTitleUpdater leaves it alone
    public static Uri ringtoneUri;

    public static String getThumbnailDirectory() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Velvivel/.Thumbnails/";
    }

    /**
     * One file per icon and file type, so the same icon id used for a PDF and a video keeps two
     * thumbnails.
     */
    public static String thumbnailFileName(String iconId, int fileType) {
        return iconId + "_" + fileType + ".png";
    }

    public static boolean thumbnailExists(String fileName) {
        if (!DeviceUtil.hasExternalStorageAccess()) {
            return false;
        }
        return new File(getThumbnailDirectory(), fileName).exists();
    }

    /**
     * The stored thumbnail as a file Uri, or null when there is none.
     */
    public static Object getThumbnailIcon(String iconId, int fileType) {
        String fileName = thumbnailFileName(iconId, fileType);
        if (!thumbnailExists(fileName)) {
            return null;
        }
        return Uri.fromFile(new File(getThumbnailDirectory(), fileName));
    }

    /**
     * Drawable for an item without its own icon: a web link (type 2) or a file shortcut (type 8,
     * by file type: 1 PDF, 2 video, other files). 0 when there is none.
     */
    public static int getFileTypeIcon(int type, int fileType) {
        if (type == 2) {
            return R.drawable.webapp;
        }
        if (type == 8) {
            if (fileType == 1) {
                return R.drawable.ic_pdf_small;
            } else if (fileType == 2) {
                return R.drawable.ic_video_default_small;
            }
            return R.drawable.ic_file_default_small;
        }
        return 0;
    }

    public static DatabaseHelper getDbHelper() {
        if (dbHelper == null) {
            dbHelper = new DatabaseHelper(VelvivelApplication.context);
        }
        return dbHelper;
    }

    /**
     * Records that the icon of this shortcut is to be downloaded. An existing row of the shortcut
     * is replaced.
     */
    public static void saveIconRecord(String appId, String iconId, String fileType) {
        try {
            getDbHelper().deleteRows("iconTable", "appId = ?", new String[]{appId});
            ContentValues values = new ContentValues();
            values.put("appId", appId);
            values.put("iconId", iconId);
            values.put("fileType", Integer.parseInt(fileType));
            values.put("downloadStatus", 0);
            getDbHelper().getDatabase().insert("iconTable", null, values);
        } catch (Exception e) {
            Log.e("KioskFileAppUtil", "saveIconRecord: ", e);
        }
    }

    public static boolean isIconRecorded(String iconId, String appId, int fileType) {
        Cursor cursor = null;
        try {
            cursor = getDbHelper().getDatabase().rawQuery("SELECT _id FROM iconTable WHERE iconId = ? AND appId = ? AND fileType = ?",
                    new String[]{iconId, appId, String.valueOf(fileType)});
            return cursor.moveToFirst();
        } catch (Exception e) {
            Log.e("KioskFileAppUtil", "isIconRecorded: ", e);
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static void updateIconStatus(String appId, int status) {
        try {
            ContentValues values = new ContentValues();
            values.put("downloadStatus", status);
            getDbHelper().getDatabase().update("iconTable", values, "appId = ?", new String[]{appId});
        } catch (Exception e) {
            Log.e("KioskFileAppUtil", "updateIconStatus: ", e);
        }
    }

    /**
     * Opens a kiosk file shortcut in the agent's viewer: file type 1 in the PDF viewer, 2 in the
     * video player. packageName is the app the file opens with; only this app's viewers are used.
     */
    public static void openFile(Context context, String path, int fileType, String packageName, String appId) {
        try {
            Intent intent;
            if (fileType == 2) {
                intent = new Intent(context, VideoPlayerActivity.class);
            } else {
                intent = new Intent(context, PdfViewActivity.class);
            }
            intent.putExtra("path", path);
            intent.putExtra("appId", appId);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            Log.e("KioskFileAppUtil", "openFile: " + packageName, e);
        }
    }
}
