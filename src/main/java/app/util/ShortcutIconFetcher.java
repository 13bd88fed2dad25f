/*
 * Downloads one shortcut icon from the MDM server and saves it as a PNG thumbnail. run builds an
 * authenticated URL with headers and starts a Glide bitmap load into a ThumbnailTarget. Glide
 * needs that call on the main thread, which is why IconCacheTask posts this runnable to the main
 * looper. When the bitmap arrives it is written under the name from KioskHelper.thumbnailFileName,
 * the app's icon status is set to 2, and a refresh-icons broadcast is sent. A failed load or a
 * failed write sets the status to 3 instead.
 */
package app.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Environment;

import com.velvivel.mdm.VelvivelApplication;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.transition.Transition;

import app.action.ThumbnailTarget;
import app.kiosk.util.KioskHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class ShortcutIconFetcher implements Runnable {

    public final String iconId;
    public final Context context;
    public final String appPackage;
    /**
     * Part of the file name together with iconId, so it must match the type the cache task looks
     * for, or the saved file is treated as junk.
     */
    public final int iconType;

    public ShortcutIconFetcher(String iconId, Context context, String appPackage, int iconType) {
        this.iconId = iconId;
        this.context = context;
        this.appPackage = appPackage;
        this.iconType = iconType;
    }

    @Override
    public void run() {
        String iconId = this.iconId;
        String iconUrl = new StringBuilder("https://")
                .append(DeviceUtil.getMdmServerUrl().toLowerCase())
                .append("/shortcut_icon/")
                .append("?iconId=")
                .append(iconId)
                .toString();
        
        // The bearer key, device UDID and agent info go with the request as headers, because a
        // GlideUrl carries them for Glide's network fetch.
        LazyHeaders.Builder builder = new LazyHeaders.Builder();
        builder.addHeader("Authorization", new StringBuilder("Bearer ")
                .append(DeviceUtil.getApiKey(VelvivelApplication.context))
                .toString());
        builder.addHeader("udid", DeviceUtil.getUdid(VelvivelApplication.context));
        builder.addHeader("agent-info", ServerUrls.getAppInfo());

        LazyHeaders headers = builder.build();
        GlideUrl glideUrl = new GlideUrl(iconUrl, headers);
        
        RequestManager requestManager = Glide.with(context);
        RequestBuilder<Bitmap> requestBuilder = requestManager.asBitmap()
                .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).skipMemoryCache(true));
        requestBuilder = requestBuilder.load(glideUrl);

        requestBuilder.into(new ThumbnailTarget() {
            @Override
            public void onResourceReady(Object resource, Transition transition) {
                Bitmap iconBitmap = (Bitmap) resource;

                ShortcutIconFetcher fetcher = ShortcutIconFetcher.this;
                // Uses the same naming call as IconCacheTask, so its cleanup pass recognises this
                // file and keeps it.
                String imageName = KioskHelper.thumbnailFileName(fetcher.iconId, fetcher.iconType);
                try {
                    // Without storage access nothing is written, and control still reaches status
                    // 2 and the broadcast below.
                    if (DeviceUtil.hasExternalStorageAccess()) {
                        StringBuilder sb = new StringBuilder();
                        File externalStorageDirectory = Environment.getExternalStorageDirectory();
                        sb.append(externalStorageDirectory.getAbsolutePath());
                        sb.append("/Velvivel/.Thumbnails/");
                        String thumbnailPath = sb.toString();
                        // The directory is not created here. If it is missing, the write throws
                        // and the icon status goes to 3, as when the load fails.
                        File dir = new File(thumbnailPath);
                        File file = new File(dir, imageName);
                        OutputStream os = new FileOutputStream(file);
                        // PNG is lossless, so the quality argument of 80 has no effect on the
                        // output.
                        iconBitmap.compress(Bitmap.CompressFormat.PNG, 80, os);
                        os.close();
                    }
                } catch (Exception e) {
                    // Returning here skips status 2 and the refresh broadcast, so listeners are
                    // told only about successful writes.
                    KioskHelper.updateIconStatus(ShortcutIconFetcher.this.appPackage, 3);
                    return;
                }

                KioskHelper.updateIconStatus(ShortcutIconFetcher.this.appPackage, 2);
                // Sent after status 2 is recorded, so a receiver that reloads icons already sees
                // the new status.
                Intent intent = new Intent("com.velvivel.launcher.refresh.icons");
                ShortcutIconFetcher.this.context.sendBroadcast(intent);
            }

            @Override
            public void onLoadFailed(Drawable errorDrawable) {
                // A failed download leaves no file, so a later IconCacheTask run will try this
                // icon again.
                KioskHelper.updateIconStatus(ShortcutIconFetcher.this.appPackage, 3);
            }
        });
    }
}
