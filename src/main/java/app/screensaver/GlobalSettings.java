package app.screensaver;

/**
 * Playback settings shared by every item of a screensaver or signage playlist, read from the
 * stored "screensaverGlobalSettings" / "signageGlobalSettings" JSON by
 * WallpaperManager2.getGlobalSettings(). The defaults here are the ones used when nothing is
 * stored.
 */
public class GlobalSettings {
    // screen brightness while playing; -1 leaves it unchanged
    public int brightness = -1;
    // JSON "fitToScreen"
    public boolean scaleToFill = false;
    // JSON "screenOrientation"
    public int orientation = 0;
    // JSON "ignoreBatterySaver": play even in battery saver mode
    public boolean ignorePowerSaveMode = true;
    // JSON "muteVideo"
    public boolean muteAudio = true;
    // JSON "playBackgroundMusic"
    public boolean backgroundMusicEnabled = false;
    // JSON "randomise": shuffle the playlist
    public boolean repeat = false;
    // JSON "sleepMode": when to stop playing (after a time or after a number of loops)
    public int playbackMode = 0;
    // JSON "sleepLoop"
    public int loopCount = 1;
    // JSON "sleepTime"
    public int sleepDelay = 1;
    // JSON "IdleTimeOut"
    public int idleTimeOut = 10;
    // JSON "PauseDuringPlaybacks": hold the screensaver back while music or a video plays
    public boolean locked = false;
}
