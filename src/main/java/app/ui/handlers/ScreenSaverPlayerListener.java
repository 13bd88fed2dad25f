/*
 * Drives the screensaver activity's playback from player events. When playback ends or fails, the
 * player is released and cleared on the activity, and the next screensaver is started. On each
 * position discontinuity, it applies settings parsed from the current item's tag and trims the
 * finished first item from the concatenated source. It then moves on when the activity is not set
 * to repeat, unless the repeat limit is reached with no further video waiting in the playlist.
 */
package app.ui.handlers;

import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.velvivel.mdm.ui.ScreenSaverActivity;

import app.action.WallpaperManager2;

import java.io.File;

import org.json.JSONObject;

/**
 * Player event listener that advances the screensaver playlist
 */

public class ScreenSaverPlayerListener implements Player.Listener {

    public final ScreenSaverActivity activity;

    public ScreenSaverPlayerListener(ScreenSaverActivity screenSaverActivity) {
        this.activity = screenSaverActivity;
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // State 4 is Player.STATE_ENDED.
        if (playbackState == 4) {

            ScreenSaverActivity activity = this.activity;
            // The null check means a later end or error event finds no player to release, and
            // playNextScreensaver still runs.
            if (activity.player != null) {
                activity.player.release();
                activity.player = null;
                activity.mediaSource = null;
            }

            activity.playNextScreensaver();
        }
    }

    @Override
    public void onPositionDiscontinuity(int reason) {

        try {
            ScreenSaverActivity activity = this.activity;
            int windowIndex = activity.player.getCurrentMediaItemIndex();
            Timeline timeline = activity.player.getCurrentTimeline();
            String metadata = null;

            // An index past the timeline's windows leaves metadata null. Otherwise the window's
            // tag, as a string, is parsed as JSON settings, and any failure here is caught so that
            // trimming and advancing still run.
            if (windowIndex >= timeline.getWindowCount()) {
                metadata = null;
            } else {
                metadata = timeline.getWindow(windowIndex, new Timeline.Window()).tag.toString();
            }

            activity.applyPlayerSettings(new JSONObject(metadata));

        } catch (Exception e) {
        }

        // drop the first entry of the media source once playback has moved past it
        if (activity.player.getCurrentMediaItemIndex() != 0) {
            ConcatenatingMediaSource mediaSource = activity.mediaSource;
            // Edits to the shared media source are synchronized on that source.
            synchronized (mediaSource) {
                mediaSource.removeMediaSource(0);
            }
        }

        // check if we need to advance
        if (activity.repeatCounter >= activity.maxRepeatCount) {
            WallpaperManager2 manager = activity.screensaverManager;
            boolean hasNext = false;
            // The playlist is loaded on first need, and its size is cached in playlistSize.
            if (manager.playlist == null) {
                manager.playlist = manager.loadPlaylist();
                manager.playlistSize = manager.playlist.size();
            }
            if (manager.playIndex >= manager.playlistSize) {
                // Past the end, the playlist would restart at entry 0, which is allowed when loops
                // are unlimited or loopCount is at most maxLoops. For example, maxLoops 2 allows
                // loopCount 0, 1 and 2.
                int loopLimit = manager.maxLoops;
                // a limit of -1 means the playlist loops without end
                if (loopLimit == -1 || manager.loopCount <= loopLimit) {
                    hasNext = manager.playlist.get(0).mediaType == 1;
                }
            } else if (new File(manager.playlist.get(manager.playIndex).path).exists()) {
                // The entry at playIndex counts only if its file exists, and only mediaType 1
                // counts as a next item. Anything else returns here without advancing.
                hasNext = manager.playlist.get(manager.playIndex).mediaType == 1;
            }
            if (!hasNext) {
                return;
            }
        }

        // Reached when the repeat limit is not yet met or a next item exists, and the next
        // screensaver starts only when shouldRepeat is false.
        if (!activity.shouldRepeat) {
            activity.playNextScreensaver();
        }
    }

    @Override
    public void onPlayerError(PlaybackException error) {

        // Errors take the same path as the end of playback: release, clear, then play the next
        // screensaver.
        ScreenSaverActivity activity = this.activity;
        if (activity.player != null) {
            activity.player.release();
            activity.player = null;
            activity.mediaSource = null;
        }

        activity.playNextScreensaver();
    }
}
