/*
 * Keeps a screensaver (type 0) or signage (type 1) media playlist in step with policy payloads and
 * plays it back one item at a time. processPayload runs on a background thread: it turns a payload
 * into ScreensaverModel rows through buildItemList and saveItems, stores the derived global
 * settings and the background-music info in PreferenceStore, and queues a music download whose
 * callbacks update that info. The type picks the table, "screensaver" or "signage", and the
 * preference keys, so both kinds share one database schema. During playback, showNextItem pulls
 * rows through loadPlaylist, walks them with playIndex and loopCount, and hands each item, or the
 * end of playback, to a ScreenSaverActivity. Static helpers scan folders for media, order the
 * results and clear the stored data for either type.
 */
package app.action;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.velvivel.mdm.VelvivelApplication;
import com.velvivel.mdm.download_manager.DownloadService;
import com.velvivel.mdm.ui.ScreenSaverActivity;

import app.util.DeviceUtil;
import app.ui.callback.DismissCallbackMarker;
import app.log.AppLogger;
import app.screensaver.GlobalSettings;
import app.screensaver.ScreensaverModel;
import app.database.DatabaseHelper;
import app.download.Downloader;
import app.util.DeviceUtil;
import app.util.FileManager;
import app.util.PrefKeys;
import app.util.PreferenceStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance per type is normally reached through getScreensaverInstance or getSignageInstance;
 * the public fields below hold the playback state that showNextItem carries between calls.
 */
public class WallpaperManager2 {

    /**
     * Shared by every instance and used only by the shuffle in sortWallpapers; showNextItem
     * shuffles with Collections.shuffle and its own source.
     */
    public static Random random = new Random();

    public Context context;
    public DatabaseHelper database;
    /**
     * 0 selects the screensaver table and preference keys; any other value selects the signage
     * ones.
     */
    public int type;

    /**
     * Counts finished passes through the playlist and is compared with maxLoops whenever playIndex
     * runs past the end.
     */
    public int loopCount = 0;
    /**
     * -1 means no limit. Example with 2: the first and second passes end with loopCount 1 and 2
     * and reload, then the third ends with 3 > 2 and enters the black screen, so the list plays
     * three times.
     */
    public int maxLoops = -1;
    /**
     * Null until the first showNextItem call fills it from loadPlaylist; it is reloaded at the
     * start of each later pass.
     */
    public List<ScreensaverModel> playlist = null;
    public int playlistSize = 0;
    /**
     * Index of the next item to show; it equals playlistSize at the end of a pass, which triggers
     * the loop check.
     */
    public int playIndex = 0;

    /**
     * Raw policy payload for type 0. It stays null for type 1 or when parsing fails, and
     * reapplyPayload feeds it back into processPayload.
     */
    public JSONObject screensaverSettings = null;
    public JSONObject signageSettings = null;

    public static WallpaperManager2 screensaverInstance;
    public static WallpaperManager2 signageInstance;

    /**
     * Reads the stored Policies JSON and keeps only the payload that matches the type; every
     * failure is logged or ignored, so construction always finishes, at worst with the settings
     * field left null.
     */
    public WallpaperManager2(int type) {
        JSONObject policies = null;
        try {
            // A missing Policies entry leaves policies null, and a parse error is logged under its
            // own tag while construction carries on.
            String policiesJson = PreferenceStore.create(VelvivelApplication.context).getString("Policies", null);
            if (policiesJson != null) {
                // the payloads are stored by profile, then type; these come in the common profile
                policies = new JSONObject(policiesJson).optJSONObject(DeviceUtil.COMMON_POLICY);
            }
        } catch (Exception e) {
            android.util.Log.e("PolicyDataManager", "getPolicyInfo: ", e);
        }
        try {
            if (type == 0)
                screensaverSettings = new JSONObject(DeviceUtil.getJsonOptString(policies, "com.velvivel.mdm.android.kioskscreensaver", null));
            else if (type == 1)
                signageSettings = new JSONObject(DeviceUtil.getJsonOptString(policies, "com.velvivel.mdm.android.digitalsignage", null));
        } catch (Exception ignore) {
        }
        // The application context is used because the constructor takes no context argument.
        this.context = VelvivelApplication.context;
        // This helper stays open for the object's lifetime and serves loadPlaylist, while the
        // static methods open and close their own helpers.
        this.database = new DatabaseHelper(this.context);
        this.type = type;
    }

    /**
     * Resets the exist flag of every row that refers to the given file id.
     * Returns whether any row was found.
     */
    public static boolean markFileAvailable(int fileId, int type) {
        // existFlag 0 is the value loadPlaylist filters on, so the matching rows become eligible
        // for playback again on the next load; type 0 selects the screensaver table and any other
        // value the signage one.
        String _Table = type == 0 ? "screensaver" : "signage";
        DatabaseHelper db = new DatabaseHelper(VelvivelApplication.context);
        boolean found;
        try {
            Cursor cursor = db.rawSelect("SELECT id FROM " + _Table + " WHERE fileId = " + fileId);
            if (cursor.moveToFirst()) {
                found = true;
                do {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("existFlag", 0);
                    // Several rows can share a fileId, so each row is updated by its own id, one
                    // statement per match.
                    db.updateRows(_Table, contentValues, " id = ? ", new String[]{String.valueOf(cursor.getInt(0))});
                } while (cursor.moveToNext());
            } else {
                found = false;
            }
            cursor.close();
        } finally {
            // The helper is closed even when the query throws; the exception then propagates and
            // no value is returned.
            db.close();
        }
        return found;
    }

