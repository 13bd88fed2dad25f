package app.ui.handlers;

import android.os.Handler;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.velvivel.mdm.ui.ScreenSaverActivity;

import app.ScreensaverManager;

import i.e.a.d.d0;
import i.e.a.d.l0.g0;
import i.e.a.d.l0.q;
import i.e.a.d.n0.g_2;
import i.e.a.d.q0.b0;
import i.e.a.d.q0.e;
import i.e.a.d.t;
import i.e.a.d.v;
import i.e.a.d.w;

import java.io.File;

import org.json.JSONObject;

/**
 * Player event listener that advances the screensaver playlist
 */

public class ScreenSaverPlayerListener implements w.a_2 {

    public final ScreenSaverActivity activity;

    public ScreenSaverPlayerListener(ScreenSaverActivity screenSaverActivity) {
        this.activity = screenSaverActivity;
    }

    @Override
    public void e(boolean playWhenReady, int playbackState) {
        // On state 4, G() is called and player and mediaSource are cleared before
        // playNextScreensaver, the same path as a playback error.
        if (playbackState == 4) {

            ScreenSaverActivity activity = (ScreenSaverActivity) this.activity;
            if (activity.player != null) {
                activity.player.G();
                activity.player = null;
                activity.mediaSource = null;
            }

            activity.playNextScreensaver();
        }
    }

    @Override
    public void A(g0 trackGroups, g_2 trackSelections) {
        // The remaining callbacks only delegate to v with the same arguments.
        v.i(this, trackGroups, trackSelections);
    }

    @Override
    public void c() {
        v.f(this);
    }

    @Override
    public void m(d0 timeline, Object manifest, int reason) {
        v.h(this, timeline, manifest, reason);
    }

    @Override
    public void D(boolean isLoading) {
        v.g(this, isLoading);
    }

    @Override
    public void n(int repeatMode) {
        v.e(this, repeatMode);
    }

    @Override
    public void f(boolean shuffleModeEnabled) {
        v.a(this, shuffleModeEnabled);
    }

    @Override
    public void F(t parameters) {
        v.b(this, parameters);
    }

    @Override
    public void g(int reason) {

        // When the window index is past the timeline, metadata stays null and the JSONObject
        // constructor throws; any failure here is ignored.
        try {
            ScreenSaverActivity activity = (ScreenSaverActivity) this.activity;
            int windowIndex = activity.player.y();
            d0 timeline = activity.player.t();
            String metadata = null;

            if (windowIndex >= timeline.p()) {
                metadata = null;
            } else {
                metadata = timeline.o(windowIndex, activity.player.a, true, 0L).a.toString();
            }

            activity.applyPlayerSettings(new JSONObject(metadata));

        } catch (Exception e) {
        }

        // drop the first entry of the media source once playback has moved past it
        if (activity.player.y() != 0) {
            q mediaSource = activity.mediaSource;
            // Locked on the media source while its first entry is removed and the removal message
            // is posted.
            synchronized (mediaSource) {
                e.a(true);
                Handler eventHandler = mediaSource.k;
                b0.P(mediaSource.i_3, 0, 1);
                // The message is posted only when the source has an event handler.
                if (eventHandler != null) {
                    eventHandler.obtainMessage(1, new q.h_2(
                            0,
                            Integer.valueOf(1),
                            null)).sendToTarget();
                }
            }
        }

        // check if we need to advance
        if (activity.repeatCounter >= activity.maxRepeatCount) {
            // Files are loaded on first use; fileCount is cached from that load.
            ScreensaverManager manager = activity.screensaverManager;
            boolean hasNext = false;
            if (manager.files == null) {
                manager.files = manager.loadFiles();
                manager.fileCount = manager.files.size();
            }
            // Past the last file the next item is the first file, allowed only while loopCount is
            // within loopLimit.
            if (manager.currentIndex >= manager.fileCount) {
                int loopLimit = manager.loopLimit;
                // a limit of -1 means the playlist loops without end
                if (loopLimit == -1 || manager.loopCount <= loopLimit) {
                    hasNext = manager.files.get(0).mediaType == 1;
                }
            } else if (new File(manager.files.get(manager.currentIndex).path).exists()) {
                hasNext = manager.files.get(manager.currentIndex).mediaType == 1;
            }
            // Returns without advancing unless the next item has media type 1; below
            // maxRepeatCount this check is skipped.
            if (!hasNext) {
                return;
            }
        }

        if (!activity.shouldRepeat) {
            activity.playNextScreensaver();
        }
    }

    @Override
    public void o(ExoPlaybackException error) {

        ScreenSaverActivity activity = (ScreenSaverActivity) this.activity;
        if (activity.player != null) {
            activity.player.G();
            activity.player = null;
            activity.mediaSource = null;
        }

        activity.playNextScreensaver();
    }
}
