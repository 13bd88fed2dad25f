package com.velvivel.mdm;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.UserManager;
import android.preference.PreferenceManager;

import com.velvivel.mdm.host.DeviceRunner;
import com.velvivel.mdm.ui.AdminActivationActivity;
import com.velvivel.mdm.ui.DeviceOwnershipActivity;
import com.velvivel.mdm.ui.EULAActivity;
import com.velvivel.mdm.ui.EnrollmentActivity;
import com.velvivel.mdm.ui.IntroScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.HashMap;

import app.util.PreferenceStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's start (Application, direct boot, channels) and the launcher's routing by stored state. */
@RunWith(RobolectricTestRunner.class)
public class StartJobTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void newDeviceStartsAtTheIntroWithItsNotificationChannels() {
        DeviceRunner device = new DeviceRunner(new HashMap<>());
        device.start();

        assertEquals(IntroScreenActivity.class, device.top().getClass());
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        for (String channel : new String[]{"serviceChannel", "HexLocationNotificationChannel", "VelvivelSyncChannel", "VelvivelMessagingChannel"}) {
            assertNotNull(channel, manager.getNotificationChannel(channel));
        }
        assertFalse(VelvivelApplication.directBootMode);
    }

    @Test
    public void launcherOpensTheFirstScreenWhoseStepIsNotDone() {
        DeviceRunner device = new DeviceRunner(new HashMap<>());
        PreferenceStore prefs = PreferenceStore.create(app);
        prefs.putBoolean("isIntroScreenOpened", true);
        device.start();
        assertEquals(EULAActivity.class, device.top().getClass());

        prefs.putBoolean("acceptEula", true);
        device.start();
        assertEquals(DeviceOwnershipActivity.class, device.top().getClass());

        prefs.putInt("deviceOwnership", 2);
        device.start();
        assertEquals(EnrollmentActivity.class, device.top().getClass());

        prefs.putBoolean("Enrolled", true);
        device.start();
        assertEquals(AdminActivationActivity.class, device.top().getClass());
    }

    @Test
    public void lockedStartWaitsForTheUnlockBeforeInitialising() throws Exception {
        shadowOf((UserManager) app.getSystemService(Context.USER_SERVICE)).setUserUnlocked(false);
        PreferenceManager.getDefaultSharedPreferences(app.createDeviceProtectedStorageContext())
                .edit().putInt("directBootVersion", 1).commit();

        startApplication();
        assertTrue(VelvivelApplication.directBootMode);

        shadowOf((UserManager) app.getSystemService(Context.USER_SERVICE)).setUserUnlocked(true);
        app.sendBroadcast(new Intent(Intent.ACTION_USER_UNLOCKED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(VelvivelApplication.directBootMode);
    }

    /** A second start of the Application class, as the system does for a new process. */
    private void startApplication() throws Exception {
        VelvivelApplication second = new VelvivelApplication();
        Method attach = Application.class.getDeclaredMethod("attach", Context.class);
        attach.setAccessible(true);
        attach.invoke(second, app.getBaseContext());
        second.onCreate();
    }
}
