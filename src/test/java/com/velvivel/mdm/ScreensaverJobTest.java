package com.velvivel.mdm;

import android.app.WallpaperManager;
import android.os.Environment;
import android.view.View;

import com.velvivel.mdm.host.DeviceRunner;
import com.velvivel.mdm.host.DeviceWallpaper;
import com.velvivel.mdm.ui.LauncherActivity;
import com.velvivel.mdm.ui.ScreenSaverActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import app.action.ScreensaverScheduler;
import app.action.SignageScheduler;
import app.action.WallpaperManager2;
import app.util.DeviceUtil;
import app.util.KioskServiceUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * On an enrolled kiosk device the server's screensaver or signage policy plays the files its files policy
 * put on the device; the wallpaper policy sets the system wallpaper from the server's image.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceWallpaper.class)
public class ScreensaverJobTest {
    static final String KIOSK = "{\"PayloadType\":\"com.velvivel.android.kiosk\",\"PayloadIdentifier\":\"kiosk-1\","
            + "\"kisok_pw\":\"4321\",\"KioskExitAllow\":true,\"kioskApps\":[],\"kioskMainApps\":[]}";
    /** The profile that the device's common payloads (files, screensaver, signage) come in. */
    static final String COMMON = "com.velvivel.mdm.android.common";
    static final String[] NAMES = {"first.png", "second.png", "clip.mp4"};
    private final File files = new File("target/screensaver-files");
    private EnrolledDevice enrolled;
    private DeviceRunner device;
    private String dir;

    @Before
    public void enrolledKioskDevice() throws Exception {
        // a new process of the app: none of its players, schedulers or kiosk service state from an earlier device
        WallpaperManager2.screensaverInstance = WallpaperManager2.signageInstance = null;
        ScreensaverScheduler.instance = null;
        ScreensaverScheduler.scheduled = false;
        SignageScheduler.instance = null;
        KioskServiceUtil.instance = null;
        files.mkdirs();
        Files.write(new File(files, "11").toPath(), png(0xcc3333));
        Files.write(new File(files, "12").toPath(), png(0x33cc33));
        // no decoder plays video here: the player gets a file it can't read
        Files.write(new File(files, "13").toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm'});
        enrolled = new EnrolledDevice(files);
        enrolled.server.enrolled("udid-7", "alice");
        device = enrolled.device("deviceOwner=true", "access=admin|usage|overlay|writeSettings|allFiles|notifications",
                "permissions=android.permission.WRITE_EXTERNAL_STORAGE|android.permission.READ_EXTERNAL_STORAGE");
        dir = new File(Environment.getExternalStorageDirectory(), "Signage").getAbsolutePath();
    }

    @After
    public void stopServer() {
        enrolled.server.stop();
    }

    /** A 4x4 PNG of one colour. */
    static byte[] png(int rgb) throws Exception {
        BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 4; x++) for (int y = 0; y < 4; y++) image.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** An InstallPolicy with the kiosk policy and a common profile of the given payloads. */
    private String installPolicy(String... payloads) {
        return "{\"Policies\":[{\"PayloadIdentifier\":\"kiosk-1\",\"PayloadContent\":[" + KIOSK + "]},"
                + "{\"PayloadIdentifier\":\"" + COMMON + "\",\"PayloadContent\":[" + String.join(",", payloads) + "]}]}";
    }

    /** The files policy that puts the server's files 11, 12 and 13 into the device's Signage folder. */
    private String filesPolicy() {
        StringBuilder list = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            list.append(i == 0 ? "" : ",").append("{\"id\":").append(11 + i).append(",\"uuid\":\"f").append(i)
                    .append("\",\"fileName\":\"").append(NAMES[i]).append("\",\"path\":[\"").append(dir).append("\"]}");
        }
        return "{\"PayloadType\":\"com.velvivel.mdm.file.management\",\"PayloadIdentifier\":\"" + COMMON + "\",\"Files\":[" + list + "]}";
    }

    /** A screensaver or signage payload that plays the three files in order after 20 s idle, each image for 5 s. */
    private String playlist(String type) {
        return playlist(type, "");
    }

