/*
 * Runs at launch to route the user onward. On first run it measures the screen diagonal and stores
 * it, disables LauncherActivity when kiosk mode is off, and records a migrated account name from a
 * setup-wizard intent. It then takes one of three paths. It starts AfwSetupActivity for a result,
 * or re-enables the launcher when opened from the kiosk service notification, or starts whatever
 * activity DeviceUtil resolves from the launch intent. Every path except the wizard finishes at
 * once; in the wizard path onActivityResult passes the wizard's result code back to this
 * activity's own caller and then finishes.
 */
package com.velvivel.mdm.ui;

import android.accounts.Account;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import com.velvivel.hexnodemdm.R;

import androidx.appcompat.app.AppCompatActivity;

import app.gcm.FcmRegistrar;
import app.util.AfwUtil;
import app.util.DeviceUtil;
import app.util.PrefKeys;
import app.util.KioskUtil;
import app.util.PreferenceStore;

import java.util.Locale;

import me.pushy.sdk.Pushy;

public class SplashActivity extends AppCompatActivity {

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the one used when AfwSetupActivity is started below, so only the
        // wizard's result is forwarded; any other request code is ignored and the activity stays
        // open.
        if (requestCode == 1) {
            this.setResult(resultCode);
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Start listening for push notifications
        if(FcmRegistrar.shouldUsePushy(this))
            Pushy.listen(this);

        // A stored 0.0 means the size was never measured, so this block runs once. A failed
        // measurement writes -1.0 rather than 0.0, so that value also does not match this check.
        if (PreferenceStore.getInstance().getDouble("displaySize", 0.0) == 0.0) {
            PreferenceStore store = PreferenceStore.getInstance();
            double size = getDisplaySize();
            // Both copies are written between beginBatch and commit so they are saved together;
            // either editor can be null and is then skipped.
            store.beginBatch();
            SharedPreferences.Editor userEditor = store.editor;
            if (userEditor != null) {
                userEditor.putString("displaySize", String.valueOf(size));
            }
            // Also kept in device protected storage for keys stored there
            if (PrefKeys.isKnownKey("displaySize")) {
                SharedPreferences.Editor deviceProtectedEditor = store.protectedEditor;
                if (deviceProtectedEditor != null) {
                    deviceProtectedEditor.putString("displaySize", String.valueOf(size));
                }
            }
            // Without this commit the values put on the editors above are not saved.
            store.commit();
        }
        //splash screen layout
        setContentView(R.layout.activity_splash);

        // With kiosk mode off, the LauncherActivity component is disabled; DONT_KILL_APP keeps
        // this process running while the component state changes.
        if(!((new KioskUtil()).isKioskModeEnabled2(this)))
        {
            ComponentName disabledLauncher = new ComponentName(getApplicationContext(), LauncherActivity.class);
            PackageManager pm = getPackageManager();
            pm.setComponentEnabledSetting(disabledLauncher, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        }
        // The account name is saved under "afw_account_migrated" only when the intent comes from
        // the setup wizard and a migrated account already exists.
        if (AfwUtil.isSetupWizardIntent(getIntent()) && AfwUtil.getMigratedAccount(this) != null) {
            Account account = AfwUtil.getAccountFromIntent(getIntent());
            if (account != null) {
                PreferenceStore ps = new PreferenceStore(this.getApplicationContext());
                ps.putString("afw_account_migrated", account.name);
            }
        }


        // The wizard is shown only to a device that is not yet device owner, has not finished
        // post-provisioning and has no migrated account; this activity waits for its result
        // instead of finishing.
        if (AfwUtil.isSetupWizardIntent(getIntent()) &&
                !DeviceUtil.isDeviceOwner(this) &&
                !AfwUtil.isPostProvDone(this) &&
                AfwUtil.getMigratedAccount(this) == null) {
            Intent setupWizardIntent = new Intent(this, AfwSetupActivity.class);
            setupWizardIntent.putExtras(getIntent().getExtras());
            startActivityForResult(setupWizardIntent, 1);
        } else if("KioskServiceNotification".equals(getIntent().getStringExtra("from"))){
            (new KioskUtil()).enableLauncherActivity(this);
            finish();
        }else{
            // Open the activity resolved from the launch intent
            Class nextActivity = DeviceUtil.resolveStartActivity(getIntent(), 0);
            if (nextActivity != null)
                this.startActivity(new Intent(this, nextActivity));
            this.finish();
        }
    }

    // Screen diagonal in inches rounded to two decimals, or -1 when it cannot be read
    private double getDisplaySize() {
        // Hold the squared width and height in inches so the catch block can return early while
        // the final rounding stays outside the try.
        double widthSquared;
        double heightSquared;
        try {
            Display defaultDisplay = getWindowManager().getDefaultDisplay();
            defaultDisplay.getMetrics(new DisplayMetrics());
            Point point = new Point();
            // getRealSize is called by reflection to get the full pixel size of the display; if
            // the method is missing or fails, the catch returns -1.0.
            Display.class.getMethod("getRealSize", Point.class).invoke(defaultDisplay, point);
            // Orientation value 1 is Configuration.ORIENTATION_PORTRAIT; in any other orientation
            // the x and y sizes are swapped before being paired with the dpi values.
            boolean portrait = getResources().getConfiguration().orientation == 1;
            int width = portrait ? point.x : point.y;
            int height = portrait ? point.y : point.x;
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // Pixels divided by dots per inch gives inches along each axis, for example 1080 px at
            // 400 xdpi is 2.7 in.
            widthSquared = Math.pow(width / metrics.xdpi, 2.0);
            heightSquared = Math.pow(height / metrics.ydpi, 2.0);
        } catch (Exception e) {
            Log.d("SplashActivity", "getDisplaySize: exception in getting screen size");
            return -1.0;
        }
        // Locale.US forces a dot as the decimal separator so parseDouble can read the text back.
        // Example: 2.7 in by 4.8 in gives sqrt(7.29 + 23.04) = sqrt(30.33) ≈ 5.507, formatted as
        // "5.51" and returned as 5.51.
        return Double.parseDouble(String.format(Locale.US, "%.2f", Double.valueOf(Math.sqrt(widthSquared + heightSquared))));
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
