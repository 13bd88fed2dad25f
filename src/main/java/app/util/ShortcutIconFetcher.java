package app.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Environment;

import com.velvivel.mdm.VelvivelApplication;

import app.action.ImageRequestBuilder;
import app.action.ImageRequestManager;
import app.action.ThumbnailTarget;
import app.kiosk.util.KioskHelper;

import i.b.a.c;
import i.b.a.h_2;
import i.b.a.n.t.k_2;
import i.b.a.n.u.g_2;
import i.b.a.n.u.i_2;
import i.b.a.n.u.j_2;
import i.b.a.r.e;
import i.b.a.r.i.b;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

/**
 * IconCacheTask posts this to the main Looper, only for icon types 1 and 2. Icon status goes to 1
 * before posting, to 2 after c runs, and to 3 after d runs.
 */
public class ShortcutIconFetcher implements Runnable {

    public final String iconId;
    public final Context context;
    public final String appPackage;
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
        // Only the server host text is lowercased; iconId is appended as given. For example,
        // iconId "7" gives the path "/shortcut_icon/?iconId=7".
        String iconUrl = new StringBuilder("https://")
                .append(DeviceUtil.getMdmServerUrl().toLowerCase())
                .append("/shortcut_icon/")
                .append("?iconId=")
                .append(iconId)
                .toString();
        
        j_2.a_2 builder = new j_2.a_2();
        builder.a("Authorization", new StringBuilder("Bearer ")
                .append(DeviceUtil.getApiKey(VelvivelApplication.context))
                .toString());
        builder.a("udid", DeviceUtil.getUdid(VelvivelApplication.context));
        builder.a("agent-info", ServerUrls.getAppInfo());
        builder.a = true;
        
        Map<String, List<i_2>> stringListMap = builder.b;
        j_2 headers = new j_2(stringListMap);
        g_2 glideUrl = new g_2(iconUrl, headers);
        
        i.b.a.i_2 requestManager = (ImageRequestManager) c.d(context);
        h_2 requestBuilder = ((ImageRequestBuilder) requestManager.l(Bitmap.class).x_3(i.b.a.i_2.v))
                .E(((e) new e().e(k_2.a)).s(true));
        requestBuilder.P = glideUrl;
        requestBuilder.S = true;

        requestBuilder.A(new ThumbnailTarget() {
            @Override
            public void c(Object resource, b transition) {
                Bitmap iconBitmap = (Bitmap) resource;

                ShortcutIconFetcher fetcher = ShortcutIconFetcher.this;
                // This must match the name IconCacheTask computes from the same id and type, or
                // that task's cleanup deletes the file.
                String imageName = KioskHelper.thumbnailFileName(fetcher.iconId, fetcher.iconType);
                try {
                    if (DeviceUtil.hasExternalStorageAccess()) {
                        StringBuilder sb = new StringBuilder();
                        File externalStorageDirectory = Environment.getExternalStorageDirectory();
                        sb.append(externalStorageDirectory.getAbsolutePath());
                        sb.append("/Velvivel/.Thumbnails/");
                        String thumbnailPath = sb.toString();
                        // The directory is not created here. If it is missing, the write throws,
                        // the exception is dropped, and status 2 and the refresh broadcast still
                        // follow.
                        File dir = new File(thumbnailPath);
                        File file = new File(dir, imageName);
                        OutputStream os = new FileOutputStream(file);
                        // PNG is lossless, so the quality value 80 has no effect.
                        iconBitmap.compress(Bitmap.CompressFormat.PNG, 80, os);
                        os.close();
                    }
                } catch (Exception e) {

                }

                KioskHelper.updateIconStatus(ShortcutIconFetcher.this.appPackage, 2);
                Intent intent = new Intent("com.velvivel.launcher.refresh.icons");
                ShortcutIconFetcher.this.context.sendBroadcast(intent);
            }

            @Override
            public void d(Drawable errorDrawable) {
                KioskHelper.updateIconStatus(ShortcutIconFetcher.this.appPackage, 3);
            }
        }, null, requestBuilder, i.b.a.t.e.a);
    }
}
