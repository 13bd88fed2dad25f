package app.action;

import android.content.Context;
import android.net.Uri;

import i.e.a.d.l0.u;
import i.e.a.d.l0.x;
import i.e.a.d.p0.m_2;
import i.e.a.d.p0.p_2;
import i.e.a.d.q0.e;

import java.io.File;

public class MediaSourceFactory {

    public Context context;

    public MediaSourceFactory(Context context) {
        this.context = context;
    }

    /**
     * Each call creates new factory objects, so nothing is shared between the sources it returns.
     */
    public x createMediaSource(File videoFile, String videoName) {

        m_2 dataSourceFactory = new m_2(context,"velvivel-agent");
        i.e.a.d.i0.e extractorsFactory = new i.e.a.d.i0.e();
        p_2 loadErrorHandlingPolicy = new p_2();
        e.e(true);
        // 1024 * 1024 = 1,048,576 bytes.
        int continueLoadingCheckIntervalBytes = 1024 * 1024;
        u mediaSource = new u(Uri
                .fromFile(videoFile), dataSourceFactory, extractorsFactory, loadErrorHandlingPolicy, null,  continueLoadingCheckIntervalBytes, videoName , null);

       return mediaSource;

    }
}
