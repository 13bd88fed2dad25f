/*
 * Runs off the main thread to bring the icon thumbnail cache in line with a given list of icons,
 * in three passes. First, when external storage is accessible, it deletes each file in the
 * Velvivel/.Thumbnails directory whose name matches no row of iconTable, sparing .nomedia. Next it
 * deletes the iconTable rows whose iconId is not in the list. The files were checked against the
 * rows before this pruning, so files of rows pruned in this run remain until a later run. Last,
 * for each listed icon of type 1 or 2 that lacks a file or a record, it marks the app's status as
 * 1 and posts a ShortcutIconFetcher to the main thread.
 */
package app.util;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.velvivel.mdm.VelvivelApplication;

import app.agent.task.AppItem;
import app.database.DatabaseHelper;
import app.kiosk.util.KioskHelper;

import java.io.File;
import java.util.ArrayList;

public class IconCacheTask extends AsyncTask<Void, Void, Void> {

    /**
     * The wanted icons; any iconTable row whose iconId is not among these items is deleted in the
     * second pass.
     */
    public ArrayList<AppItem> icons;

    public IconCacheTask(ArrayList<AppItem> icons) {
        this.icons = icons;
    }

    @Override
    public Void doInBackground(Void... voids) {
        try {
            if  (DeviceUtil.hasExternalStorageAccess()) {
                ArrayList<String> thumbnails = new ArrayList<>();
                // The helper is a shared static on KioskHelper, created on first need, here and
                // again in the second pass, because this first pass may be skipped.
                if (KioskHelper.dbHelper == null) {
                    KioskHelper.dbHelper = new DatabaseHelper(VelvivelApplication.context);
                }
                Cursor cursor = KioskHelper.dbHelper.rawSelect("SELECT iconId,fileType FROM iconTable");
                if (cursor.moveToFirst()) {
                    do {
                        // Names are built with the same KioskHelper.thumbnailFileName call that
                        // ShortcutIconFetcher uses when saving, so file names on disk compare
                        // directly against these.
                        String thumbnailName = KioskHelper.thumbnailFileName(cursor.getString(0),cursor.getInt(1));
                        thumbnails.add(thumbnailName);
                    } while (cursor.moveToNext());
                }
                cursor.close();

                // With an empty table no file is deleted at all, so an empty iconTable never wipes
                // the directory.
                if(thumbnails.size() > 0) {
                    String thumbnailPath;
                    File dir = null;
                    if (DeviceUtil.hasExternalStorageAccess()) {
                        thumbnailPath = Environment.getExternalStorageDirectory().getAbsolutePath()
                                + "/Velvivel/.Thumbnails/";
                        dir = new File(thumbnailPath);
                        if (!dir.exists()) {
                            dir.mkdirs();
                        }
                    }

                    // If the directory cannot be listed, the exception thrown in the loop is
                    // absorbed by the empty catch below, and the task goes on to pruning rows.
                    File[] files = dir.listFiles();
                    for (File file : files) {
                        String name = file.getName();
                        // The .nomedia marker is no thumbnail, so it must survive even though no
                        // row names it.
                        if (name.equals(".nomedia")) {
                            continue;
                        }
                        if(!thumbnails.contains(name)) {
                            boolean isDeleted = file.delete();
                            if(isDeleted) {
                                Log.i("KioskFileAppUtil", "deleteJunkIcons: File deleted");
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {}

        // This pass runs whether or not external storage is accessible, and any failure in it is
        // absorbed silently.
        Context context = VelvivelApplication.context;
        ArrayList<AppItem> icons = this.icons;
        try {
            if (KioskHelper.dbHelper == null) {
                KioskHelper.dbHelper = new DatabaseHelper(context);
            }
            ArrayList<String> iconList = new ArrayList<>();
            for(AppItem iconItem : icons){
                iconList.add(iconItem.iconId);
            }
            Cursor cursor = KioskHelper.dbHelper.rawSelect("SELECT iconId FROM iconTable");
            if (cursor.moveToFirst()) {
                do {
                    String id = cursor.getString(0);
                    // Example: rows A, B and C with listed items A and C; only the row for B is
                    // deleted.
                    if (!iconList.contains(id)) {
                        KioskHelper.dbHelper.deleteRows("iconTable", "iconId = ? ", new String[]{id});
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {}

        for(int i = 0; i < this.icons.size(); i++) {
            AppItem item = this.icons.get(i);
            int shortcutType = item.shortcutType;
            String iconId = item.iconId;
            String appId = item.appId;
            String imageName = KioskHelper.thumbnailFileName(iconId, shortcutType);
            boolean doesMatch = KioskHelper.thumbnailExists(imageName);
            // An icon is fetched again when its file is missing or when KioskHelper does not find
            // it recorded with this appId and type.
            if(!doesMatch || !KioskHelper.isIconRecorded(iconId, appId, shortcutType)) {
                try {
                    int iconType = shortcutType;
                    // only icon types 1 and 2 are downloaded
                    boolean isDlIcn = iconType == 1 || iconType == 2;
                    if (isDlIcn) {
                        boolean thumbnailExists = KioskHelper.thumbnailExists(KioskHelper.thumbnailFileName(iconId, iconType))
                                && KioskHelper.isIconRecorded(iconId, appId, iconType);
                        if (!thumbnailExists) {
                            // Status 1 is set before the fetch is posted; ShortcutIconFetcher
                            // later sets 2 on success or 3 on failure.
                            KioskHelper.updateIconStatus(appId, 1);
                            DeviceUtil.createThumbnailNoMediaFile();
                            if (DeviceUtil.hasExternalStorageAccess()) {
                                // Glide requires into() to be called on the main thread, so the
                                // fetcher is posted to the main looper rather than run on this
                                // background thread.
                                new Handler(Looper.getMainLooper()).post(new ShortcutIconFetcher(iconId, VelvivelApplication.context, appId, iconType));
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e("KioskFileAppUtil", "downloadIcon: ", e);
                }
            }
        }
        // No result is produced; the work is all side effects on disk, the database and icon
        // status.
        return null;
    }
}