    /**
     * Turns payload entries into models, dropping video items (mediaType 1) when video is
     * restricted and skipping any entry the ScreensaverModel constructor rejects. Without external
     * storage access the result is empty, which saveItems treats as removing every stored row. The
     * manager argument is not read.
     */
    public static List<ScreensaverModel> buildItemList(WallpaperManager2 manager, List<JSONObject> jsonList) {
        List<ScreensaverModel> itemList = new ArrayList<>();
        if (DeviceUtil.hasExternalStorageAccess()) {
            boolean isVideoRestricted = DeviceUtil.isVideoRestricted();
            for (int i = 0; i < jsonList.size(); ++i) {
                try {
                    JSONObject json = jsonList.get(i);
                    ScreensaverModel model = new ScreensaverModel(json);
                    if (model.mediaType == 1 && isVideoRestricted)
                        continue;
                    itemList.add(model);
                } catch (Exception e) {
                    Log.e("HexWallpaperManager", "generateScreensaverList: ", e);
                }
            }
        }
        return itemList;
    }

    /**
     * Upserts each model by uuid inside one transaction, then deletes the rows whose uuid was not
     * in itemsList, so the table ends up mirroring the list. Example: stored uuids a and b with a
     * list of b and c keep b (updated if changed), insert c and delete a. true selects the
     * screensaver table, false the signage table.
     */
    public static void saveItems(WallpaperManager2 manager, List<ScreensaverModel> itemsList, boolean screensaver) {
        List<String> itemUuidList = new ArrayList<>();
        DatabaseHelper db = new DatabaseHelper(VelvivelApplication.context);
        try {
            String _Table = screensaver ? "screensaver" : "signage";
            SQLiteDatabase database = db.getDatabase();
            database.beginTransaction();
            try {
                for (ScreensaverModel item : itemsList) {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("uuid", item.uuid);
                    contentValues.put("fileId", item.fileId);
                    itemUuidList.add(item.uuid);
                    contentValues.put("path", item.path);
                    contentValues.put("type", item.mediaType);
                    contentValues.put("mute", item.mute);
                    contentValues.put("screensaverOrder", item.order);
                    contentValues.put("fitToScreen", item.fitToScreen);
                    contentValues.put("totalLoops", item.totalLoops);
                    contentValues.put("playFullVideo", item.playFullVideo);
                    contentValues.put("trimFrom", item.trimFrom);
                    contentValues.put("trimTo", item.trimTo);
                    contentValues.put("playBgm", item.playBackgroundMusic);
                    contentValues.put("imageDisplayTime", item.imageDisplayTime);
                    contentValues.put("animationTime", item.animationDuration);
                    contentValues.put("animationEffect", item.animationEffect);
                    contentValues.put("bgColor", item.backgroundColor);
                    contentValues.put("existFlag", item.mediaState);
                    contentValues.put("filesList", item.toJsonString());

                    // Booleans become 0 or 1 because the update's where clause compares them as
                    // string arguments against the stored integers; the argument array must match
                    // the placeholders in order, uuid first and fileId last.
                    int fitToScreen = item.fitToScreen ? 1 : 0;
                    int playFullVideo = item.playFullVideo ? 1 : 0;
                    int mute = item.mute ? 1 : 0;
                    int playBgm = item.playBackgroundMusic ? 1 : 0;
                    Cursor cursor = null;
                    try {
                        // Existence is checked through the raw SQLiteDatabase taken above, inside
                        // the open transaction.
                        cursor = database.rawQuery("SELECT * FROM " + _Table + " WHERE uuid = ?", new String[]{String.valueOf(item.uuid)});
                        if (!cursor.moveToFirst()) {
                            db.db.insert(_Table, null, contentValues);
                        } else {
                            // Only rows whose stored values differ are rewritten
                            db.updateRows(_Table, contentValues,
                                    "uuid = ? and (path != ? or type != ? or screensaverOrder != ? or fitToScreen != ? or  totalLoops != ? or playFullVideo != ? or mute != ? or trimFrom != ? or trimTo != ? or playBgm != ? or imageDisplayTime != ? or animationTime != ? or animationEffect != ? or bgColor != ? or filesList != ? or existFlag != ? or fileId != ? )",
                                    new String[]{item.uuid, item.path, String.valueOf(item.mediaType), String.valueOf(item.order), String.valueOf(fitToScreen),
                                            String.valueOf(item.totalLoops), String.valueOf(playFullVideo), String.valueOf(mute),
                                            String.valueOf(item.trimFrom), String.valueOf(item.trimTo), String.valueOf(playBgm),
                                            String.valueOf(item.imageDisplayTime), String.valueOf(item.animationDuration), String.valueOf(item.animationEffect),
                                            item.backgroundColor, item.toJsonString(), String.valueOf(item.mediaState), String.valueOf(item.fileId)});
                        }
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
                // The transaction is marked successful before the stale-row pass, and those
                // deletes still run before endTransaction in the outer finally.
                database.setTransactionSuccessful();
                // Remove rows that are no longer part of the payload
                Cursor cursor = null;
                try {
                    cursor = db.rawSelect("SELECT uuid FROM " + _Table);
                    if (cursor.moveToFirst()) {
                        do {
                            String uuid = cursor.getString(0);
                            // contains is a linear scan of the uuid list, so this pass costs
                            // stored rows times items; duplicate uuids in itemsList collapse onto
                            // one row.
                            if (!itemUuidList.contains(uuid)) {
                                db.deleteRows(_Table, "uuid = ? ", new String[]{uuid});
                            }
                        } while (cursor.moveToNext());
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            } finally {
                // Runs on every path, so an exception thrown before setTransactionSuccessful rolls
                // back every upsert made in this call.
                database.endTransaction();
            }
        } finally {
            db.close();
        }
    }

    /**
     * Copies payload keys into the flat names that getGlobalSettings reads, with defaults for
     * missing keys: IdleTimeOut 10, the other integer options -1, and the flags false. Example: a
     * payload with only Mute true gives muteVideo true, IdleTimeOut 10 and brightness -1. A
     * failure partway returns the keys already put. The manager argument is not read.
     */
    public static JSONObject buildGlobalSettings(WallpaperManager2 manager, JSONObject payload) {
        JSONObject settingsJson = new JSONObject();
        try {
            settingsJson.put("IdleTimeOut", DeviceUtil.getJsonInt(payload, "IdleTimeOut", 10));
            settingsJson.put("brightness", DeviceUtil.getJsonInt(payload, "Brightness", -1));
            settingsJson.put("screenOrientation", DeviceUtil.getJsonInt(payload, "ScreenOrientation", -1));
            settingsJson.put("muteVideo", DeviceUtil.getJsonBoolean(payload, "Mute", Boolean.FALSE));
            settingsJson.put("playBackgroundMusic", DeviceUtil.getJsonBoolean(payload, "PlayBackgroundMusic", Boolean.FALSE));
            settingsJson.put("fitToScreen", DeviceUtil.getJsonBoolean(payload, "FitToScreen", Boolean.FALSE));
            settingsJson.put("randomise", DeviceUtil.getJsonBoolean(payload, "Randomise", Boolean.FALSE));
            settingsJson.put("sleepMode", DeviceUtil.getJsonInt(payload, "SleepMode", -1));
            settingsJson.put("sleepLoop", DeviceUtil.getJsonInt(payload, "SleepLoop", -1));
            settingsJson.put("sleepTime", DeviceUtil.getJsonInt(payload, "SleepTime", -1));
            settingsJson.put("ignoreBatterySaver", DeviceUtil.getJsonBoolean(payload, "TurnOnInBatterySaverMode", Boolean.FALSE));
            settingsJson.put("PauseDuringPlaybacks", DeviceUtil.getJsonBoolean(payload, "PauseDuringPlaybacks", Boolean.FALSE));
        } catch (Exception e3) {
            Log.e("HexWallpaperManager", "generateGlobalScreensaverSettings: ", e3);
        }
        return settingsJson;
    }

    /**
     * Removes the screensaver music download and its file, the two screensaver preference keys,
     * and the screensaver table rows, in that order.
     */
    public static void clearScreensaverData() {
        PreferenceStore preferenceStore = PreferenceStore.create(VelvivelApplication.context);

        try {
            JSONObject bgmInfo = new JSONObject(preferenceStore.getString("ScreensaverBgmInfo", "{}"));
            // getString throws when bgmPath is absent, as with the default "{}"; the catch then
            // skips the file step, but the keys and rows are still cleared.
            DownloadService.removeDownload(bgmInfo.getString("bgmPath"));
            if (DeviceUtil.hasExternalStorageAccess()) {
                String path = DeviceUtil.getJsonOptString(bgmInfo, "bgmPath", "");
                File file = new File(path);
                // delete returns false for a missing file, so the log line appears only when a
                // file was actually removed.
                if (file.delete()) {
                    Log.d("HexWallpaperManager", "clearScreensaverData: screen saver bgm deleted");
                }
            }
        } catch (Exception e) {
            AppLogger.error("HexWallpaperManager", "cleanScreensaverData: " + e);
        }

        String prefKeys[] = new String[]{"ScreensaverBgmInfo", "screensaverGlobalSettings"};
        preferenceStore.remove(prefKeys);

        DatabaseHelper db = new DatabaseHelper(VelvivelApplication.context);
        try {
            db.deleteRows("screensaver", "", new String[0]);
        } finally {
            db.close();
        }
    }

    /**
     * Same sequence as clearScreensaverData, using the signage keys and table; here remove takes
     * the keys as separate arguments.
     */
    public static void clearSignageData() {
        PreferenceStore preferenceStore = PreferenceStore.create(VelvivelApplication.context);

        try {
            JSONObject bgmInfo = new JSONObject(preferenceStore.getString("SignageBgmInfo", "{}"));
            DownloadService.removeDownload(bgmInfo.getString("bgmPath"));
            if (DeviceUtil.hasExternalStorageAccess()) {
                String path = DeviceUtil.getJsonOptString(bgmInfo, "bgmPath", "");
                File file = new File(path);
                if (file.delete()) {
                    Log.d("HexWallpaperManager", "signage bgm deleted");
                }
            }
        } catch (Exception e) {
            AppLogger.error("HexWallpaperManager", "clearSignageData: " + e);
        }

        preferenceStore.remove("SignageBgmInfo", "signageGlobalSettings");

        DatabaseHelper db = new DatabaseHelper(VelvivelApplication.context);
        try {
            db.deleteRows("signage", "", new String[0]);
        } finally {
            db.close();
        }
    }

    /**
     * Returns the input unchanged when Color.parseColor accepts it and black otherwise. Example:
     * "#FF0000" comes back as is, while "#GG0000" throws and "#000000" is returned.
     */
    public static String validColor(String colorStr) {
        try {
            Color.parseColor(colorStr);
        } catch (Exception e) {
            AppLogger.error("HexWallpaperManager", "getColor: ", e);
            colorStr = "#000000";
        }
        return colorStr;
    }

    /**
     * Created with type 0 on the first call and reused afterwards, so its playlist and loop state
     * persist between uses.
     */
    public static WallpaperManager2 getScreensaverInstance() {
        if (screensaverInstance == null)
            screensaverInstance = new WallpaperManager2(0);
        return screensaverInstance;
    }

    /**
     * Created with type 1 on the first call and reused afterwards, separate from the screensaver
     * instance.
     */
    public static WallpaperManager2 getSignageInstance() {
        if (signageInstance == null)
            signageInstance = new WallpaperManager2(1);
        return signageInstance;
    }

    /**
     * Files in pathList are matched at this level, and the children of every directory in it are
     * gathered and scanned in one recursive call at currentDepth + 1. A level above maxDepth + 1
     * returns empty. Example with currentDepth 0 and maxDepth 0: the listed folders are opened at
     * level 0, the files directly inside them are matched at level 1, and anything in their
     * subfolders reaches level 2 and is dropped. Each result holds path and type, 0 for image and
     * 1 for video.
     */
    public static JSONArray collectMediaFiles(List<File> pathList, int maxDepth, int currentDepth, boolean includeImages, boolean includeVideos) {
        JSONArray resultArray = new JSONArray();
        // Without external storage access nothing is scanned at any depth.
        if (!DeviceUtil.hasExternalStorageAccess()) {
            return resultArray;
        }
        List<File> subDirs = new ArrayList<>();
        boolean isVideoRestricted = DeviceUtil.isVideoRestricted();
        if (currentDepth <= maxDepth + 1) {
            Iterator<File> it = pathList.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                File file = it.next();
                // Entries that no longer exist are skipped.
                if (!file.exists())
                    continue;
                if (file.isDirectory()) {
                    File[] children = file.listFiles();
                    // listFiles returns null for a directory that cannot be read, and such
                    // directories add nothing.
                    if (children != null)
                        subDirs.addAll(Arrays.asList(children));
                } else {
                    String path = file.getAbsolutePath();
                    boolean matchesFilter = false;
                    if (includeImages) {
                        matchesFilter = isImageFile(path.toLowerCase());
                    }
                    // Images are tested first so each file is classified once; the video test runs
                    // only when the image test did not match.
                    if (includeVideos && !matchesFilter) {
                        matchesFilter = isVideoFile(path.toLowerCase());
                    }
                    if (matchesFilter) {
                        try {
                            JSONObject info = new JSONObject();
                            info.put("path", path);
                            boolean isImage = isImageFile(path);
                            info.put("type", isImage ? 0 : 1);
                            // When video is restricted, video files are dropped even when
                            // includeVideos is set.
                            if (isVideoRestricted && !isImage) {
                                continue;
                            } else {
                                resultArray.put(info);
                            }
                        } catch (Exception ignore) {
                        }
                    }
                }
            }
            // Sub directories are scanned one level deeper
            if (!subDirs.isEmpty()) {
                // Deeper results are appended after this level's files, so shallower files come
                // first in the array.
                JSONArray subResult = collectMediaFiles(subDirs, maxDepth, currentDepth + 1, includeImages, includeVideos);
                try {
                    for (int i = 0; i < subResult.length(); ++i) {
                        resultArray.put(subResult.get(i));
                    }
                    return resultArray;
                } catch (Exception ignore) {
                    return resultArray;
                }
            } else {
                return resultArray;
            }
        } else {
            return resultArray;
        }
    }

    /**
     * Case-insensitive suffix test; only .jpg, .jpeg and .png count as images.
     */
    public static boolean isImageFile(String path) {
        path = path.toLowerCase();
        return path.endsWith(".jpg") || path.endsWith(".jpeg") || path.endsWith(".png");
    }

    /**
     * Reads the flag from PreferenceStore and returns false when it was never written.
     */
    public static boolean isScreensaverActive() {
        return PreferenceStore.create(VelvivelApplication.context).getBoolean("isScreensaverActive", false);
    }

    public static boolean isSignageActive() {
        return PreferenceStore.create(VelvivelApplication.context).getBoolean("isSignageActive", false);
    }

    /**
     * Only .mp4 and .mkv count; files with other extensions match neither helper and are not
     * collected.
     */
    public static boolean isVideoFile(String path) {
        path = path.toLowerCase();
        return path.endsWith(".mp4") || path.endsWith(".mkv");
    }

    /**
     * Pairs with isScreensaverActive; the flag stays in PreferenceStore across restarts.
     */
    public static void setScreensaverActive(boolean isActive) {
        PreferenceStore.create(VelvivelApplication.context).putBoolean("isScreensaverActive", isActive);
    }

    public static void setSignageActive(boolean isActive) {
        PreferenceStore.create(VelvivelApplication.context).putBoolean("isSignageActive", isActive);
    }

    /**
     * Sort order 0 sorts with PathComparator, 1 puts images first and videos last,
     * 2 shuffles the entries.
     */
    public static JSONArray sortWallpapers(JSONArray jsonArray, int sortOrder) {
        // Each entry is re-parsed from its lowercased text, so paths and every other string in the
        // result are lowercase; an entry that fails to parse leaves null in its slot.
        int length = jsonArray.length();
        JSONObject[] sortedArray = new JSONObject[length];
        for (int i2 = 0; i2 < jsonArray.length(); ++i2) {
            try {
                JSONObject currentJson = new JSONObject(jsonArray.getString(i2).toLowerCase());
                sortedArray[i2] = currentJson;
            } catch (JSONException e) {
                Log.e("HexWallpaperManager", "sortDirectoryWallpapers: ", e);
            }
        }
        // Any sortOrder other than 0, 1 or 2 returns the entries in their original order.
        switch (sortOrder) {
            case 0:
                List<JSONObject> list = new ArrayList<>();
                for (int i3 = 0; i3 < length; ++i3) {
                    list.add(sortedArray[i3]);
                }
                Collections.sort(list, new PathComparator());
                for (int i4 = 0; i4 < length; ++i4) {
                    sortedArray[i4] = list.get(i4);
                }
                break;
            // Images fill the array from the front in input order and videos from the back, so the
            // videos end up in reverse input order. Example: [a.jpg, b.mp4, c.png, d.mkv] becomes
            // [a.jpg, c.png, d.mkv, b.mp4].
            case 1:
                try {
                    JSONObject[] jsonObjectArr = new JSONObject[length];
                    int imgIndex = 0;
                    int vidIndex = length - 1;
                    for (int i5 = 0; i5 < length; ++i5) {
                        try {
                            String path = DeviceUtil.getJsonOptString(sortedArray[i5], "path", "");
                            if (isImageFile(path)) {
                                jsonObjectArr[imgIndex] = sortedArray[i5];
                                imgIndex++;
                            } else if (isVideoFile(path)) {
                                jsonObjectArr[vidIndex] = sortedArray[i5];
                                vidIndex--;
                            }
                        } catch (Exception ignore) {
                        }
                    }
                    sortedArray = jsonObjectArr;
                    break;
                } catch (Exception e) {
                    Log.e("HexWallpaperManager", "sortByFileType: ", e);
                    break;
                }
            case 2:
                int n = length;
                // Fisher–Yates shuffle: for n from length-1 down to 1, slot n is swapped with a
                // random slot in 0..n. Example with 3 entries: n=2 swaps with one of 0..2, n=1
                // with one of 0..1, then the loop stops; lengths 0 and 1 stay unchanged.
                while (--n > 0) {
                    int i7 = random.nextInt(n + 1);
                    JSONObject jsonObject = sortedArray[i7];
                    sortedArray[i7] = sortedArray[n];
                    sortedArray[n] = jsonObject;
                }
                break;
        }
        JSONArray result = new JSONArray();
        for (JSONObject obj : sortedArray) {
            result.put(obj);
        }
        return result;
    }

    /**
     * Reads the JSON that processPayload stored for this instance's type. The defaults apply only
     * to keys missing from that JSON; if the preference is empty, parsing throws and the
     * GlobalSettings is returned as constructed.
     */
    public GlobalSettings getGlobalSettings() {
        GlobalSettings settings = new GlobalSettings();
        try {
            String _sharedPref = type == 0 ? "screensaverGlobalSettings" : "signageGlobalSettings";
            JSONObject jsonObject = new JSONObject(PreferenceStore.create(context).getString(_sharedPref, ""));

            settings.brightness = DeviceUtil.getJsonInt(jsonObject, "brightness", -1);
            settings.scaleToFill = DeviceUtil.getJsonBoolean(jsonObject, "fitToScreen", Boolean.FALSE);
            settings.orientation = DeviceUtil.getJsonInt(jsonObject, "screenOrientation", 0);
            settings.ignorePowerSaveMode = DeviceUtil.getJsonBoolean(jsonObject, "ignoreBatterySaver", Boolean.TRUE);
            settings.muteAudio = DeviceUtil.getJsonBoolean(jsonObject, "muteVideo", Boolean.TRUE);
            settings.backgroundMusicEnabled = DeviceUtil.getJsonBoolean(jsonObject, "playBackgroundMusic", Boolean.FALSE);
            // The randomise key feeds the field named repeat.
            settings.repeat = DeviceUtil.getJsonBoolean(jsonObject, "randomise", Boolean.FALSE);
            settings.playbackMode = DeviceUtil.getJsonInt(jsonObject, "sleepMode", 0);
            settings.loopCount = DeviceUtil.getJsonInt(jsonObject, "sleepLoop", 1);
            settings.sleepDelay = DeviceUtil.getJsonInt(jsonObject, "sleepTime", 1);
            settings.idleTimeOut = DeviceUtil.getJsonInt(jsonObject, "IdleTimeOut", 10);
            settings.locked = DeviceUtil.getJsonBoolean(jsonObject, "PauseDuringPlaybacks", Boolean.FALSE);
        } catch (JSONException e) {
            Log.e("HexWallpaperManager", "getGlobalSettings: ", e);
        }
        return settings;
    }

    /**
     * Hands the next playable item to the listener, which must be a ScreenSaverActivity; the cast
     * in the first empty-list branch sits outside the try. playlist, playIndex and loopCount carry
     * the position across calls, and shuffle applies to every load.
     */
    public void showNextItem(DismissCallbackMarker listener, boolean shuffle) {
        if (playlist == null) {
            playlist = loadPlaylist();
            if (shuffle)
                Collections.shuffle(playlist);
            // An empty first load exits at once and leaves playlist as an empty list, so the next
            // call goes straight to the end-of-pass branch and reloads.
            playlistSize = playlist.size();
            if (playlistSize == 0) {
                ((ScreenSaverActivity) listener).exitScreensaver();
                return;
            }
        }
        try {
            if (playIndex >= playlistSize) {
                // loopCount rises at the end of every pass, even when maxLoops is -1 and the limit
                // is never reached.
                if (++loopCount > maxLoops && maxLoops != -1) {
                    ScreenSaverActivity activity = (ScreenSaverActivity) listener;
                    try {
                        // If entering the black screen throws, the screensaver is exited instead.
                        activity.enterBlackScreen();
                    } catch (Exception e) {
                        activity.exitScreensaver();
                    }
                    return;
                } else {
                    // A new loop starts with a freshly loaded playlist
                    playIndex = 0;
                    // Reloading picks up rows that saveItems or markFileAvailable changed since
                    // the last pass.
                    playlist = loadPlaylist();
                    playlistSize = playlist.size();
                    if (playlistSize == 0) {
                        ((ScreenSaverActivity) listener).exitScreensaver();
                        return;
                    } else {
                        if (shuffle)
                            Collections.shuffle(playlist);
                    }
                }
            } else if (!new File(playlist.get(playIndex).path).exists()) {
                // An item whose file is gone is skipped by recursing with the next index, so a run
                // of missing files recurses once per file and may end in the end-of-pass branch;
                // after a reload, index 0 is supplied without this check.
                playIndex++;
                showNextItem(listener, shuffle);
                return;
            }
            ScreensaverModel _item = playlist.get(playIndex);
            ((ScreenSaverActivity) listener).onScreensaverSupplied(_item);
            // Advanced only after the listener accepted the item; if onScreensaverSupplied throws,
            // the error is logged and the same index is tried on the next call.
            playIndex += 1;
        } catch (Exception e) {
            Log.e("HexWallpaperManager", "getNextScreensaver: ", e);
        }
    }

    /**
     * Reads the rows with existFlag 0, ordered by screensaverOrder, from this type's table. An
     * error partway stops the loop and the rows read so far are returned; errors are logged, never
     * thrown.
     */
    public List<ScreensaverModel> loadPlaylist() {
        String _Table;
        List<ScreensaverModel> itemList = new ArrayList<>();
        try {
            _Table = 0 == type ? "screensaver" : "signage";
            Cursor cursor = null;
            try {
                cursor = database.rawSelect("SELECT * FROM " + _Table + " WHERE existFlag = 0 ORDER BY screensaverOrder");
                if (cursor.moveToFirst()) {
                    do {
                        ScreensaverModel _item = new ScreensaverModel();
                        int mediaType = cursor.getInt(cursor.getColumnIndex("type"));
                        _item.mediaType = mediaType;
                        String path = cursor.getString(cursor.getColumnIndex("path"));
                        // The stored path is re-resolved by file name through FileManager, and the
                        // stored path is kept when that finds nothing.
                        File file = FileManager.Companion.getFileByName(new File(path).getName());
                        if (file != null)
                            path = file.getPath();
                        _item.path = path;
                        _item.playFullVideo = cursor.getInt(cursor.getColumnIndex("playFullVideo")) == 1;
                        _item.totalLoops = cursor.getInt(cursor.getColumnIndex("totalLoops"));
                        _item.fitToScreen = cursor.getInt(cursor.getColumnIndex("fitToScreen")) == 1;
                        _item.mute = cursor.getInt(cursor.getColumnIndex("mute")) == 1;
                        _item.trimFrom = cursor.getInt(cursor.getColumnIndex("trimFrom"));
                        _item.trimTo = cursor.getInt(cursor.getColumnIndex("trimTo"));
                        _item.playBackgroundMusic = cursor.getInt(cursor.getColumnIndex("playBgm")) == 1;
                        _item.imageDisplayTime = cursor.getInt(cursor.getColumnIndex("imageDisplayTime"));
                        _item.animationDuration = cursor.getInt(cursor.getColumnIndex("animationTime"));
                        _item.animationEffect = cursor.getInt(cursor.getColumnIndex("animationEffect"));
                        _item.backgroundColor = cursor.getString(cursor.getColumnIndex("bgColor"));
                        // Only mediaType 3 reads filesList; bad JSON there is logged and the item
                        // is still added.
                        if (mediaType == 3)
                            try {
                                _item.loadPaths(new JSONArray(cursor.getString(cursor.getColumnIndex("filesList"))));
                            } catch (JSONException e) {
                                Log.e("HexWallpaperManager", "getScreensaverList: ", e);
                            }
                        itemList.add(_item);
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            Log.e("HexWallpaperManager", "getScreensaverList: ", e);
        }
        return itemList;
    }

    /**
     * Failure callback for a music download: removes the partial file, then writes
     * bgmDownloadStatus -1 into the stored music info, which makes processPayload download again
     * on the next payload with the same music id.
     */
    public final void markBgmDownloadFailed(Context context, Downloader downloader, boolean isScreensaverType) {
        SharedPreferences protectedPreferences;
        SharedPreferences normalPreferences;
        try {
            if (DeviceUtil.hasExternalStorageAccess()) {
                downloader.getFile().delete();
            }
            String key = isScreensaverType ? "ScreensaverBgmInfo" : "SignageBgmInfo";
            Context appContext = context.getApplicationContext();
            // Device-protected storage is available from Android N on, and normal preferences are
            // read only while the user is unlocked.
            protectedPreferences = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ?
                    PreferenceManager.getDefaultSharedPreferences(appContext.createDeviceProtectedStorageContext()) : null;
            normalPreferences = !DeviceUtil.isUserLocked(appContext) ?
                    PreferenceManager.getDefaultSharedPreferences(appContext) : null;
            String bgmInfo = "";
            // Keys that PrefKeys knows are read from device-protected storage on N and later;
            // other keys, or older versions, use the normal preferences.
            if (!PrefKeys.isKnownKey(key) || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                if (normalPreferences != null) {
                    bgmInfo = normalPreferences.getString(key, "");
                }
            } else if (protectedPreferences != null) {
                bgmInfo = protectedPreferences.getString(key, "");
            }
            JSONObject json = new JSONObject(bgmInfo);
            json.put("bgmDownloadStatus", -1);
            Context that = context.getApplicationContext();
            // Written back through PreferenceStore, whichever storage the value was read from.
            new PreferenceStore(that).putString(key, json.toString());
        } catch (Exception e) {
            Log.e("HexWallpaperManager", "run: Downloader failed post execute error", e);
        }
    }

    /**
     * Success callback: sets bgmDownloadStatus 1 and the downloaded file's path, keeping the other
     * stored fields such as bgmId and bgmName.
     */
    public final void markBgmDownloadComplete(Context context, Downloader downloader, boolean isScreensaverType) {
        SharedPreferences protectedPreferences;
        SharedPreferences normalPreferences;
        try {
            String sharedPref = isScreensaverType ? "ScreensaverBgmInfo" : "SignageBgmInfo";
            Context appContext = context.getApplicationContext();
            protectedPreferences = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ?
                    PreferenceManager.getDefaultSharedPreferences(appContext.createDeviceProtectedStorageContext()) : null;
            normalPreferences = !DeviceUtil.isUserLocked(appContext) ?
                    PreferenceManager.getDefaultSharedPreferences(appContext) : null;
            // The default is an empty JSON object when no stored value is found in either storage.
            String bgmInfo = "{}";
            if (!PrefKeys.isKnownKey(sharedPref) || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                if (normalPreferences != null) {
                    bgmInfo = normalPreferences.getString(sharedPref, "{}");
                }
            } else if (protectedPreferences != null) {
                bgmInfo = protectedPreferences.getString(sharedPref, "{}");
            }
            JSONObject json = new JSONObject(bgmInfo);
            json.put("bgmDownloadStatus", 1);
            json.put("bgmPath", downloader.getFilePath());
            Context that = context.getApplicationContext();
            new PreferenceStore(that).putString(sharedPref, json.toString());
        } catch (Exception e) {
            Log.e("HexWallpaperManager", "run: Downloader postexecute error", e);
        }
        // Outside the try, so the broadcast goes out even when updating the stored info failed.
        context.sendBroadcast(new Intent("com.velvivel.BGM_DOWNLOAD_COMPLETE"));
    }

    /**
     * Returns at once when payload is null or storage is inaccessible; otherwise all the work runs
     * on a new thread, so the caller cannot tell when it finishes and two calls can overlap.
     */
    public void processPayload(JSONObject payload) {
        if (payload == null || !DeviceUtil.hasExternalStorageAccess()) {
            android.util.Log.d("HexWallpaperManager", "processScreensaverPayload: null payload");
            return;
        }
        new Thread() {
            @Override
            public void run() {
                try {
                    // true for type 0; it selects the screensaver table and keys throughout this
                    // run.
                    boolean activate = 0 == WallpaperManager2.this.type;
                    JSONArray filesNameList = DeviceUtil.getJsonArray(payload, "FilesNameList", new JSONArray());
                    List<JSONObject> listOfItemsJson = new ArrayList<>();
                    for (int i = 0; i < filesNameList.length(); i++) {
                        try {
                            // Entries in FilesNameList that are not JSON objects are skipped
                            // silently.
                            listOfItemsJson.add(filesNameList.getJSONObject(i));
                        } catch (JSONException ignore) {
                        }
                    }
                    List<ScreensaverModel> allScreensaverItems = buildItemList(WallpaperManager2.this, listOfItemsJson);
                    saveItems(WallpaperManager2.this, allScreensaverItems, activate);
                    JSONObject generateGlobalSettings = buildGlobalSettings(WallpaperManager2.this, payload);
                    String _sharedPref = activate ? "screensaverGlobalSettings" : "signageGlobalSettings";
                    PreferenceStore.create(WallpaperManager2.this.context).putString(_sharedPref, generateGlobalSettings.toString());
                    String bgmName = DeviceUtil.getJsonOptString(payload, "BackgroundMusicName", "");
                    int bgmId = DeviceUtil.getJsonInt(payload, "BackgroundMusicId", -1);
                    JSONObject newBgmInfo = new JSONObject();
                    newBgmInfo.put("bgmName", bgmName);
                    newBgmInfo.put("bgmId", bgmId);
                    newBgmInfo.put("bgmPath", DeviceUtil.getStoragePath("/Screensaver/", bgmName));
                    String _sharedPref1 = activate ? "ScreensaverBgmInfo" : "SignageBgmInfo";
                    JSONObject getBgmInfo = new JSONObject(PreferenceStore.create(WallpaperManager2.this.context).getString(_sharedPref1, "{}"));
                    int prefBgmId = DeviceUtil.getJsonInt(getBgmInfo, "bgmId", -1);
                    int prefBgmDownloadStatus = DeviceUtil.getJsonInt(getBgmInfo, "bgmDownloadStatus", -1);
                    // Download again only when the music changed or the last download failed
                    Downloader pendingDownload = null;
                    // Example: stored bgmId 5 with status 1 and a payload id of 5 skips the
                    // download; a payload id of 7, or a stored status of -1, with
                    // PlayBackgroundMusic true queues one and stores status 0. A payload id of -1
                    // means no music and stores status 1.
                    if (bgmId != -1 && (prefBgmId != bgmId || prefBgmDownloadStatus == -1)) {
                        // When the payload turns music off, status 1 is stored and nothing is
                        // downloaded, even for a new id.
                        if (payload.optBoolean("PlayBackgroundMusic")) {
                            Downloader downloader = new Downloader(11, bgmId, bgmName);
                            // The callbacks capture activate, so their results land in the same
                            // key that this run writes.
                            downloader.setCallbacks(() -> markBgmDownloadComplete(context, downloader, activate),
                                    error -> markBgmDownloadFailed(context, downloader, activate));
                            if (payload.has("checksum")) {
                                downloader.setChecksum(payload.getString("checksum"));
                            }
                            pendingDownload = downloader;
                            newBgmInfo.put("bgmDownloadStatus", 0);
                        } else {
                            newBgmInfo.put("bgmDownloadStatus", 1);
                        }
                    } else {
                        newBgmInfo.put("bgmDownloadStatus", 1);
                    }
                    // The new info is saved before the download is queued, so the completion or
                    // failure callback merges its status into this record instead of being
                    // overwritten by it.
                    PreferenceStore.create(WallpaperManager2.this.context).putString(_sharedPref1, newBgmInfo.toString());
                    if (pendingDownload != null) {
                        try {
                            Log.d("HexWallpaperManager", "processPayload: STARTING BGM DOWNLOAD - 1");
                            DownloadService.getInstance().enqueue(pendingDownload);
                        } catch (Exception e) {
                            Log.e("HexWallpaperManager", "run: ", e);
                        }
                    }
                    // Called last, after the rows and preferences are written, with true for the
                    // screensaver type.
                    DeviceUtil.scheduleSignageRefresh(activate);
                } catch (Exception e2) {
                    Log.e("HexWallpaperManager", "processPayload -> run: ", e2);
                }
            }
        }.start();
    }

    /**
     * Re-runs processPayload with the payload captured at construction; processPayload ignores a
     * null payload.
     */
    public void reapplyPayload() {
        JSONObject payload = null;
        if (0 == type)
            payload = screensaverSettings;
        else
            payload = signageSettings;
        processPayload(payload);
    }

    /**
     * Queues the music named in the stored info without comparing ids or checking status; true
     * selects the screensaver key.
     */
    public void startBgmDownload(boolean activate) {
        try {
            JSONObject getBgmInfo = new JSONObject(PreferenceStore.create(context).getString(activate ? "ScreensaverBgmInfo" : "SignageBgmInfo", "{}"));
            String bgmName = DeviceUtil.getJsonOptString(getBgmInfo, "bgmName", "");
            int bgmId = DeviceUtil.getJsonInt(getBgmInfo, "bgmId", -1);
            // Either a non-empty name or an id other than -1 is enough, and an id of -1 is still
            // passed to the Downloader.
            if (!bgmName.equals("") || bgmId != -1) {
                Downloader downloader = new Downloader(11, bgmId, bgmName);
                downloader.setCallbacks(() -> markBgmDownloadComplete(context, downloader, activate),
                        error -> markBgmDownloadFailed(context, downloader, activate));
                try {
                    Log.d("HexWallpaperManager", "startBgmDownload: STARTING BGM DOWNLOAD - 2");
                    DownloadService.getInstance().enqueue(downloader);
                } catch (Exception e) {
                    Log.e("HexWallpaperManager", "startBgmDownload: ", e);
                }
            }
        } catch (Exception e2) {
            Log.e("HexWallpaperManager", "startBgmDownload: ", e2);
        }
    }
}
