/*
 * Runs a full-screen rotation of images and videos, either as a screensaver that closes on any
 * user interaction or as signage that ignores touch and the back key, with the mode chosen at
 * creation from whether digital signage is installed. startPlaying applies global settings and
 * asks the WallpaperManager2 instance for the next item through showNextItem. Items passed to
 * onScreensaverSupplied are shown through animateChange and showWallpaper: images are loaded with
 * Glide, and videos are appended to one shared ExoPlayer playlist. A static timer, repeatCounter
 * against maxRepeatCount, and folderIndex decide whether an item repeats, a folder steps on, or
 * the manager is asked for the next item. stateReceiver, registered in onResume, reacts to
 * power-save changes, background music downloads and settings refreshes, and releaseResources or
 * exitScreensaver tear everything down.
 */
package com.velvivel.mdm.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.source.ClippingMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.velvivel.hexnodemdm.R;
import com.velvivel.mdm.VelvivelApplication;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import app.action.MediaSourceFactory;
import app.action.ScreensaverScheduler;
import app.action.WallpaperManager2;
import app.agent.task.ProfileManager;
import app.log.AppLogger;
import app.screensaver.GlobalSettings;
import app.screensaver.ScreensaverModel;
import app.ui.callback.DismissCallbackMarker;
import app.ui.handlers.ScreenSaverPlayerListener;
import app.util.DeviceUtil;
import app.util.PreferenceStore;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class ScreenSaverActivity extends AppCompatActivity implements DismissCallbackMarker {
    private static final String TAG = "ScreenSaverActivity";
    /**
     * Values of mode; signage mode blocks back and touch exits and uses the signage manager
     * instance.
     */
    private static final int WALLPAPER_MODE_SCREENSAVER = 0;
    private static final int WALLPAPER_MODE_SIGNAGE = 1;
    /**
     * Broadcast actions: the first two are received by stateReceiver, the stop action is sent by
     * exitScreensaver, and the brightness action is sent below API 26.
     */
    private static final String BGM_DOWNLOAD_COMPLETE = "com.velvivel.BGM_DOWNLOAD_COMPLETE";
    private static final String LAUNCHER_STOP_ACTION = "com.velvivel.launcher.stop";
    private static final String SCREENSAVER_STOP_ACTION = "com.velvivel.screensaver.stop";
    private static final String BRIGHTNESS_CHANGE_ACTION = "com.velvivel.mdm.ui.LauncherActivity.brightnessChangeBroadcast";
    /**
     * BRIGHTNESS_LEVEL_DEFAULT makes setBrightness change nothing; OFF is used for the black
     * screen.
     */
    private static final int BRIGHTNESS_LEVEL_DEFAULT = -1;
    private static final int BRIGHTNESS_LEVEL_OFF = 0;
    /**
     * Compared against the bgmDownloadStatus value stored in preferences by startBackgroundMusic.
     */
    private static final int DIGITAL_SIGNAGE_FILE_DOWNLOADED = 1;
    private static final int FILE_DOWNLOADING = 0;
    /**
     * Matched against animationEffect in animateChange; any other value gives a zoom transition.
     */
    private static final int TRANSITION_FADE = 0;
    private static final int TRANSITION_SLIDE = 1;
    public ImageView imageView;
    public PlayerView videoView;
    public View backgroundView;
    /**
     * View animated out and view animated in; showWallpaper sets both to the same view, so a
     * change fades, slides or zooms that one view out and back in.
     */
    public View currentView = null;
    public View nextView = null;
    public View decorView;
    public ExoPlayer player;
    public MediaPlayer bgmPlayer;
    public WallpaperManager2 screensaverManager;
    public ScreensaverModel currentScreensaver;
    public ConcatenatingMediaSource mediaSource;
    public boolean isCenterCrop;
    public GlobalSettings currentConfig;
    public MediaSourceFactory dataSourceFactory;
    /**
     * Static, so the last activity to call scheduleNextChange owns them, and removeCallbacks
     * elsewhere only cancels the most recent task.
     */
    public static Handler timerHandler;
    public static Runnable timerTask;
    /**
     * maxRepeatCount is the item's totalLoops; repeatCounter counts extra showings of a single
     * item, or completed passes through a folder.
     */
    public int maxRepeatCount;
    public int repeatCounter = 0;
    public boolean isPaused = false;
    public boolean hasAudio = false;
    public boolean isScaleFill = false;
    /**
     * Limits the policy reinstall request for missing files to once per activity instance.
     */
    public boolean hasRequestedSync = false;
    public Handler delayHandler;
    public Runnable delayedTask;
    /**
     * Set from the item's mute flag in preparePlayer; hasAudio above holds the global muteAudio
     * setting, and either one silences the video.
     */
    public boolean isMuted = true;
    public int mode;
    /**
     * Index of the next folder entry to show, not of the one on screen, because each showing
     * increments it afterward.
     */
    public int folderIndex;
    public int folderSize;
    public boolean shouldRepeat;
    /**
     * Static flag: onResume sets it true only in signage mode, and exitScreensaver clears it.
     */
    public static boolean isRunning;
    public int currentType;
    public List<ScreensaverModel.PathEntry> folderItems;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen_saver);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The mode is fixed for the life of this activity; it selects the manager instance and the
        // exit behavior.
        mode = DeviceUtil.isDigitalSignageInstalled() ? WALLPAPER_MODE_SIGNAGE : WALLPAPER_MODE_SCREENSAVER;
        initViews();
        startPlaying();
    }

    @Override
    public void onBackPressed() {
        // In signage mode the back key is consumed and does nothing.
        if(mode == WALLPAPER_MODE_SCREENSAVER) super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (player != null) player.setPlayWhenReady(true);
        try {
            // The receiver is registered again on each resume because exitScreensaver unregisters
            // it; a null currentConfig after failed init makes this block throw, and the exception
            // is only logged.
            isRunning = mode == WALLPAPER_MODE_SIGNAGE;
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(BGM_DOWNLOAD_COMPLETE);
            intentFilter.addAction(LAUNCHER_STOP_ACTION);
            // The power-save action is left out when settings ignore power save or the device is a
            // Samsung, so the receiver's power-save case then never fires.
            if (!currentConfig.ignorePowerSaveMode && !DeviceUtil.isSamsung()) {
                intentFilter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
            }
            // Unregistering first keeps repeated resumes from registering the receiver twice; the
            // exception thrown when it is not yet registered is ignored.
            try {
                unregisterReceiver(stateReceiver);
            } catch (Exception ignored) {
            }
            // From API 33 a runtime receiver must declare whether it is exported; this one accepts
            // broadcasts only from this app.
            if (Build.VERSION.SDK_INT >= 33) registerReceiver(stateReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED); else registerReceiver(stateReceiver, intentFilter);
        } catch (Exception ex) {
            Log.e(TAG, "onResume: ", ex);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only playback pauses here; the receiver stays registered until exitScreensaver.
        if (player != null) player.setPlayWhenReady(false);
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        if (mode == WALLPAPER_MODE_SCREENSAVER) {
            // Any touch or key event ends the screensaver; signage keeps running.
            exitScreensaver();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // The bars can come back, for example after a swipe, so they are hidden again each
            // time the window regains focus.
            hideSystemUI();
        }
    }

    public final void initViews() {
        try {
            Log.d(TAG, "init: " + mode);
            imageView = findViewById(R.id.imageWallpaper);
            videoView = findViewById(R.id.videoWallpaper);
            backgroundView = findViewById(R.id.backgroundView);
            dataSourceFactory = new MediaSourceFactory(this);
            // Picks the settings source for this mode; currentConfig and the flags below are
            // copied from it and are refreshed only by LAUNCHER_STOP_ACTION or by calling
            // initViews again.
            screensaverManager = mode == WALLPAPER_MODE_SCREENSAVER ? WallpaperManager2.getScreensaverInstance() : WallpaperManager2.getSignageInstance();
            currentConfig = screensaverManager.getGlobalSettings();
            decorView = getWindow().getDecorView();
            shouldRepeat = currentConfig.repeat;
            // hasAudio holds the muteAudio setting, so true here forces video volume to 0.
            hasAudio = currentConfig.muteAudio;
            isScaleFill = currentConfig.scaleToFill;
            mediaSource = null;
            // Playback starts as at first, so the first item has no outgoing view (one hidden by
            // a blank screen would never finish its outgoing animation).
            currentView = null;
        } catch (Exception ex) {
            Log.e(TAG, "init: ", ex);
        }
    }

    /**
     * Entry point for each item: resets the repeat count, then either skips a missing file or
     * starts showing it. A folder item (media type 3) is played entry by entry from its path
     * entries; any other item gets a display timer and a transition.
     */
    public void onScreensaverSupplied(ScreensaverModel screensaver) {
        try {
            repeatCounter = 0;
            currentScreensaver = screensaver;
            isCenterCrop = screensaver.fitToScreen;
            maxRepeatCount = screensaver.totalLoops;
            // When the item's file is missing on disk, the next item is requested at once, and the
            // first time this happens a reinstall of the file management policy is also requested.
            if (!new File(currentScreensaver.path).exists()) {
                screensaverManager.showNextItem(this, shouldRepeat);
                if (!hasRequestedSync) {
                    new ProfileManager().reInstallPolicy("com.velvivel.mdm.android.common", "com.velvivel.mdm.file.management");
                    hasRequestedSync = true;
                }
            } else {
                if (currentScreensaver.mediaType == 3) {
                    folderItems = currentScreensaver.pathEntries;
                    folderIndex = 0;
                    folderSize = folderItems.size();
                    playNextFolderItem();
                } else {
                    currentType = currentScreensaver.mediaType;
                    // The timer is armed before the transition starts; for a video, showWallpaper
                    // cancels it again, so videos are not advanced by this timer.
                    scheduleNextChange();
                    animateChange(currentScreensaver.path, currentScreensaver.animationDuration);
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "onScreensaverSupplied: ", ex);
        }
    }

    /**
     * Builds a media source for a video and adds it to the playlist. The JSON carries resize mode,
     * scaling mode and volume, both to the source factory and, for a new player, to
     * applyPlayerSettings.
     */
    public final void preparePlayer(String path) {
        try {
            JSONObject jsonObject = new JSONObject();
            if (isCenterCrop || isScaleFill) {
                // fill the view, scale to fit with cropping
                jsonObject.put("resizeMode", 3);
                jsonObject.put("videoScaleMode", 2);
            } else {
                // fit inside the view, scale to fit
                jsonObject.put("resizeMode", 0);
                jsonObject.put("videoScaleMode", 1);
            }
            isMuted = currentScreensaver.mute;
            // The video is silent when the item is muted, when muteAudio is set globally, or when
            // the item plays background music, so the two soundtracks never overlap.
            if (isMuted || hasAudio || currentScreensaver.playBackgroundMusic) {
                jsonObject.put("volume", 0);
            } else jsonObject.put("volume", 1);
            MediaSource source;
            // Without playFullVideo the source is clipped to trimFrom..trimTo seconds, with both
            // ends checked against the real file length.
            if (currentScreensaver.playFullVideo) {
                source = dataSourceFactory.createMediaSource(new File(path), jsonObject.toString());
            } else {
                // trim points are in seconds, the player works in microseconds
                long from = currentScreensaver.trimFrom * 1000L * 1000L;
                long to = currentScreensaver.trimTo * 1000L * 1000L;
                File file = new File(path);
                long duration;
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(this, Uri.fromFile(file));
                    // Metadata duration is in milliseconds; if it cannot be read, duration is 0,
                    // so the start point becomes 0 and a non-negative end point also becomes 0.
                    duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                } catch (Exception ex) {
                    AppLogger.error(TAG, "Exception in getDuration: ", ex);
                    duration = 0L;
                } finally {
                    try {
                        retriever.release();
                    } catch (Exception ignored) {
                    }
                }
                // Example: trimFrom 5, trimTo 20 on a 12 s file gives from 5,000,000 µs and to
                // 20,000,000 µs; duration becomes 12,000,000 µs, so from stays and to is clamped
                // to 12,000,000.
                duration = duration * 1000L;
                // A start point at or past the end of the file falls back to the start of the
                // file.
                if (from >= duration) {
                    from = 0;
                }
                if (to >= duration) {
                    to = duration;
                }
                // a negative end point plays up to the end of the source
                source = new ClippingMediaSource(dataSourceFactory.createMediaSource(new File(path), jsonObject.toString()), from, to < 0L ? Long.MIN_VALUE : to);
            }
            // When a playlist already exists, the new clip goes at its end, so videos shown in a
            // row play back to back in one player without a rebuild.
            if (mediaSource != null) {
                ConcatenatingMediaSource concatenatingSource = mediaSource;
                synchronized (concatenatingSource) {
                    int size = concatenatingSource.getSize();
                    concatenatingSource.addMediaSources(size, Collections.singletonList(source));
                }
            } else {
                mediaSource = new ConcatenatingMediaSource(source);
            }
            // The player is built only once per playlist, so applyPlayerSettings and its volume
            // and scaling come from the first video after the player was last released.
            if (player == null) {
                DefaultTrackSelector selector = new DefaultTrackSelector(dataSourceFactory.context);
                player = new ExoPlayer.Builder(dataSourceFactory.context).setTrackSelector(selector).build();
                ScreenSaverPlayerListener playerListener = new ScreenSaverPlayerListener(this);
                player.addListener(playerListener);
                videoView.setPlayer(player);
                videoView.setUseController(false);
                player.prepare(mediaSource);
                // Starts from the first window of the playlist at position 0.
                player.seekTo(0, 0L);
                player.setPlayWhenReady(true);
                applyPlayerSettings(jsonObject);
            }
        } catch (Exception ex) {
            Log.e(TAG, "preparePlayer: ", ex);
        }
    }

    /**
     * Applies the JSON settings to the view and the player; any failure only prints the stack
     * trace.
     */
    public final void applyPlayerSettings(JSONObject jsonObject) {
        try {
            videoView.setResizeMode(jsonObject.getInt("resizeMode"));
            int videoScalingMode = jsonObject.getInt("videoScaleMode");
            // send the scaling mode to every video renderer
            player.setVideoScalingMode(videoScalingMode);
            // Audio focus is requested only when the video will be audible.
            if (jsonObject.getInt("volume") == 1) {
                AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            }
            // The volume is 0 or 1, and it becomes the player's float volume.
            player.setVolume(jsonObject.getInt("volume"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shows one item: first it starts, resumes or pauses background music for it, then it branches
     * on currentType. Type 0 is an image drawn with Glide, type 1 is a video handed to
     * preparePlayer, and any other type returns without showing anything.
     */
    public final void showWallpaper(String path) {
        Log.d(TAG, "setWallpaper: " + path);
        try {
            // Music plays only when both the global switch and the item ask for it; otherwise a
            // playing track is paused rather than released, so it can resume later.
            if ((currentScreensaver != null && currentConfig.backgroundMusicEnabled && currentScreensaver.playBackgroundMusic)) {
                if (bgmPlayer == null) startBackgroundMusic();
                else bgmPlayer.start();
            } else {
                if (bgmPlayer != null && bgmPlayer.isPlaying())
                    bgmPlayer.pause();
            }
        } catch (Exception ex) {
            Log.e(TAG, "setWallpaper: ", ex);
        }
        try {
            if (currentType == 0) {
                if (player != null) {
                    // An image releases the video player and drops the playlist, so the next video
                    // starts a fresh player and playlist.
                    player.release();
                    player = null;
                    mediaSource = null;
                }
                currentView = imageView;
                nextView = imageView;
            } else if (currentType == 1) {
                currentView = videoView;
                nextView = videoView;
                // For a video the display timer is cancelled, and the method returns before the
                // background color and image code below.
                try {
                    timerHandler.removeCallbacks(timerTask);
                    preparePlayer(path);
                } catch (Exception ignored) {
                }
                return;
            } else {
                return;
            }
        } catch (Exception ex) {
            Log.e(TAG, "setWallpaper: ", ex);
            return;
        }

        try {
            // An invalid or missing color string makes parseColor throw, and the previous
            // background color stays.
            backgroundView.setBackgroundColor(Color.parseColor(currentScreensaver.backgroundColor));
        } catch (Exception ignored) {
        }
        try {
            if (isCenterCrop || isScaleFill) {
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            } else {
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
            // Glide loads the file asynchronously; only exceptions thrown while starting the load
            // reach the catch below.
            Glide.with(this).load(new File(path)).into(imageView);
        } catch (Exception ex) {
            // If the image cannot be shown, its timer is cancelled and playback moves on at once.
            try {
                timerHandler.removeCallbacks(timerTask);
                playNextScreensaver();
            } catch (Exception recoveryEx) {
                Log.e(TAG, "setWallpaper: ", recoveryEx);
            }
        }
    }

    /**
     * Advances without waiting for the timer: a folder steps to its next entry, and a single item
     * is shown again while repeatCounter is below maxRepeatCount, otherwise the manager is asked
     * for the next item.
     */
    public final void playNextScreensaver() {
        try {
            if (currentScreensaver.mediaType == 3) {
                playNextFolderItem();
            } else {
                if (repeatCounter < maxRepeatCount) {
                    repeatCounter++;
                    animateChange(currentScreensaver.path, currentScreensaver.animationDuration);
                } else {
                    screensaverManager.showNextItem(this, shouldRepeat);
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "getNextScreensaver: ", ex);
        }
    }

    /**
     * Arms a one-shot timer for imageDisplayTime seconds; each run that keeps the item re-arms
     * itself through this method or playNextFolderItem.
     */
    public final void scheduleNextChange() {
        // A new Handler on the creating thread's looper replaces the static one each time; earlier
        // posted tasks are not removed here.
        timerHandler = new Handler();
        timerTask = new Runnable() {
            @Override
            public void run() {
                if (currentScreensaver.mediaType == 3) {
                    playNextFolderItem();
                } else if (++repeatCounter <= maxRepeatCount) {
                    scheduleNextChange();
                    animateChange(currentScreensaver.path, currentScreensaver.animationDuration);
                } else {
                    screensaverManager.showNextItem(ScreenSaverActivity.this, shouldRepeat);
                }
            }
        };
        // imageDisplayTime is in seconds; for example 10 gives a 10,000 ms delay.
        timerHandler.postDelayed(timerTask, currentScreensaver.imageDisplayTime * 1000L);
    }

    /**
     * Plays folder entries in order for maxRepeatCount + 1 passes, then asks for the next item.
     * Example: 3 entries and maxRepeatCount 1 play entries 0, 1, 2 twice, and on the third wrap
     * repeatCounter is 2, which exceeds 1.
     */
    public final void playNextFolderItem() {
        try {
            if (repeatCounter <= maxRepeatCount) {
                // An empty folder skips straight to the else branch, so it wraps maxRepeatCount +
                // 1 times by recursion and then moves on without showing anything.
                if (folderIndex < folderSize) {
                    File file = new File(folderItems.get(folderIndex).path);
                    if (!file.exists()) {
                        // A missing entry is skipped in favor of the following one, which is shown
                        // without its own existence check; the pending timer is cancelled first
                        // because a new one is armed for that entry.
                        if (folderIndex + 1 < folderSize) {
                            try {
                                timerHandler.removeCallbacks(timerTask);
                            } catch (Exception ignored) {
                            }
                            folderIndex++;
                            scheduleNextChange();
                            currentType = folderItems.get(folderIndex).type;
                            animateChange(folderItems.get(folderIndex).path, currentScreensaver.animationDuration);
                            // After the skip, folderIndex points past the entry now on screen,
                            // matching the normal path below.
                            folderIndex++;
                        } else {
                            // A missing last entry ends the pass like reaching the end of the
                            // folder.
                            repeatCounter++;
                            folderIndex = 0;
                            playNextFolderItem();
                        }
                    } else {
                        scheduleNextChange();
                        currentType = folderItems.get(folderIndex).type;
                        animateChange(folderItems.get(folderIndex).path, currentScreensaver.animationDuration);
                        folderIndex++;
                    }
                } else {
                    // End of a pass: count it and start again at the first entry; the check above
                    // decides whether another pass is allowed.
                    repeatCounter++;
                    folderIndex = 0;
                    playNextFolderItem();
                }
            } else {
                // With a negative maxRepeatCount this is reached on the first call.
                screensaverManager.showNextItem(this, shouldRepeat);
            }
        } catch (Exception ex) {
            Log.e(TAG, "handleScreensaverFolder: ", ex);
        }
    }

    /**
     * Sleep state after sleepDelay: everything is released and the screen shows black at
     * brightness 0 until LAUNCHER_STOP_ACTION restarts playback.
     */
    public final void enterBlackScreen() {
        releaseResources();
        // isPaused is what makes the LAUNCHER_STOP_ACTION case rebuild and restart playback.
        isPaused = true;
        // Throws if no timer was ever armed; the sleep task's catch then calls releaseResources
        // again.
        timerHandler.removeCallbacks(timerTask);
        imageView.setVisibility(View.GONE);
        videoView.setVisibility(View.GONE);
        backgroundView.setVisibility(View.VISIBLE);
        backgroundView.setBackgroundColor(Color.parseColor("#000000"));
        setBrightness(BRIGHTNESS_LEVEL_OFF);
    }

    /**
     * Starts or restarts a session: arms the sleep task in playback mode 0, or passes loopCount to
     * the manager in mode 1, then applies brightness and orientation and requests the first item.
     */
    public final void startPlaying() {
        try {
            isPaused = false;
            delayHandler = new Handler();
            delayedTask = new Runnable() {
                @Override
                public void run() {
                    try {
                        enterBlackScreen();
                    } catch (Exception ex) {
                        releaseResources();
                    }
                }
            };
            // sleepDelay is in seconds; for example 30 goes black after 30,000 ms.
            if (currentConfig.playbackMode == 0) {
                delayHandler.postDelayed(delayedTask, currentConfig.sleepDelay * 1000L);
            } else if (currentConfig.playbackMode == 1) {
                screensaverManager.maxLoops = currentConfig.loopCount;
            }
            setBrightness(currentConfig.brightness);
            applyOrientation();
            screensaverManager.showNextItem(this, shouldRepeat);
        } catch (Exception ex) {
            Log.e(TAG, "startPlaying: ", ex);
        }
    }

    /**
     * Stops playback and timers, releases the video and music players, marks the mode inactive,
     * and clears both static manager instances; in screensaver mode it also asks
     * ScreensaverScheduler to schedule again.
     */
    public final void releaseResources() {
        // Below API 26 brightness is changed by broadcast, so it is reset by broadcasting the
        // default level.
        if (Build.VERSION.SDK_INT < 26) {
            Intent brightnessIntent = new Intent(BRIGHTNESS_CHANGE_ACTION);
            brightnessIntent.putExtra("brightness", BRIGHTNESS_LEVEL_DEFAULT);
            sendBroadcast(brightnessIntent);
        }
        try {
            videoView.setPlayer(null);
            player.release();
            player = null;
        } catch (Exception ignored) {
        }
        // Each release step sits in its own try or null check so that one missing object does not
        // stop the rest.
        if(mode == WALLPAPER_MODE_SCREENSAVER) WallpaperManager2.setScreensaverActive(false);
        else WallpaperManager2.setSignageActive(false);
        try {
            timerHandler.removeCallbacks(timerTask);
        } catch (Exception ignored) {
        }
        if (delayHandler != null) {
            delayHandler.removeCallbacks(delayedTask);
        }
        try {
            bgmPlayer.stop();
            bgmPlayer.release();
            bgmPlayer = null;
        } catch (Exception ex) {
        }
        // Both instances are cleared whatever the mode.
        WallpaperManager2.screensaverInstance = null;
        WallpaperManager2.signageInstance = null;
        if (mode == WALLPAPER_MODE_SCREENSAVER) {
            ScreensaverScheduler.getInstance().schedule();
        }
    }

    /**
     * brightness is a percentage; -1 leaves the current brightness unchanged. Example: 60 becomes
     * 0.6f, either as the broadcast extra below API 26 or as the window brightness from API 26.
     */
    public final void setBrightness(int brightness) {
        if (brightness != BRIGHTNESS_LEVEL_DEFAULT) {
            if (Build.VERSION.SDK_INT < 26) {
                Intent brightnessIntent = new Intent(BRIGHTNESS_CHANGE_ACTION);
                brightnessIntent.putExtra("brightness", brightness / 100f);
                sendBroadcast(brightnessIntent);
            } else {
                try {
                    WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
                    layoutParams.screenBrightness = brightness / 100f;
                    getWindow().setAttributes(layoutParams);
                } catch (Exception ignored) {
                }
            }
        }
    }

    private void hideSystemUI() {
        try {
            // From API 30 the window insets controller hides the bars. Older versions use the
            // system UI flags.
            if (Build.VERSION.SDK_INT >= 30) {
                getWindow().setDecorFitsSystemWindows(false);
                WindowInsetsController insetsController = getWindow().getInsetsController();
                insetsController.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                insetsController.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            } else {
                int flags = decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LOW_PROFILE
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                // Immersive sticky mode needs API 19; below that the flags leave the bars free to
                // return on touch.
                if (Build.VERSION.SDK_INT >= 19) {
                    flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                }
                decorView.setSystemUiVisibility(flags);
            }
        } catch (Exception ex) {
            Log.e(TAG, "hideSystemUI: ", ex);
        }
    }

    /**
     * Setting 0 follows the user's orientation, 1 locks portrait, 2 locks landscape, and any other
     * value keeps the current request.
     */
    public final void applyOrientation() {
        int orientation = currentConfig.orientation;
        switch (orientation) {
            case 0:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                break;
            case 1:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case 2:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            default:
                break;
        }
    }

    public BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts with no action are ignored.
            if (intent.getAction() != null) {
                switch (intent.getAction()) {
                    // Leaves the screensaver or signage only when power save turns on and settings
                    // do not ignore it; turning it off does nothing.
                    case PowerManager.ACTION_POWER_SAVE_MODE_CHANGED:
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                            if (!currentConfig.ignorePowerSaveMode && powerManager != null && powerManager.isPowerSaveMode()) {
                                exitScreensaver();
                            }
                        }
                        break;
                    // Retries music once a download has finished, under the same conditions that
                    // showWallpaper checks.
                    case BGM_DOWNLOAD_COMPLETE:
                        if (currentScreensaver != null && currentConfig.backgroundMusicEnabled && currentScreensaver.playBackgroundMusic) {
                            startBackgroundMusic();
                        }
                        break;
                    case LAUNCHER_STOP_ACTION:
                        // If the feature for the current mode is no longer available, the activity
                        // exits; otherwise the settings are reloaded and applied without
                        // restarting the current item.
                        if ((mode == WALLPAPER_MODE_SCREENSAVER && !DeviceUtil.isKioskScreensaverAvailable())
                                || (mode == WALLPAPER_MODE_SIGNAGE && !DeviceUtil.isDigitalSignageInstalled())) {
                            exitScreensaver();
                        } else {
                            // Reloads settings and reapplies audio, scaling, brightness and
                            // orientation; hasAudio and isScaleFill affect only videos prepared
                            // afterward.
                            currentConfig = screensaverManager.getGlobalSettings();
                            hasAudio = currentConfig.muteAudio;
                            isScaleFill = currentConfig.scaleToFill;
                            setBrightness(currentConfig.brightness);
                            applyOrientation();
                            if (delayHandler != null) {
                                delayHandler.removeCallbacks(delayedTask);
                            }
                            // The sleep task is cancelled and reposted only in playback mode 0, so
                            // the delay restarts from now; mode 1 sets the loop limit, and any
                            // other mode passes -1 to the manager.
                            if (currentConfig.playbackMode == 1) {
                                screensaverManager.maxLoops = currentConfig.loopCount;
                            } else if (currentConfig.playbackMode == 0) {
                                delayHandler = new Handler();
                                delayHandler.postDelayed(delayedTask, currentConfig.sleepDelay * 1000L);
                            } else {
                                screensaverManager.maxLoops = -1;
                            }
                            // After the black screen, the views, manager instance and settings are
                            // set up again and playback starts over.
                            if (isPaused) {
                                initViews();
                                startPlaying();
                            }
                        }
                        break;
                }
            }
        }
    };

    /**
     * Loops the background track by restarting it whenever it finishes.
     */
    public MediaPlayer.OnCompletionListener bgmCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer arg0) {
            try {
                bgmPlayer.start();
            } catch (Exception ignored) {
            }
        }
    };

    /**
     * On a playback error the music player is released and cleared, so the next showWallpaper that
     * wants music builds a new one.
     */
    public MediaPlayer.OnErrorListener bgmErrorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mPlayer, int what, int extra) {
            bgmPlayer.release();
            bgmPlayer = null;
            // Returning false makes MediaPlayer also call the completion listener, whose start
            // call on the cleared field throws and is ignored.
            return false;
        }
    };

    /**
     * Full teardown: release resources, stop receiving broadcasts, close the activity, then
     * broadcast the stop action.
     */
    public void exitScreensaver() {
        releaseResources();
        try {
            if (stateReceiver != null) unregisterReceiver(stateReceiver);
        } catch (Exception ignored) {
        }
        isRunning = false;
        finish();
        Intent broadcast = new Intent(SCREENSAVER_STOP_ACTION);
        // The extra tells receivers of the stop broadcast whether to refresh, as reported by
        // DeviceUtil.
        broadcast.putExtra("refreshAfterScreensaver", DeviceUtil.shouldRefreshOnScreensaverStop());
        sendBroadcast(broadcast);
        Log.d(TAG, "exit: screen saver exit broadcast sent");
    }

    /**
     * Starts looping background music from the downloaded file recorded in preferences, or starts
     * a download when the file is not ready. Once a player exists, later calls leave it alone.
     */
    public void startBackgroundMusic() {
        try {
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            if (currentConfig.backgroundMusicEnabled && currentScreensaver.playBackgroundMusic) {
                String path;
                String DEFAULT_CONFIG = "{}";
                JSONObject bgmInfo = new JSONObject();
                // The preferences key is chosen from whether signage is installed, the same test
                // that chose mode in onCreate.
                boolean isScreensaver = !DeviceUtil.isDigitalSignageInstalled();
                try {
                    String INFO_KEY;
                    if (isScreensaver) INFO_KEY = "ScreensaverBgmInfo";
                    else INFO_KEY = "SignageBgmInfo";
                    PreferenceStore preferenceStore = PreferenceStore.create(VelvivelApplication.context);
                    bgmInfo = new JSONObject(preferenceStore.getString(INFO_KEY, DEFAULT_CONFIG));
                } catch (Exception ex) {
                    AppLogger.error(TAG, "startBGM", ex);
                }
                // A missing status defaults to -1, which counts as neither downloaded nor
                // downloading.
                int downloadStatus = DeviceUtil.getJsonInt(bgmInfo,"bgmDownloadStatus",-1);
                path = DeviceUtil.getJsonOptString(bgmInfo,"bgmPath","");
                File file = new File(path);
                // A path whose file name is empty or "-1" turns music off for this item, so later
                // showWallpaper calls skip it.
                if (file.getName().equals("") || file.getName().equals("-1")) {
                    currentScreensaver.playBackgroundMusic = false;
                    return;
                }
                // Plays only a file that exists and is marked downloaded; a file that exists with
                // any other status is not played.
                if (file.exists() && downloadStatus == DIGITAL_SIGNAGE_FILE_DOWNLOADED) {
                    try {
                        if (bgmPlayer == null) {
                            bgmPlayer = new MediaPlayer();
                            bgmPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                            bgmPlayer.setDataSource(getApplicationContext(), Uri.fromFile(file));
                            bgmPlayer.setOnCompletionListener(bgmCompletionListener);
                            bgmPlayer.setOnErrorListener(bgmErrorListener);
                            bgmPlayer.prepare();
                            bgmPlayer.start();
                        }
                    } catch (Exception ex) {
                        Log.e(TAG, "startBGM: ", ex);
                    }
                } else if (downloadStatus != FILE_DOWNLOADING) {
                    screensaverManager.startBgmDownload(isScreensaver);
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "startBGM: ", ex);
        }
    }

    /**
     * Animates the previous view out and the new content in, with showWallpaper called between the
     * two halves. currentType must already be set for the new item, because both the branch below
     * and showWallpaper read it.
     */
    public void animateChange(String path, long duration) {
        // Values below 5 are treated as seconds for the whole change and split in half: 2 gives
        // 1000 ms out and 1000 ms in. Values of 5 or more are used as milliseconds for each half.
        if (duration < 5) duration= duration * 1000L/2;
        Animation anim1, anim2;
        // Fade runs alpha 1 to 0 and back; slide moves the view one parent width to the left, then
        // brings it in from the right; the default zooms to 1.8x around the center and back.
        switch (currentScreensaver.animationEffect) {
            case TRANSITION_FADE:
                anim1 = new AlphaAnimation(1.0f, 0.0f);
                anim1.setDuration(duration);
                anim2 = new AlphaAnimation(0.0f, 1.0f);
                anim2.setDuration(duration);
                break;
            case TRANSITION_SLIDE:
                anim1 = new TranslateAnimation(
                        Animation.RELATIVE_TO_PARENT,0.0f,Animation.RELATIVE_TO_PARENT,-1.0f,
                        Animation.RELATIVE_TO_PARENT,0.0f,Animation.RELATIVE_TO_PARENT,0.0f
                );
                anim1.setDuration(duration);
                anim2 = new TranslateAnimation(
                        Animation.RELATIVE_TO_PARENT,1.0f,Animation.RELATIVE_TO_PARENT,0.0f,
                        Animation.RELATIVE_TO_PARENT,0.0f,Animation.RELATIVE_TO_PARENT,0.0f
                );
                anim2.setDuration(duration);
                break;
            default:
                anim1 = new ScaleAnimation(1,1.8f,1,1.8f,Animation.RELATIVE_TO_PARENT,0.5f,Animation.RELATIVE_TO_PARENT,0.5f);
                anim1.setDuration(duration);
                anim2 = new ScaleAnimation(1.8f,1,1.8f,1,Animation.RELATIVE_TO_PARENT,0.5f,Animation.RELATIVE_TO_PARENT,0.5f);
                anim2.setDuration(duration);
                break;
        }
        // Runs when the outgoing half ends: hide the old view, load the new content, which sets
        // nextView, then animate it in. path is captured for this deferred call.
        Animation.AnimationListener animationListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation arg0) {
                currentView.setVisibility(View.GONE);
                showWallpaper(path);
                nextView.setVisibility(View.VISIBLE);
                nextView.startAnimation(anim2);
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationStart(Animation arg0) {
            }
        };
        try {
            // First item: nothing is on screen, so there is only an incoming half.
            if (currentView == null) {
                showWallpaper(path);
                nextView.setVisibility(View.VISIBLE);
                nextView.startAnimation(anim2);
            } else if (!(currentView == videoView && currentType == 1)) {
                anim1.setAnimationListener(animationListener);
                currentView.startAnimation(anim1);
            } else showWallpaper(path);
        } catch (Exception ex) {
            Log.e(TAG, "animateWallpaperChange: ", ex);
        }
    }
}
