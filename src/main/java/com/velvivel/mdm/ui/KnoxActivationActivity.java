/*
 * Drives the license activation step of enrollment. The continue button starts activation and
 * shows a progress dialog, and a receiver registered for the whole life of the activity waits for
 * the result. Either license status broadcast with error code 0 marks the license activated and
 * hands over to launchNextActivity, which finishes setup, starts FCM registration and opens the
 * next screen. Any other outcome dismisses the progress dialog and shows a failure toast, leaving
 * the user here to try again.
 */
package com.velvivel.mdm.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.velvivel.hexnodemdm.R;

import app.kiosk.util.VelvivelHelper;
import app.gcm.FcmRegistrar;
import app.ui.handlers.VelvivelBaseActivity;
import app.util.DeviceUtil;

public class KnoxActivationActivity extends VelvivelBaseActivity {

    public Button continueButton;
    public KnoxLicenseReceiver knoxReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_knox_activation);
        // Registered in onCreate and unregistered in onDestroy, so results still arrive while the
        // activity is paused; a registration failure is only logged.
        knoxReceiver = new KnoxLicenseReceiver();
        try {
            IntentFilter knoxIntentFilter = new IntentFilter();
            knoxIntentFilter.addAction("com.samsung.android.knox.intent.action.LICENSE_STATUS");
            knoxIntentFilter.addAction("com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS");
            registerReceiver(knoxReceiver,knoxIntentFilter);
        } catch (Exception e) {
            Log.d("KnoxActivationActivity", "registerDevice Exception");
        }
        continueButton = (Button) findViewById(R.id.btn_continue);

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The progress dialog stays up until the receiver gets a status broadcast.
                showProgress("Please wait...", true);
                VelvivelHelper.activateLicense();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (knoxReceiver != null)   unregisterReceiver(knoxReceiver);
        } catch (Exception e) {
            Log.d("KnoxActivationActivity", "exception in unregister knox receiver");
        }
    }

    /**
     * Handles the Knox license activation results
     */
    public class KnoxLicenseReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            try {
                String action = intent.getAction();
                // Dismissed first so it closes on success, failure or a later exception alike.
                dismissProgress();
                //Knox License
                if (action != null){
                    if (action.equals("com.samsung.android.knox.intent.action.LICENSE_STATUS")) {
                        // A missing extra reads as -1 and counts as failure.
                        int errorCode = intent.getIntExtra("com.samsung.android.knox.intent.extra.LICENSE_ERROR_CODE", -1);
                        Log.d("KnoxActivationActivity", "onReceive: licence "+errorCode);
                        // Only this action shows a success toast; the other success path continues
                        // without one.
                        if (errorCode == 0) {
                            Toast.makeText(context, R.string.knox_success_msg, Toast.LENGTH_SHORT).show();
                            VelvivelHelper.setLicenseActivated(true);
                            launchNextActivity(KnoxActivationActivity.this);
                            // Returns before the failure toast below, which every other path
                            // reaches.
                            return;
                        }
                    }
                    else if(action.equals("com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS")) {
                        int errorCode = intent.getIntExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_ERROR_CODE", -1);
                        Log.d("KnoxActivationActivity", "onReceive: licence "+errorCode);
                        if (errorCode == 0) {
                            VelvivelHelper.setLicenseActivated(true);
                            launchNextActivity(KnoxActivationActivity.this);
                            return;
                        }
                    }
                }
                // Reached for a null action, an unknown action or a nonzero code.
                Toast.makeText(context, R.string.knox_fail_msg, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Log.d("KnoxActivationActivity", "onReceive exception");
            }
        }
    }

    /**
     * Finishes setup, applies enrollment settings and starts FCM registration in this order, then
     * opens the class returned by DeviceUtil.getNextActivity. The activity finishes even when
     * there is no next class or starting it throws.
     */
    public static void launchNextActivity(KnoxActivationActivity activity) {
        DeviceUtil.completeKnoxSetup();
        DeviceUtil.applyEnrollmentSettings(activity);
        FcmRegistrar.startRegistration(activity.getApplicationContext());
        Class<?> homeActivity = DeviceUtil.getNextActivity();
        if (homeActivity != null) {
            Intent nextActivity = new Intent(activity, homeActivity);
            try {
                activity.startActivity(nextActivity);
            } catch (Exception e) {
                Log.d("KnoxActivationActivity", "startActivity exception");
            }
        }
        activity.finish();
    }
}
