/*
 * Shows a screen that starts Android work provisioning, either a managed profile or a fully
 * managed device, or offers to remove the work package once a profile exists. onResume picks the
 * title and text from two checks, in order: whether a work profile is already provisioned, then
 * the global DEVICE_PROVISIONED flag. The Continue handler set in onCreate repeats the same checks
 * to pick its action. launchProvisioning builds the platform provisioning intent with the admin
 * component and an extras bundle, then starts it for a result that onActivityResult turns into a
 * toast.
 */
package com.velvivel.mdm.ui;

import android.accounts.Account;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.provider.Settings;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.velvivel.hexnodemdm.R;
import com.velvivel.mdm.receivers.VelvivelDeviceAdminReceiver;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.handlers.AfwSetupCancelListener;
import app.ui.handlers.AfwProvisionClickListener;
import app.util.PreferenceStore;
import app.util.DeviceUtil;
import app.util.AesEncryptor;
import app.util.AfwUtil;

/**
 * Activity to provision the phone to work profile.
 */
public class AfwSetupActivity extends AppCompatActivity {

    public Button continueButton;
    public TextView titleText;
    public TextView descriptionText;

    /**
     * Builds and fires a provisioning intent for the given platform action; requestCode comes back
     * in onActivityResult, where only 1 and 2 produce a toast.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void launchProvisioning(String userAction, int requestCode) {
        Intent intent = new Intent(userAction);

        // From Android M on, the admin is named by its receiver component; older releases get only
        // the package name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            intent.putExtra("android.app.extra.PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME", VelvivelDeviceAdminReceiver.getComponentName(this));
        } else {
            intent.putExtra("android.app.extra.PROVISIONING_DEVICE_ADMIN_PACKAGE_NAME", this.getPackageName());
        }

        // Admin extras bundle, filled either from stored preferences or from the setup wizard
        // intent, and attached to the provisioning intent below.
        PersistableBundle extras = new PersistableBundle();

        Intent callingIntent = this.getIntent();
        Account account = null;
        // Not launched by the setup wizard: enrollment details are copied from preferences, with
        // 0, null, or afwtype 1 as defaults when nothing is stored.
        if(!AfwUtil.isSetupWizardIntent(callingIntent)){
            Log.d("AfwSetupActivity","Not an synchromous authentication");
            Log.d("AfwUtil", "get server extraaa  caaallleddd");
            PreferenceStore prefs = new PreferenceStore(getApplicationContext());
            extras.putString("MdmServer", DeviceUtil.getServerHost());
            extras.putString("UDID", DeviceUtil.getUdid(this));
            extras.putInt("UserId", prefs.getInt("UserId", 0));
            extras.putInt("RequestId", prefs.getInt("RequestId", 0));
            extras.putString("UserName", prefs.getString("UserName", null));
            extras.putString("Email", prefs.getString("Email", null));
            extras.putInt("deviceOwnership", prefs.getInt("deviceOwnership", 0));
            extras.putInt("afwtype", prefs.getInt("afwtype", 1));
            extras.putString("api_key", DeviceUtil.getApiKey(this));
            extras.putString("aes_api_key", AesEncryptor.getApiKey());
            // Stored as the string "true" or "false", not as a boolean, defaulting to "false".
            extras.putString("isEncryptedServer", String.valueOf(prefs.getBoolean("isEncryptedServer", false)));
        }else{
            // Setup wizard path: the account from the calling intent, if any, is passed as the
            // account to migrate, an extra the platform accepts from Lollipop MR1.
            account = AfwUtil.getAccountFromIntent(callingIntent);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                if (account != null) {
                    Log.d("AfwSetupActivity","setting accountToMigrate");
                    intent.putExtra("android.app.extra.PROVISIONING_ACCOUNT_TO_MIGRATE", account);
                }
            }
            if (AfwUtil.isSetupWizardIntent(callingIntent)) {
                // The wizard flag is copied as the string "true" or "false", defaulting to "false"
                // when the intent lacks it.
                String isSetupWizard = Boolean.toString(callingIntent.getBooleanExtra("is_setup_wizard", false));
                extras.putString("is_setup_wizard",isSetupWizard);
                account = AfwUtil.getAccountFromIntent(callingIntent);
                if (account != null) {
                    extras.putString("account_name",account.name);
                }

            }
        }

        if (extras.size() > 0) {
            intent.putExtra("android.app.extra.PROVISIONING_ADMIN_EXTRAS_BUNDLE", extras);
        }

        // Only fully managed device provisioning asks to keep every preinstalled system app
        // enabled; profile provisioning leaves the platform default.
        if (userAction.equals("android.app.action.PROVISION_MANAGED_DEVICE") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            Log.d("AfwSetupActivity","Enable all system app extra");
            intent.putExtra("android.app.extra.PROVISIONING_LEAVE_ALL_SYSTEM_APPS_ENABLED", true);
        }

        // resolveActivity returns null when no component handles the action; then nothing starts
        // and only a log line is written, so onActivityResult is never called for this request.
        if (intent.resolveActivity(getPackageManager()) == null) {
            Log.d("AfwSetupActivity","no handler for this package");
        } else {
            Log.d("AfwSetupActivity","starting activity");
            startActivityForResult(intent, requestCode);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes go to the superclass so its own result handling still runs.
        if (requestCode == 1 || requestCode == 2) {
            if (resultCode == RESULT_OK) {
                Toast.makeText(this, "Provisioning done.", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "Provisioning failed.", Toast.LENGTH_SHORT).show();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_afw_setup);

        // These views are kept in fields because onResume rewrites their text on every resume.
        continueButton = (Button) findViewById(R.id.btn_continue);
        descriptionText = (TextView) findViewById(R.id.lbl_afwsetup);
        titleText = (TextView) findViewById(R.id.lbl_afw_title);

        continueButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Once a work profile exists, Continue asks to uninstall com.velvivel.mdm.work
                // instead of provisioning again.
                if (DeviceUtil.isAfwProfileProvisioned(AfwSetupActivity.this)) {
                    Intent deleteAfwIntent = new Intent(Intent.ACTION_DELETE);
                    deleteAfwIntent.setData(Uri.parse("package:com.velvivel.mdm.work"));
                    startActivity(deleteAfwIntent);
                } else {
                    // The setting reads 0 while the device has not finished its first setup; a
                    // missing value is also treated as 0, meaning not provisioned.
                    boolean deviceProvisioned = Settings.Global.getInt(getContentResolver(),
                            Settings.Global.DEVICE_PROVISIONED, 0) != 0;
                    // On a device still in initial setup, a non-cancelable dialog asks first; its
                    // two listeners receive this activity and handle continue or cancel.
                    if (!deviceProvisioned) {
                        AfwSetupActivity activity = AfwSetupActivity.this;
                        ContextThemeWrapper wrapper = new ContextThemeWrapper(activity, R.style.Theme_AlertDialog);
                        new AlertDialog.Builder(wrapper).setMessage(R.string.afw_work_device_prompt_msg)
                                .setCancelable(false).setPositiveButton("Continue", new AfwProvisionClickListener(activity))
                                .setNegativeButton("Cancel", new AfwSetupCancelListener(activity)).create().show();
                    } else {
                        // On an already set up device, only a work profile is provisioned, with
                        // request code 1.
                        launchProvisioning("android.app.action.PROVISION_MANAGED_PROFILE", 1);
                    }
                }
            }
        });


        // The feature check is only logged; it does not disable the button or change the text.
        boolean supported = this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MANAGED_USERS);
        if (!supported) {
            Log.d("AfwSetupActivity","this device has no support");
        } else {
            Log.d("AfwSetupActivity","supported");
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        // Same decision order as the click handler, so the text shown matches what Continue will
        // do: provisioned profile first, then unprovisioned device, then profile setup.
        if (DeviceUtil.isAfwProfileProvisioned(this)) {
            titleText.setText("Enrollment completed");
            descriptionText.setText("A work profile has been configured on this device. You can continue using Acme Agent app with the work badge. This app will uninstall when you tap Continue.");
        } else {
            boolean deviceProvisioned = Settings.Global.getInt(getContentResolver(),
                    Settings.Global.DEVICE_PROVISIONED, 0) != 0;
            if (!deviceProvisioned) {
                titleText.setText("Setup Work Device");
                descriptionText.setText(R.string.afw_work_device_msg);
            } else {
                titleText.setText("Setup Work Profile");
                descriptionText.setText(R.string.afw_msg);
            }
        }
    }
}
