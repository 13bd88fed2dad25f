package app.policy;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.velvivel.mdm.VelvivelApplication;
import com.velvivel.mdm.download_manager.DownloadService;

import app.action.DeviceCommand;
import app.action.PolicyDataManager;
import app.agent.task.LayoutEntry;
import app.database.DatabaseHelper;
import app.download.Downloader;
import app.log.AppLogger;
import app.util.FileManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * File management payload (com.velvivel.mdm.file.management): pushes files to the device. Each
 * entry of "Files" is {"id", "uuid", "fileName", "path": [directories], "url", "checksum"}; an id
 * of -1 downloads from "url", any other id from the server's getfilemanagement endpoint. Every
 * copy that arrives is recorded in the FileManagement table (one row per id, the paths as a JSON
 * array), which uninstall uses to delete the files again.
 */
public class FileManagementPolicy extends BasePayload {
    private static final String TAG = "FileManagementPolicy";

    public Context context;
    public JSONArray files;

    public FileManagementPolicy(JSONObject payloadInfo) {
        super(payloadInfo);
        context = VelvivelApplication.context;
        files = optJsonArray(payloadInfo, "Files", new JSONArray());
    }

    @Override
    public List<PolicyDataManager.KeyValue> getSummary() {
        List<PolicyDataManager.KeyValue> keyValues = new ArrayList<>();
        for (int i = 0; i < files.length(); i++) {
            JSONObject file = files.optJSONObject(i);
            if (file != null) {
                keyValues.add(new PolicyDataManager.KeyValue(file.optString("fileName", ""), pathsOf(file).toString()));
            }
        }
        return keyValues;
    }

    public static JSONArray pathsOf(JSONObject file) {
        JSONArray paths = file.optJSONArray("path");
        if (paths == null) {
            paths = new JSONArray();
            String path = file.optString("path", "");
            if (!path.isEmpty()) {
                paths.put(path);
            }
        }
        return paths;
    }

    public static LayoutEntry layoutEntry(JSONObject file, String path) {
        LayoutEntry entry = new LayoutEntry(file.optString("fileName", ""), file.optInt("id", -1), path, 0, file.optString("url", ""));
        entry.extra = file.optString("checksum", null);
        return entry;
    }

    @Override
    public void install(DeviceCommand command) {
        AppLogger.debug(TAG, "install: files:", files.length());
        for (int i = 0; i < files.length(); i++) {
            final JSONObject file = files.optJSONObject(i);
            if (file == null) {
                continue;
            }
            JSONArray paths = pathsOf(file);
            for (int j = 0; j < paths.length(); j++) {
                final String path = paths.optString(j);
                try {
                    final Downloader downloader = new Downloader(1, layoutEntry(file, path));
                    if (downloader.getFile().exists() && isRecorded(file, path)) {
                        continue;
                    }
                    downloader.setCallbacks(() -> {
                                record(file, path);
                                FileManager.Companion.broadcastCompletion(FileManager.Companion.getInstance(context), layoutEntry(file, path));
                            },
                            e -> AppLogger.error(TAG, "download failed:", file.optString("fileName"), e));
                    DownloadService.getInstance().enqueue(downloader);
                } catch (Exception e) {
                    AppLogger.error(TAG, "install:", file.optString("fileName"), e);
                }
            }
        }
    }

    public boolean isRecorded(JSONObject file, String path) {
        Cursor cursor = null;
        try {
            cursor = new DatabaseHelper(context).queryRows("FileManagement", new String[]{"path", "checksum"},
                    "id = ? AND uuid = ?", new String[]{String.valueOf(file.optInt("id", -1)), file.optString("uuid", "")},
                    null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                JSONArray recorded = new JSONArray(cursor.getString(0));
                String checksum = cursor.getString(1);
                String wanted = file.optString("checksum", null);
                if (wanted != null && !wanted.equals(checksum)) {
                    return false;
                }
                for (int i = 0; i < recorded.length(); i++) {
                    if (path.equals(recorded.optString(i))) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            AppLogger.error(TAG, "isRecorded", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /** Adds the path to the file's row, creating the row on its first copy. */
    public synchronized void record(JSONObject file, String path) {
        DatabaseHelper db = new DatabaseHelper(context);
        String id = String.valueOf(file.optInt("id", -1));
        String uuid = file.optString("uuid", "");
        Cursor cursor = null;
        try {
            JSONArray paths = new JSONArray();
            cursor = db.queryRows("FileManagement", new String[]{"path"}, "id = ? AND uuid = ?", new String[]{id, uuid}, null, null, null);
            boolean exists = cursor != null && cursor.moveToFirst();
            if (exists) {
                paths = new JSONArray(cursor.getString(0));
            }
            boolean known = false;
            for (int i = 0; i < paths.length(); i++) {
                known |= path.equals(paths.optString(i));
            }
            if (!known) {
                paths.put(path);
            }
            ContentValues values = new ContentValues();
            values.put("uuid", file.optString("uuid", ""));
            values.put("fileName", file.optString("fileName", ""));
            values.put("checksum", file.optString("checksum", null));
            values.put("path", paths.toString());
            if (exists) {
                db.updateRows("FileManagement", values, "id = ? AND uuid = ?", new String[]{id, uuid});
            } else {
                values.put("id", file.optInt("id", -1));
                db.getDatabase().insert("FileManagement", null, values);
            }
            AppLogger.debug(TAG, "record:", file.optString("fileName"), path);
        } catch (Exception e) {
            AppLogger.error(TAG, "record", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public void uninstall() {
        AppLogger.debug(TAG, "uninstall");
        DatabaseHelper db = new DatabaseHelper(context);
        for (int i = 0; i < files.length(); i++) {
            JSONObject file = files.optJSONObject(i);
            if (file == null) {
                continue;
            }
            JSONArray paths = pathsOf(file);
            for (int j = 0; j < paths.length(); j++) {
                try {
                    File copy = new Downloader(1, layoutEntry(file, paths.optString(j))).getFile();
                    DownloadService.deleteDownloadedFile(copy.getAbsolutePath());
                } catch (Exception e) {
                    AppLogger.error(TAG, "uninstall:", file.optString("fileName"), e);
                }
            }
            db.deleteRows("FileManagement", "id = ?", new String[]{String.valueOf(file.optInt("id", -1))});
        }
        removePayload();
    }

    @Override
    public void removePayload() {
        removePayloadData("com.velvivel.mdm.file.management", payloadIdentifier);
    }

    @Override
    public void savePayload() {
        savePayloadData(payload, payloadType, payloadIdentifier);
    }
}
