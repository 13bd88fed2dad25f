package com.velvivel.mdm.host;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.Rect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The device's wallpaper service: keeps the image set for the home screen (FLAG_SYSTEM) and the lock screen
 * (FLAG_LOCK). Robolectric 4.18's own WallpaperManager shadow names an SDK 36 class and can't load on SDK 35.
 */
@Implements(WallpaperManager.class)
public class DeviceWallpaper {
    public static final Map<Integer, Bitmap> wallpapers = new ConcurrentHashMap<>();

    @Implementation(minSdk = 24)
    protected int setBitmap(Bitmap bitmap, Rect visibleCropHint, boolean allowBackup, int which) {
        for (int flag : new int[]{WallpaperManager.FLAG_SYSTEM, WallpaperManager.FLAG_LOCK}) {
            if ((which & flag) != 0) wallpapers.put(flag, bitmap);
        }
        return wallpapers.size();
    }

    @Implementation
    protected void suggestDesiredDimensions(int width, int height) {
    }

    @Resetter
    public static void reset() {
        wallpapers.clear();
    }
}
