/*
 * Plays one local video file full screen, then closes or hands off when a stop or a policy-removal
 * broadcast arrives. onCreate reads the app id and file path from the launching intent and
 * registers the receiver. onStart builds a fresh ExoPlayer that seeks to resumePosition, and
 * onStop saves the position and releases the player, so returning from the background resumes
 * where playback left off. onNewIntent restarts from zero when a different path arrives, or when
 * the same path arrives after playback ended or failed. The back key is ignored while lockedDown
 * is true.
 */
package com.velvivel.mdm.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.velvivel.hexnodemdm.R;

import androidx.appcompat.app.AppCompatActivity;

import app.kiosk.util.KioskHelper;

import app.action.MediaSourceFactory;
import app.util.DeviceUtil;

import java.io.File;

public class VideoPlayerActivity extends AppCompatActivity
{
    /**
     * Created anew by each initializePlayer call; released in onStop, and in onNewIntent before
     * each rebuild.
     */
    public ExoPlayer player;
    /**
     * Playback offset in milliseconds that initializePlayer seeks to. It is taken from the player
     * in onStop and reset to 0 whenever a file starts over.
     */
    public long resumePosition;
    public PlayerView playerView;
    public View decorView;
    public String videoPath;
    public MediaSourceFactory mediaSourceFactory;
    public String appId;
    /**
     * Set by the listener on an error or at the end of playback, so onNewIntent replays the same
     * path instead of ignoring it.
     */
    public boolean playbackEnded = false;
    /**
     * Read in onCreate and again on every stop broadcast; onBackPressed checks it.
     */
    public boolean lockedDown = false;
    /**
     * Static, so it is shared by all instances and readable without one. It follows playWhenReady
     * and is cleared at the end of playback and in onStop.
     */
    public static boolean isPlaying;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);

        appId = getIntent().getStringExtra("appId");
        videoPath = getIntent().getStringExtra("path");

        // A newly created activity starts the video from the beginning; onStart builds the player
        // after this.
        resumePosition = 0L;

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        decorView = getWindow().getDecorView();

        playerView = findViewById(R.id.playerView);
        lockedDown = DeviceUtil.isHexViewerAllowed(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.velvivel.launcher.stop");
        filter.addAction("com.velvivel.FILE_MANAGEMENT_POLICY_REMOVED");
        // The three-argument form with RECEIVER_NOT_EXPORTED is used from API 33 on and keeps
        // other apps' broadcasts out; older versions use the two-argument call.
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(stopReceiver, filter, Context.RECEIVER_NOT_EXPORTED); else registerReceiver(stopReceiver, filter);
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        String path = intent.getStringExtra("path");
        // A different file replaces the current one and plays from the start. The same path while
        // still playing is ignored.
        if (!path.equals(videoPath)) {
            try {
                videoPath = intent.getStringExtra("path");
                resumePosition = 0L;
                player.release();
                player = null;
                initializePlayer();
            }
            catch (Exception e) {
            }
        }
        else if (playbackEnded) {
            // Same file after it ended or failed: the player is rebuilt from zero and the flag is
            // cleared, so a later identical intent is ignored while it plays.
            resumePosition = 0L;
            player.release();
            player = null;
            initializePlayer();
            playbackEnded = false;
        }
    }

    /**
     * Builds a new player, listens for end and error, binds the player to the view, prepares the
     * file, and seeks to resumePosition with play-when-ready set, so playback begins once the
     * source is ready. The previous player is released before each call, either in onStop or in
     * onNewIntent.
     */
    public final void initializePlayer()
    {
        mediaSourceFactory = new MediaSourceFactory(this);
        player = new ExoPlayer.Builder(mediaSourceFactory.context).setTrackSelector(new DefaultTrackSelector(mediaSourceFactory.context)).build();
        Player.Listener listener = new Player.Listener() {
            @Override
            public void onPlayerError(PlaybackException error)
            {
                playbackEnded = true;
            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState)
            {
                // Stores the play request in the static flag, not whether frames are actually
                // showing.
                isPlaying = playWhenReady;
                // 4: playback has ended
                if (playbackState == 4) {
                    playbackEnded = true;
                    isPlaying = false;
                }
            }
        };
        player.addListener(listener);
        playerView.setPlayer(player);

        MediaSource mediaSource = mediaSourceFactory.createMediaSource(new File(videoPath),"");

        player.prepare(mediaSource);
        // Restores the offset saved in onStop, or 0 for a new file, within the current item.
        player.seekTo(player.getCurrentMediaItemIndex(), resumePosition);
        player.setPlayWhenReady(true);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        initializePlayer();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        isPlaying = false;
        try {
            // Saved so that the next onStart, which builds a new player, resumes here. Any
            // exception is swallowed, so stopping never fails.
            resumePosition = player.getCurrentPosition();
            player.release();
        }
        catch (Exception e) {
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);

        // Each time focus returns, the status and navigation bars are hidden again. The new flags
        // are OR-ed onto those already set.
        if (hasFocus) {
            try {
                int uiOptions = decorView.getSystemUiVisibility()
                        | View.SYSTEM_UI_FLAG_LOW_PROFILE
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

                // Sticky immersive mode exists from KitKat on; with it, a swipe shows the bars
                // only briefly instead of clearing the hide flags.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                }

                decorView.setSystemUiVisibility(uiOptions);
            }
            catch (Exception e) {
                Log.e("VideoPlayerActivity", "hideSystemUI: ", e);
            }
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (stopReceiver != null) {
            unregisterReceiver(stopReceiver);
        }
    }

    /**
     * Handles two actions. The stop action re-reads the lockdown flag, looks up kiosk info for
     * this app id and path, and then acts on the change type. The policy-removal action just
     * closes the player.
     */
    public BroadcastReceiver stopReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(final Context context, Intent intent)
        {
            if ("com.velvivel.launcher.stop".equals(intent.getAction())) {
                lockedDown = DeviceUtil.isHexViewerAllowed(VideoPlayerActivity.this);
                DeviceUtil.KioskInfoEntry kioskInfo = DeviceUtil.getKioskAppInfo(appId, videoPath);
                // This name is used as the file path in case 2.
                String path = kioskInfo.name;
                // Ordinal 0 closes. 1 closes with a missing-file toast. 2 closes and, if the file
                // exists, passes its path to KioskHelper.openFile with mode 1 or 2 matching count. Other
                // ordinals and counts do nothing.
                switch (kioskInfo.changeType.ordinal()) {
                    case 0:
                        finish();
                        break;
                    case 1:
                        Toast.makeText(context, "The file is missing from this device", Toast.LENGTH_LONG).show();
                        VideoPlayerActivity.this.finish();
                        break;
                    case 2:
                        // finish only schedules the close, so the file check and the openFile call
                        // below still run.
                        VideoPlayerActivity.this.finish();
                        File file = new File(path);
                        if (file.exists()) {
                            if (kioskInfo.count == 1) {
                                KioskHelper.openFile(context, path, 1,
                                        context.getPackageName(), VideoPlayerActivity.this.appId);
                            }
                            else if (kioskInfo.count == 2) {
                                KioskHelper.openFile(context, path, 2,
                                        context.getPackageName(), VideoPlayerActivity.this.appId);
                            }
                        }
                        else {
                            Toast.makeText(context, "The file is missing from this device", Toast.LENGTH_LONG).show();
                        }
                }
            }
            else if ("com.velvivel.FILE_MANAGEMENT_POLICY_REMOVED".equals(intent.getAction())) {
                finish();
            }
        }
    };

    @Override
    public void onBackPressed()
    {
        // While locked down, back does nothing, so the video cannot be left that way.
        if (!lockedDown) {
            super.onBackPressed();
        }
    }
}
