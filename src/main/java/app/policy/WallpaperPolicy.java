/*
 * Sets the home and lock screen wallpapers described by a payload, picking phone or tablet images
 * from the device's screen-size class. When all four image ids are empty, it runs an older mode
 * that decodes inline base64 images into a fixed PNG file and sets only the home screen. Otherwise
 * it reuses or downloads images by URL or id and applies downloads in a callback. The preferences
 * "WallpaperID" and "LockScreenWallpaperID" record the ids last applied, letting getImageFromUrl
 * reuse a stored file instead of downloading again.
 */
package app.policy;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import app.action.DeviceCommand;
import app.action.PolicyDataManager.KeyValue;
import app.download.Downloader;
import app.log.AppLogger;
import app.util.DeviceUtil;
import app.util.PreferenceStore;
import app.util.ServerUrls;

import com.velvivel.mdm.VelvivelApplication;
import com.velvivel.mdm.download_manager.DownloadService;
import com.velvivel.mdm.download_manager.helpers.DownloadException;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WallpaperPolicy extends BasePayload {
    private static final String TAG = "WallpaperPolicy";

    /**
     * Each stays null unless the payload carries the matching checksum key; a non-null value is
     * handed to the downloader.
     */
    public String phoneChecksum = null, phoneLockScreenChecksum = null;
    public String tabChecksum = null, tabLockScreenChecksum = null;

    /**
     * All default to "" when absent; in the older mode mobileImgUrl and tabImgUrl hold base64
     * image data instead of URLs.
     */
    public String mobileImgUrl, tabImgUrl, mobileImgId, tabImgId, lockScreenMobileImgUrl, lockScreenTabImgUrl, lockScreenMobileImgId, lockScreenTabImgId;
    /**
     * Both stay null when storage access is missing at construction; lockScreenWallpaperFile also
     * stays null in the older mode, whose paths never read it.
     */
    public File phoneWallpaperFile, lockScreenWallpaperFile;
    /**
     * Decided once in the constructor; it also makes setWallpaper use the single-argument
     * setBitmap.
     */
    public boolean useOldMethod = false;

    public Context context;

    public WallpaperPolicy(JSONObject payload) {
        super(payload);
        Log.d(TAG, "WallpaperPolicy: " + payload);
        context = VelvivelApplication.context;

        mobileImgUrl = optString(payload, "MobileImgUrl", "");
        tabImgUrl = optString(payload, "TabImgUrl", "");
        mobileImgId = optString(payload, "MobileImgId", "");
        tabImgId = optString(payload, "TabImgId", "");

        lockScreenMobileImgUrl = optString(payload, "LockScreenMobileImgUrl", "");
        lockScreenTabImgUrl = optString(payload, "LockScreenTabImgUrl", "");
        lockScreenMobileImgId = optString(payload, "LockScreenMobileImgId", "");
        lockScreenTabImgId = optString(payload, "LockScreenTabImgId", "");

        // Obtain checksum value, only for new method.
        try {
            // A JSONException here stops reading the remaining checksums, but construction
            // continues.
            if (payload.has("phoneWallpaperChecksum")) {
                phoneChecksum = payload.getString("phoneWallpaperChecksum");
            }
            if (payload.has("phoneLockScreenWallpaperChecksum")) {
                phoneLockScreenChecksum = payload.getString("phoneLockScreenWallpaperChecksum");
            }
            if (payload.has("tabWallpaperChecksum")) {
                tabChecksum = payload.getString("tabWallpaperChecksum");
            }
            if (payload.has("tabLockScreenWallpaperChecksum")) {
                tabLockScreenChecksum = payload.getString("tabLockScreenWallpaperChecksum");
            }
        } catch (JSONException e) {
            Log.e(TAG, "WallpaperPolicy: ", e);
        }


        // If all the image ids are empty, use the old method with base64 images.
        if (mobileImgId.equals("") && tabImgId.equals("") && lockScreenMobileImgId.equals("") && lockScreenTabImgId.equals("")) {
            Log.d(TAG, "WallpaperPolicy:  use old method set as true");
            // Example: a payload with only "MobileImg" and "TabImg" leaves all ids "", so the URL
            // fields are replaced by those inline image strings.
            mobileImgUrl = optString(payload, "MobileImg", "");
            tabImgUrl = optString(payload, "TabImg", "");
            useOldMethod = true;
        }

        if (app.util.DeviceUtil.hasExternalStorageAccess()) {
            // These names match the files saveBase64Wallpaper and getImageFromUrl write under
            // "/Wallpaper/", so the fields point at previously stored images.
            phoneWallpaperFile = new File(app.util.DeviceUtil.getStoragePath("/Wallpaper/", "wallpaper_image.png"));
            if (!useOldMethod) {
                lockScreenWallpaperFile = new File(DeviceUtil.getStoragePath("/Wallpaper/", "lock_screen_wallpaper_image.png"));
            }
        }
    }

    @Override
    public List<KeyValue> getSummary() {
        List<KeyValue> list = new ArrayList<>();
        list.add(new KeyValue("Wallpaper configured", ""));
        return list;
    }

    @Override
    public void install(DeviceCommand command) {
        AppLogger.debug(TAG, "install: ");
        // Masking screenLayout leaves only the size class. Small and normal take the phone path;
        // large and anything else, including xlarge and undefined, take the tablet path.
        switch (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                setPhoneWallpaper();
                AppLogger.debug(TAG, "Small screen");
                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                setPhoneWallpaper();
                AppLogger.debug(TAG, "Normal screen");
                break;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                setTabletWallpaper();
                AppLogger.debug(TAG, "Large screen");
                break;
            default:
                setTabletWallpaper();
                AppLogger.debug(TAG, "Screen size is neither large, normal or small");
        }
    }

    @Override
    public void removePayload() {
        removePayloadData("com.velvivel.android.wallpaper", payloadIdentifier);
    }

    @Override
    public void uninstall() {
        AppLogger.debug(TAG, "removePolicy: ");
        // Only the stored payload is dropped; wallpapers already set stay on the device.
        removePayload();
    }

    @Override
    public void savePayload() {
        savePayloadData(payload, payloadType, payloadIdentifier);
    }

    /**
     * The result arrives only through the success callback, onDownloadComplete. Nothing happens
     * without storage access or a network connection, and every exception is logged and dropped.
     */
    public final void downloadWallpaper(String url, String imgId, String name, boolean isLockScreen, String checksum) {
        try {
            if (!app.util.DeviceUtil.hasExternalStorageAccess()) {
                Log.e(TAG, "downloadAndSetWallpaper: Storage permission not given", new Exception("Storage permission is not granted"));
                return;
            }
            if (url == null || url.isEmpty()) {
                // An empty URL falls back to the server wallpaper URL built from imgId.
                url = ServerUrls.getWallpaperUrl(imgId);
            }

            if (app.util.DeviceUtil.isNetworkConnected(VelvivelApplication.context)) {
                String destinationPath = DeviceUtil.getStoragePath("/Wallpaper/", "");
                // Saves into the Wallpaper directory under the given name, which is the file
                // getImageFromUrl checks on later runs.
                Downloader downloader = new Downloader(8, url, destinationPath, name);
                DownloadService dm = DownloadService.getInstance();

                // Registered before startDownload so a completed download reaches
                // onDownloadComplete with the lock-screen flag and image id.
                downloader.setSuccessCallback(() -> onDownloadComplete(downloader, isLockScreen, imgId));


                if (checksum != null) {
                    downloader.setChecksum(checksum);
                }

                try {
                    Log.d(TAG, "downloadAndSetWallpaper: download " + (isLockScreen ? "lockscreen" : "phone") + " wallpaper");
                    dm.startDownload(downloader);
                } catch (DownloadException ex) {
                    // Retry once with the server's wallpaper url
                    if (ex.errorCode == 4358) {
                        // Any other error code ends here with nothing downloaded.
                        String incompatibleWallpaperUrl = ServerUrls.getWallpaperUrl(imgId);
                        downloader.setUrl(incompatibleWallpaperUrl);
                        dm.startDownload(downloader);
                    }
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "DownloadWallpaper:  " + e.toString());
        }
    }

    /**
     * Decodes an inline base64 PNG into wallpaper_image.png, downsampled for the display size, and
     * returns its absolute path. It returns "" without storage access, or when decoding or writing
     * throws any Exception or Error.
     */
    public final String saveBase64Wallpaper(String mobileImgUrl) {
        String file_name = "";
        try {
            if (!app.util.DeviceUtil.hasExternalStorageAccess()) {
                return file_name;
            }
            Display display = ((WindowManager) VelvivelApplication.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

            int height = display.getHeight();
            int width = display.getWidth();
            // Strips the data-URL prefix; a string without that prefix is decoded as it is.
            String base64 = mobileImgUrl.replace("data:image/png;base64,", "");
            byte[] decodedString = Base64.decode(base64.getBytes(), Base64.DEFAULT);
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the image bounds, so the sample size is known before the
            // full bitmap is allocated.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length, options);
            // The display's width and height are the targets the sample size is computed against.
            options.inSampleSize = DeviceUtil.calculateInSampleSize(options, width, height);
            options.inJustDecodeBounds = false;
            Bitmap image = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length, options);
            Bitmap scaledImage = Bitmap.createScaledBitmap(image, image.getWidth(), image.getHeight(), true);

            File wallpaperDirectory = new File(DeviceUtil.getStoragePath("/Wallpaper/", ""));
            // Creates the directory on first use; if that fails, the FileOutputStream below throws
            // and the method returns "".
            if (!wallpaperDirectory.exists()) {
                wallpaperDirectory.mkdir();
            }
            File file = new File(wallpaperDirectory + File.separator + "wallpaper_image.png");
            FileOutputStream fos = new FileOutputStream(file);
            scaledImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
            file_name = file.getAbsolutePath();
        } catch (Exception e) {
            Log.d(TAG, "walpaper exception");
        } catch (Error error) {
            Log.d(TAG, "error");
        }
        return file_name;
    }

    /**
     * Returns the stored file's path when imageId equals the saved id and the file exists.
     * Otherwise it starts a download and returns null, or returns "" on an exception; callers
     * treat null and "" alike as nothing to apply now. Example: saved id "7" with imageId "7" and
     * the file present gives its path; imageId "8" downloads and returns null.
     */
    public final String getImageFromUrl(String imageUrl, String imageId, Boolean isLockScreen, String currentChecksum) {
        Log.d(TAG, "getImageFromDownloadableUrl: download "
                + (isLockScreen ? "lockscreen" : "phone") + " wallpaper");
        String wallaperImageName;
        String oldWallpaperId;
        try {
            if (isLockScreen) {
                wallaperImageName = "lock_screen_wallpaper_image.png";
                // Lock and home images keep separate ids and files, so one can be reused while the
                // other downloads.
                oldWallpaperId = PreferenceStore.create(VelvivelApplication.context).getString("LockScreenWallpaperID", null);
            } else {
                wallaperImageName = "wallpaper_image.png";
                oldWallpaperId = PreferenceStore.create(VelvivelApplication.context).getString("WallpaperID", null);
            }

            File wallpaperDirectory = new File(app.util.DeviceUtil.getStoragePath("/Wallpaper/", ""));
            File file = new File(wallpaperDirectory + File.separator + wallaperImageName);

            // Reuse the stored wallpaper when the id is unchanged; otherwise download it (applied asynchronously).
            if (imageId.equals(oldWallpaperId) && file.exists()) {
                Log.d(TAG, "getWallpaperPath: using old wallpaper");
                return file.getAbsolutePath();
            } else {
                downloadWallpaper(imageUrl, imageId, wallaperImageName, isLockScreen, currentChecksum);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        return null;
    }

    /**
     * Runs after a successful download and re-encodes the file over itself as a downsampled PNG.
     * It then records imgId under the matching preference and applies the image. A Throwable while
     * re-encoding is only logged, and the id is still stored and the file still applied.
     */
    public void onDownloadComplete(Downloader downloader, boolean isLockScreen, String imgId) {
        File file = downloader.getFile();
        try {
            Display display = ((WindowManager) VelvivelApplication.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            int height = display.getHeight();
            int width = display.getWidth();

            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getPath(), options);
            options.inSampleSize = DeviceUtil.calculateInSampleSize(options, width, height);
            options.inJustDecodeBounds = false;
            Bitmap image = BitmapFactory.decodeFile(file.getPath(), options);

            // decodeFile returns null for data it cannot decode, in which case the file is left
            // exactly as downloaded.
            if (image != null) {
                FileOutputStream fos = new FileOutputStream(file);
                image.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.close();
            }
        } catch (Throwable th) {
            AppLogger.error(TAG, "downloadAndSetWallpaper: postDownloadSuccess", th);
        }
        if (isLockScreen) {
            PreferenceStore.create(context).putString("LockScreenWallpaperID", imgId);
            setLockScreenWallpaper(downloader.getFilePath());
        } else {
            PreferenceStore.create(context).putString("WallpaperID", imgId);
            setWallpaper(downloader.getFilePath());
        }
        Log.d(TAG, "onPostDownloadSuccess: POST DOWNLOAD EXECUTED");
    }

    /**
     * Sets only the lock screen through FLAG_LOCK, which exists from Android N; older releases
     * only log. Exceptions and Errors are logged and not rethrown.
     */
    public final void setLockScreenWallpaper(String imgUri) {
        WallpaperManager wm = WallpaperManager.getInstance(context);
        try {
            if (DeviceUtil.isApiAtLeastNougat()) {
                Bitmap bitmap = BitmapFactory.decodeFile(imgUri);
                wm.setBitmap(bitmap, null, false, WallpaperManager.FLAG_LOCK);
                DeviceUtil.setWallpaperDimensions(context);
            } else {
                AppLogger.debug(TAG, "setLockScreenWallpaper:  belowN - can't set lockscreeen wallpaper");
            }
        } catch (Exception e) {
            AppLogger.error(TAG, "setLockScreenWallpaper: ", e);
        } catch (Error er) {
            AppLogger.debug(TAG, "setLockScreenWallpaper:" + er.getMessage());
        }
    }

    public final void setPhoneWallpaper() {
        AppLogger.debug(TAG, "setPhoneWallpaper oldmethod: ", useOldMethod);
        // The work runs on a new thread, so install returns before the wallpaper is set, and the
        // field rewrites below happen on that thread.
        new Thread(() -> {
            try {
                if (!app.util.DeviceUtil.hasExternalStorageAccess()) {
                    return;
                }
                String wallpaperPath;
                // An empty or literal "null" phone URL borrows the tablet URL and id, and the
                // rewrite stays in the fields for later calls.
                if (mobileImgUrl.equals("") || mobileImgUrl.equals("null")) {
                    mobileImgUrl = tabImgUrl;
                    mobileImgId = tabImgId;
                }
                if (useOldMethod) {
                    // With no image data, an existing wallpaper_image.png is applied again
                    // instead.
                    if (mobileImgUrl.equals("") && phoneWallpaperFile.exists()) {
                        wallpaperPath = phoneWallpaperFile.getAbsolutePath();
                    } else {
                        wallpaperPath = saveBase64Wallpaper(mobileImgUrl);
                    }
                } else {
                    if (mobileImgUrl.equals("") && phoneWallpaperFile.exists()) {
                        wallpaperPath = phoneWallpaperFile.getAbsolutePath();
                    } else {
                        wallpaperPath = getImageFromUrl(mobileImgUrl, mobileImgId, false, phoneChecksum);
                    }
                }

                // Applies only a non-empty path with at least one id present, or any result in the
                // older mode. Example: in the new mode a started download returns null, so nothing
                // is applied here and onDownloadComplete applies it later.
                if ((wallpaperPath != null && !wallpaperPath.equals("") && (!mobileImgId.equals("") || !tabImgId.equals(""))) || useOldMethod) {
                    PreferenceStore.create(context).putString("WallpaperID", mobileImgId);
                    Log.d(TAG, "setPhoneWallpaper: ");
                    setWallpaper(wallpaperPath);
                }

                if (!useOldMethod) {
                    String lockScreenWallpaperPath;
                    if (lockScreenMobileImgUrl.equals("") || lockScreenMobileImgUrl.equals("null")) {
                        lockScreenMobileImgUrl = lockScreenTabImgUrl;
                        lockScreenMobileImgId = lockScreenTabImgId;
                    }

                    // There are three cases: reuse the stored lock image when there is no URL,
                    // skip when there is neither URL nor id, otherwise reuse or download by id.
                    if (lockScreenMobileImgUrl.equals("") && lockScreenWallpaperFile.exists()) {
                        lockScreenWallpaperPath = lockScreenWallpaperFile.getAbsolutePath();
                    } else if (lockScreenMobileImgUrl.equals("") && lockScreenMobileImgId.equals("")) {
                        lockScreenWallpaperPath = null;
                    } else {
                        // An empty URL with a non-empty id also lands here, and downloadWallpaper
                        // then builds the URL from the id.
                        lockScreenWallpaperPath = getImageFromUrl(lockScreenMobileImgUrl, lockScreenMobileImgId, true, phoneLockScreenChecksum);
                    }

                    if (lockScreenWallpaperPath != null && !lockScreenWallpaperPath.equals("")
                            && (!lockScreenMobileImgId.equals("") || !lockScreenTabImgId.equals(""))) {
                        PreferenceStore.create(context).putString("LockScreenWallpaperID", lockScreenMobileImgId);
                        setLockScreenWallpaper(lockScreenWallpaperPath);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "setPhoneWallpaper: ", e);
            }
        }).start();
    }

    /**
     * Mirrors setPhoneWallpaper for large screens, but runs on the calling thread and applies a
     * home path without requiring a non-empty id.
     */
    public final void setTabletWallpaper() {
        String wallpaperPath;
        if (!app.util.DeviceUtil.hasExternalStorageAccess()) {
            return;
        }
        // An empty or literal "null" tablet URL borrows the phone URL and id, rewriting the
        // fields.
        if (tabImgUrl.equals("") || tabImgUrl.equals("null")) {
            tabImgUrl = mobileImgUrl;
            tabImgId = mobileImgId;
        }

        if (useOldMethod) {
            if (tabImgUrl.equals("") && phoneWallpaperFile.exists()) {
                wallpaperPath = phoneWallpaperFile.getAbsolutePath();
            } else {
                wallpaperPath = saveBase64Wallpaper(tabImgUrl);
            }
        } else {
            // Tablet and phone home images share wallpaper_image.png, so phoneWallpaperFile is the
            // file to reuse here too.
            if (tabImgUrl.equals("") && phoneWallpaperFile.exists()) {
                wallpaperPath = phoneWallpaperFile.getAbsolutePath();
            } else {
                wallpaperPath = getImageFromUrl(tabImgUrl, tabImgId, false, tabChecksum);
            }
        }

        if (wallpaperPath != null && !wallpaperPath.equals("")) {
            PreferenceStore.create(context).putString("WallpaperID", tabImgId);
            setWallpaper(wallpaperPath);
        }

        if (!useOldMethod) {
            String lockScreenWallpaperPath;
            if (lockScreenTabImgUrl.equals("") || lockScreenTabImgUrl.equals("null")) {
                lockScreenTabImgUrl = lockScreenMobileImgUrl;
                lockScreenTabImgId = lockScreenMobileImgId;
            }

            if (lockScreenTabImgUrl.equals("") && lockScreenWallpaperFile.exists()) {
                lockScreenWallpaperPath = lockScreenWallpaperFile.getAbsolutePath();
            } else if (lockScreenTabImgUrl.equals("") && lockScreenTabImgId.equals("")) {
                lockScreenWallpaperPath = null;
            } else {
                // The tablet lock checksum is used here, while setPhoneWallpaper passes the phone
                // lock checksum.
                lockScreenWallpaperPath = getImageFromUrl(lockScreenTabImgUrl, lockScreenTabImgId, true, tabLockScreenChecksum);
            }

            if (lockScreenWallpaperPath != null && !lockScreenWallpaperPath.equals("")) {
                PreferenceStore.create(context).putString("LockScreenWallpaperID", lockScreenTabImgId);
                setLockScreenWallpaper(lockScreenWallpaperPath);
            }
        }
    }

    /**
     * In the new mode on Android N and later, only the home screen is set through FLAG_SYSTEM,
     * leaving the lock screen to setLockScreenWallpaper. Otherwise the single-argument setBitmap
     * is used and "MobileImg" and "TabImg" are blanked in the payload object, dropping the base64
     * data held there.
     */
    public final void setWallpaper(String imgUri) {
        WallpaperManager wm = WallpaperManager.getInstance(context);
        try {
            if (DeviceUtil.isApiAtLeastNougat() && !useOldMethod) {

                Bitmap bitmap = BitmapFactory.decodeFile(imgUri);
                wm.setBitmap(bitmap, null, false, WallpaperManager.FLAG_SYSTEM);
                DeviceUtil.setWallpaperDimensions(context);
            } else {
                wm.setBitmap(BitmapFactory.decodeFile(imgUri));
                DeviceUtil.setWallpaperDimensions(context);
                payload.put("MobileImg", "");
                payload.put("TabImg", "");
            }
        } catch (Exception e) {
            AppLogger.error(TAG, "setWallpaper: ", e);
        } catch (Error er) {
            AppLogger.debug(TAG, "setWallpaper:", er.getMessage());
        }
        // Sent even when setting the bitmap failed, since the exceptions above are caught.
        Intent wallpaperBroadCastIntent = new Intent("com.velvivel.WALLPAPER_APPLIED");
        context.sendBroadcast(wallpaperBroadCastIntent);
    }
}