    /** The same with the given settings added to the payload and to each item. */
    private String playlist(String type, String settings) {
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            items.append(i == 0 ? "" : ",").append("{\"Path\":\"").append(dir).append('/').append(NAMES[i])
                    .append("\",\"FileId\":").append(11 + i).append(",\"uuid\":\"u").append(i).append("\",\"Order\":").append(i)
                    .append(",\"ImageDisplayTime\":5,\"AnimationEffect\":1").append(settings).append('}');
        }
        return "{\"PayloadType\":\"com.velvivel.mdm.android." + type + "\",\"PayloadIdentifier\":\"" + COMMON
                + "\",\"IdleTimeOut\":20" + settings + ",\"FilesNameList\":[" + items + "]}";
    }

    /** Plays the device (5 s a step) until the condition holds, up to 3 minutes. */
    private void until(BooleanSupplier condition) {
        for (int i = 0; i < 36 && !condition.getAsBoolean(); i++) device.step("wait:5");
    }

    /** The kiosk device starts with the files on it (first sync), then the next sync brings the given payload. */
    private void kioskWithFiles(String payload) {
        enrolled.queue("InstallPolicy", installPolicy(filesPolicy()));
        device.startProcess();
        until(() -> new File(dir, "clip.mp4").exists());
        ShadowLog.clear();
        enrolled.queue("InstallPolicy", installPolicy(filesPolicy(), payload));
        until(() -> DeviceUtil.isKioskScreensaverAvailable() || DeviceUtil.isDigitalSignageInstalled());
    }

    private ScreenSaverActivity player() {
        return device.top() instanceof ScreenSaverActivity ? (ScreenSaverActivity) device.top() : null;
    }

    /** The names of the items the player showed, in turn, since the log was cleared (the player logs each one). */
    private static List<String> shown() {
        List<String> names = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ScreenSaverActivity")) {
            if (item.msg.startsWith("setWallpaper: ")) names.add(new File(item.msg.substring(14)).getName());
        }
        return names;
    }

    /** The video player's errors since the log was cleared. */
    private static long playerErrors() {
        return ShadowLog.getLogsForTag("ExoPlayerImplInternal").stream().filter(item -> item.msg.startsWith("Playback error")).count();
    }

    @Test
    public void screensaverStartsAfterTheIdleTimePlaysThePlaylistInOrderAndClosesOnTouch() {
        // one sync brings the files and the screensaver that plays them
        enrolled.queue("InstallPolicy", installPolicy(filesPolicy(), playlist("kioskscreensaver")));
        device.startProcess();
        until(() -> new File(dir, "clip.mp4").exists() && DeviceUtil.isKioskScreensaverAvailable());
        ShadowLog.clear();
        assertTrue(device.top() instanceof LauncherActivity);
        device.step("wait:10");
        assertTrue(device.top() instanceof LauncherActivity);
        device.step("wait:15");
        assertNotNull(player());
        assertTrue(WallpaperManager2.isScreensaverActive());

        // the images 5 s each, then the video (its player fails to read it and hands on), and round again
        device.step("wait:10");
        assertEquals(List.of("first.png", "second.png", "clip.mp4", "first.png"), shown().subList(0, 4));
        assertTrue(playerErrors() > 0);

        device.step("touch");
        assertTrue(device.top() instanceof LauncherActivity);
        assertFalse(WallpaperManager2.isScreensaverActive());
        // idle again: it comes back
        device.step("wait:25");
        assertNotNull(player());

        // the policy is removed: the screensaver closes and stays away
        enrolled.queue("InstallPolicy", installPolicy(filesPolicy()));
        until(() -> !DeviceUtil.isKioskScreensaverAvailable());
        device.step("wait:5");
        assertTrue(device.top() instanceof LauncherActivity);
        device.step("wait:30");
        assertTrue(device.top() instanceof LauncherActivity);
    }

    @Test
    public void signagePlaysIgnoresTouchAndBackAndStopsWhenItsPolicyIsRemoved() {
        kioskWithFiles(playlist("digitalsignage"));
        assertNotNull(player());
        assertTrue(WallpaperManager2.isSignageActive());
        device.step("touch");
        device.step("back");
        device.step("wait:15");
        assertEquals(List.of("first.png", "second.png", "clip.mp4", "first.png"), shown().subList(0, 4));
        assertNotNull(player());

        enrolled.queue("InstallPolicy", installPolicy(filesPolicy()));
        until(() -> !DeviceUtil.isDigitalSignageInstalled());
        device.step("wait:5");
        assertTrue(device.top() instanceof LauncherActivity);
        device.step("wait:30");
        assertTrue(device.top() instanceof LauncherActivity);
    }

    @Test
    public void backgroundMusicIsFetchedFromTheServerAndPlaysUnderThePlaylist() throws Exception {
        Files.write(new File(files, "21").toPath(), new byte[]{'I', 'D', '3', 4, 0, 0, 0, 0, 0, 0});
        kioskWithFiles(playlist("digitalsignage", ",\"PlayBackgroundMusic\":true,\"BackgroundMusicId\":21,\"BackgroundMusicName\":\"tune.mp3\""));
        device.step("wait:5");
        assertTrue(enrolled.server.records.stream().anyMatch(r -> r.startsWith("GET /get_music_url/?fileid=21")));
        assertTrue(new File(DeviceUtil.getStoragePath("/Screensaver/", "tune.mp3")).exists());
        assertNotNull(player());
        assertTrue(player().bgmPlayer.isPlaying());
    }

    @Test
    public void signageMusicTheServerLacksAtFirstIsFetchedAgainOnceItIsThere() throws Exception {
        new File(files, "21").delete();
        kioskWithFiles(playlist("digitalsignage", ",\"PlayBackgroundMusic\":true,\"BackgroundMusicId\":21,\"BackgroundMusicName\":\"tune.mp3\""));
        // the server has no file 21 yet: the music's download fails
        device.step("wait:30");
        assertNull(player().bgmPlayer);
        // once the server has it, the next image asks for it again
        Files.write(new File(files, "21").toPath(), new byte[]{'I', 'D', '3', 4, 0, 0, 0, 0, 0, 0});
        device.step("wait:20");
        assertTrue(new File(DeviceUtil.getStoragePath("/Screensaver/", "tune.mp3")).exists());
        assertTrue(player().bgmPlayer.isPlaying());
    }

    @Test
    public void sleepModeOneBlanksTheScreenAfterItsNumberOfLoops() {
        kioskWithFiles(playlist("digitalsignage", ",\"SleepMode\":1,\"SleepLoop\":1"));
        device.step("wait:40");
        assertEquals(List.of("first.png", "second.png", "clip.mp4", "first.png", "second.png", "clip.mp4"), shown());
        ScreenSaverActivity player = player();
        assertEquals(View.GONE, player.imageView.getVisibility());
        assertEquals(0f, player.getWindow().getAttributes().screenBrightness, 0f);
    }

    @Test
    public void screenSaverInfoReappliesTheStoredPlaylistSoFilesThatCameLaterPlay() throws Exception {
        enrolled.queue("InstallPolicy", installPolicy(playlist("kioskscreensaver")));
        device.startProcess();
        until(DeviceUtil::isKioskScreensaverAvailable);
        device.step("wait:30");
        assertNull(player());

        // the files come onto the device afterwards; the app's next process is asked for the screensaver's state
        new File(dir).mkdirs();
        for (int i = 0; i < 3; i++) Files.copy(new File(files, String.valueOf(11 + i)).toPath(), new File(dir, NAMES[i]).toPath());
        WallpaperManager2.screensaverInstance = null;
        enrolled.queue("ScreenSaverInfo", null);
        until(() -> enrolled.server.devices.get("udid-7").replies.stream().anyMatch(reply -> reply.containsKey("ScreenSaverInfo")));
        // the user unlocks the kiosk: the idle countdown starts
        device.step("broadcast:android.intent.action.USER_PRESENT");
        device.step("wait:25");
        assertNotNull(player());
    }

    @Test
    public void wallpaperPolicySetsTheSystemWallpaperFromTheServersImage() throws Exception {
        Files.write(new File(files, "41").toPath(), png(0x3366cc));
        enrolled.queue("InstallPolicy", "{\"Policies\":[{\"PayloadIdentifier\":\"wp-1\",\"PayloadContent\":[{\"PayloadType\":"
                + "\"com.velvivel.android.wallpaper\",\"PayloadIdentifier\":\"wp-1\",\"MobileImgId\":\"41\",\"TabImgId\":\"41\"}]}]}");
        device.startProcess();
        for (int i = 0; i < 100 && !DeviceWallpaper.wallpapers.containsKey(WallpaperManager.FLAG_SYSTEM); i++) {
            device.settle(Duration.ofMillis(100));
        }
        assertEquals(0xff3366cc, DeviceWallpaper.wallpapers.get(WallpaperManager.FLAG_SYSTEM).getPixel(1, 1));
        assertTrue(enrolled.server.records.stream().anyMatch(r -> r.startsWith("GET /getwallpaper?wallpaperId=41&UDID=udid-7")));
    }
}
