/*
 * Rings the device on the alarm stream, looping the default or a random ringtone, with a
 * notification and RingActivity shown while it rings. The player, AudioManager, ringing flag and
 * saved volume are all static, so every caller shares one ringer. getInstance creates the player
 * on first use and loads a ringtone whenever nothing is ringing. startRinging raises the alarm
 * volume and starts playback, scheduleStop sets a timed broadcast, and stopRinging restores the
 * volume and clears the player, notification and activity.
 */
package app.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.velvivel.mdm.VelvivelApplication;
import com.velvivel.mdm.receivers.HexAlarmReceiver;
import com.velvivel.mdm.ui.RingActivity;

import java.io.IOException;
import java.util.Random;

public class RingDevice {
    public static boolean ringing;
    public static RingDevice instance;
    public static MediaPlayer player;
    public static AudioManager audioManager;
    /**
     * Alarm volume recorded by startRinging before raising it, and restored by stopRinging.
     */
    public static int savedVolume;

    /**
     * The instance is created only together with the player. The ringtone is reloaded only when
     * not ringing, so a call during ringing does not reset the playing player.
     */
    public static RingDevice getInstance() {
        if (player == null) {
            instance = new RingDevice();
            player = new MediaPlayer();
            audioManager = (AudioManager) VelvivelApplication.context.getSystemService(
                    Context.AUDIO_SERVICE);
        }
        if (!ringing) prepareRingtone();
        return instance;
    }

    /**
     * Returns null when there is no cursor. An empty cursor makes nextInt(0) throw, which is
     * caught and also yields null. The cursor is closed in every case.
     */
    public static Uri getRandomRingtone() {
        Context context = VelvivelApplication.context;
        Uri ringtoneUri = null;
        RingtoneManager ringtoneManager = new RingtoneManager(context);
        Cursor cursor = null;
        Random random = new Random();
        try {
            if (ringtoneManager.getCursor() == null) {
                return null;
            } else {
                cursor = ringtoneManager.getCursor();
                int rPos;
                do {
                    rPos = random.nextInt(cursor.getCount());
                } while (ringtoneManager.getRingtoneUri(rPos) == null);
                ringtoneUri = ringtoneManager.getRingtoneUri(rPos);
            }
        } catch (Exception e) {
            Log.d("RingDeviceUtil",
                    "getRandomRingtone: Exception in getting the random Ringtone");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return ringtoneUri;
    }

    /**
     * Sets the source, alarm stream and looping in that order, before startRinging calls
     * prepare(). If no URI is found at all, the method returns before reset(), and the player
     * keeps its previous state.
     */
    public static void prepareRingtone() {
        Context context = VelvivelApplication.context;
        try {
            Uri ringtoneUri = RingtoneManager.getActualDefaultRingtoneUri(context,
                    RingtoneManager.TYPE_RINGTONE);
            if (ringtoneUri == null) {
                ringtoneUri = getRandomRingtone();
            }
            if (ringtoneUri == null) return;
            player.reset();
            player.setDataSource(context, ringtoneUri);
            player.setAudioStreamType(AudioManager.STREAM_ALARM);
            player.setLooping(true);

        } catch (Exception e) {
            Log.e("RingDeviceUtil", "startRingDevice: ", e);
            // If the default ringtone fails to load, one random ringtone is tried instead.
            Uri ringtoneUri = getRandomRingtone();
            if (ringtoneUri == null) return;
            player.reset();
            try {
                player.setDataSource(context, ringtoneUri);
            } catch (IOException ioException) {
                ioException.printStackTrace();
            }
            player.setAudioStreamType(AudioManager.STREAM_ALARM);
            player.setLooping(true);
        }
    }

    public boolean startRinging(String payload) {
        try {
            boolean ringtoneChanged = false;
            if (ringing) {
                // stopRinging resets the player, which removes its source, so the ringtone must be
                // loaded again before prepare().
                stopRinging();
                ringtoneChanged = true;
            }
            if (ringtoneChanged) {prepareRingtone();}
            player.prepare();
            // When this runs after a stop, stopRinging has already put the original volume back,
            // so the value saved here is still the user's level.
            savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
            int percent = 75;
            int loudVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
            int newVolume = KioskUtil.calculatePercent(loudVolume, percent);
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, newVolume, 0);

            // The flag is set before playback starts; any exception up to here returns false.
            ringing = true;
            player.start();
            Intent intent = new Intent(VelvivelApplication.context, RingActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("actionPayload", payload);
            // This notification id is the one stopRinging cancels.
            DeviceUtil.sendNotification(VelvivelApplication.context, "Ringing...", intent, 7247363);
            try {
                Context context = VelvivelApplication.context;
                Intent ringingIntent = new Intent(context, RingActivity.class);
                ringingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ringingIntent.putExtra("actionPayload", payload);
                context.startActivity(ringingIntent);
            } catch (Exception e) {
                // A failed activity launch is only logged; the ring still counts as started.
                Log.e("RingDeviceUtil", "startRingActivity: ", e);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Fires a broadcast to HexAlarmReceiver delay milliseconds from now. Reusing request code 5004
     * with the same intent gives the same PendingIntent, so a new call replaces the earlier alarm.
     */
    public void scheduleStop(long delay) {
        long time = System.currentTimeMillis() + delay;
        try {
            Context context = VelvivelApplication.context;
            AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent alarmIntent = new Intent(context, HexAlarmReceiver.class);
            alarmIntent.setAction("com.velvivel.mdm.REMOTE_RING");

            PendingIntent stopIntent = PendingIntent.getBroadcast(context, 5004, alarmIntent, 0);
            if (alarmMgr != null) {
                // From KitKat on, set() may be deferred, so setExact keeps the time precise.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    alarmMgr.setExact(AlarmManager.RTC_WAKEUP, time, stopIntent);
                } else {
                    alarmMgr.set(AlarmManager.RTC_WAKEUP, time, stopIntent);
                }
            }
        } catch (Exception e) {
            Log.e("RingDeviceUtil", "setAlarmToStopRinging: ", e);
        }
    }

    public boolean stopRinging() {
        try {
            // The flag is cleared before any step that can throw, so it reads false even when this
            // returns false.
            ringing = false;
            audioManager.setStreamVolume(
                    AudioManager.STREAM_ALARM, savedVolume, 0);
            player.stop();
            // After reset() the player has no source, which is why getInstance and startRinging
            // load the ringtone again.
            player.reset();
            DeviceUtil.cancelNotification(7247363);
            Intent finishRingActivity = new Intent("com.velvivel.mdm.FINISH_RING_ACTIVITY");
            VelvivelApplication.context.sendBroadcast(finishRingActivity);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
