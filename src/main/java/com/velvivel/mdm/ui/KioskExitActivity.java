/*
 * Shows a password prompt for leaving kiosk mode and keeps it in front until the user cancels,
 * fails or passes the check. A correct password sends the exit broadcast and finishes at once.
 * Cancel and a wrong password finish through TouchController with a delay, first turning
 * optimization back on when the launcher is not in front and the kiosk policy is active. onResume
 * hides the shared blocking overlay and records whether it was showing, and onPause shows it again
 * unless the password was accepted or the prompt was opened over the launcher.
 */
package com.velvivel.mdm.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.velvivel.hexnodemdm.R;
import com.velvivel.mdm.VelvivelApplication;

import app.util.DeviceUtil;
import app.util.TouchController;
import app.util.KioskServiceUtil;
import app.util.KioskUtil;

public class KioskExitActivity extends AppCompatActivity {

    /**
     * Whether the blocking overlay was visible when this screen resumed; onPause reads it to
     * decide if the overlay must be shown again.
     */
    public boolean savedExitFlag = false;
    /**
     * Set only after a correct password, so the following onPause leaves the overlay hidden.
     */
    public boolean passwordAccepted = false;
    /**
     * Copied from the starting intent's "isActivityInForeground" extra, false when absent; when
     * true the overlay is not restored on pause.
     */
    public boolean activityInForeground = false;
    /**
     * Static, so it reflects the latest instance: true from onResume until the next onPause.
     */
    public static boolean isResumed = false;
    /**
     * Wall-clock milliseconds at onCreate, used to ignore a leave hint that arrives within 500 ms
     * of creation.
     */
    public long createdTimeMillis = 0l;
    /**
     * Static flag that lets the next onPause skip the relaunch; onPause clears it again, so it
     * covers one pause only.
     */
    public static boolean configurationChanging = false;
    /**
     * The overlay's blockedPackage captured in onResume and written back before the overlay is
     * shown in onPause.
     */
    public String savedState = null;
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        TouchController.finishWithDelay(this);
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // skip the relaunch in onPause during configuration change
        configurationChanging = true;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kiosk_exit);

        // A value of exactly -1 means the read failed and leaves the window flags unchanged; a
        // light bar below M also keeps its flags.
        final double brightness = DeviceUtil.getStatusBarLuminance(getApplicationContext());

        // reading brightness failed
        if (brightness == -1) {
            Log.d("KioskExitActivity", "onCreate: exception in getting illuminance of status Bar ");
        }
        // status bar is not light
        else if (brightness < 0.5) {
            getWindow().getDecorView().setSystemUiVisibility(0);
        }
        // status bar is light and SDK supports light status bar, hence change text color
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        Intent startingIntent = getIntent();
        activityInForeground = startingIntent.getBooleanExtra("isActivityInForeground", false);
        // Lets the prompt appear over the lock screen and dismiss the keyguard.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        // Read once at creation, so a password changed while the prompt is open is not picked up.
        final String password = KioskUtil.getKioskPassword(getApplicationContext());
        final EditText passwordField = (EditText) findViewById(R.id.edittext);
        Button cancelButton = (Button) findViewById(R.id.cancelButton);
        Button exitButton = (Button) findViewById(R.id.exitButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Optimization is switched off in onPostResume; it is turned back on here only
                // when the launcher is not in front, kiosk mode is enabled and not suspended, and
                // a kiosk policy is present.
                if (!LauncherActivity.activityInForeground && KioskUtil.getInstance().isKioskModeEnabled2(getApplicationContext()) && !KioskUtil.isKioskSuspended(getApplicationContext()) &&
                        KioskUtil.getInstance().isHasKioskPolicy(VelvivelApplication.context))
                    KioskUtil.setOptimize(true);
                TouchController.finishWithDelay(KioskExitActivity.this);
            }
        });

        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Exact, case-sensitive comparison with the kiosk password read in onCreate.
                if (passwordField.getText().toString().equals(password)) {
                    Intent exitIntent = new Intent("com.velvivel.mdm.KIOSK_PASSWORD_EXIT");
                    sendBroadcast(exitIntent);
                    // Set before finish so the onPause that follows does not re-show the overlay.
                    passwordAccepted = true;
                    finish();
                } else {
                    // Applies KioskUtil's temporary block before the prompt closes, so each wrong
                    // entry ends this prompt and the user must open it again to retry.
                    KioskUtil.blockTemporarily(getApplicationContext(), true, 3000);
                    Toast.makeText(KioskExitActivity.this, "incorrect password", Toast.LENGTH_SHORT).show();
                    if (!LauncherActivity.activityInForeground && KioskUtil.getInstance().isKioskModeEnabled2(getApplicationContext()) && !KioskUtil.isKioskSuspended(getApplicationContext()) &&
                            KioskUtil.getInstance().isHasKioskPolicy(VelvivelApplication.context))
                        KioskUtil.setOptimize(true);
                    TouchController.finishWithDelay(KioskExitActivity.this);
                }
            }
        });
        TouchController.enableTouch(this);
        createdTimeMillis = System.currentTimeMillis();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Brings this screen back with REORDER_TO_FRONT when it lost window focus while staying
        // alive, but not when finishing or during a configuration change.
        if (!isFinishing() && !configurationChanging && !hasWindowFocus()) {
            Intent intent = new Intent(KioskExitActivity.this, KioskExitActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        }
        configurationChanging = false;
        isResumed = false;
        // show notifier if exit flag is true and launcher is not currently in foreground
        if (savedExitFlag && !activityInForeground && !passwordAccepted &&
                (KioskServiceUtil.blockingOverlay != null) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || DeviceUtil.isNotifierBlockRequired(this))) {

            // Restores the content saved in onResume. The notifier is hidden on resume when the
            // SDK is Q+ or blocking is required, and it is shown again here under the same condition.
            KioskServiceUtil.blockingOverlay.blockedPackage = savedState;
            KioskServiceUtil.blockingOverlay.show();
        }
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        // Keeps optimization off while the prompt is visible; the cancel and wrong-password paths
        // may switch it on again.
        KioskUtil.setOptimize(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        isResumed = true;
        if ((KioskServiceUtil.blockingOverlay != null) &&
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || DeviceUtil.isNotifierBlockRequired(this))) {
            // store notifier visibility and hide the blocker
            savedExitFlag = KioskServiceUtil.blockingOverlay.overlayShown;
            savedState = KioskServiceUtil.blockingOverlay.blockedPackage;
            KioskServiceUtil.blockingOverlay.hide();
        } else {
            savedExitFlag = false;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Moving the prompt to the background closes it.
        if (!isFinishing()) {
            TouchController.finishWithDelay(this);
        }
    }

    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Leave hints within 500 ms of creation are ignored; later ones close the prompt.
        if (System.currentTimeMillis() - createdTimeMillis > 500) {
            TouchController.finishWithDelay(this);
        }
    }
}
