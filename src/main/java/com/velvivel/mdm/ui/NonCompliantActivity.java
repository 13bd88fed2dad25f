/*
 * Requests the device's compliance summary from the enrollment job or service when the screen is
 * created, and shows it when the reply arrives. onCreate finds the views, shows the progress
 * header and sends an APIREQUEST with the url complianceinfo and the stored DeviceId. The reply
 * reaches onResult through the receiver field; onResult takes the data object, keeps it in
 * complianceData and passes it to showCompliance, which sets the counts and status icons.
 */
package com.velvivel.mdm.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.JobIntentService;

import com.velvivel.hexnodemdm.R;
import com.velvivel.mdm.jobService.EnrollmentJobService;
import com.velvivel.mdm.service.EnrollmentService;

import app.action.ResultCallbackReceiver;
import app.ui.handlers.VelvivelBaseActivity;
import app.util.PreferenceStore;

import org.json.JSONObject;

public class NonCompliantActivity extends VelvivelBaseActivity implements ResultCallbackReceiver.ResultListener {

    /**
     * Latest compliance data; it stays empty until a status 200 reply is parsed.
     */
    public JSONObject complianceData = new JSONObject();

    public TextView missingAppText;
    public TextView blacklistAppText;
    public TextView passwordText;
    public LinearLayout headerProgress;
    public TextView appComplianceText;

    /**
     * Fills in the app counts and picks the alert or mark icons. The app line gets the alert icon
     * when either count is above zero, and the password line gets it when
     * passcode_compliant_profile is false. Example: 0 missing and 2 blacklisted apps give the
     * alert icon on the app line.
     */
    public void showCompliance(JSONObject complianceData){
        try {
            int miisingAppCount = complianceData.getInt("missing_app_count");
            int blockedAppCount = complianceData.getInt("blacklist_app_count");

            missingAppText.setText(miisingAppCount + " missing mandatory app(s)");
            blacklistAppText.setText(blockedAppCount + " black listed app(s) present");

            if(miisingAppCount > 0 || blockedAppCount > 0){
                appComplianceText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.alert,0,0,0);
            } else {
                appComplianceText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.mark,0,0,0);
            }

            // A missing or non-boolean key throws to the catch after the app lines have already
            // been updated.
            boolean isPasswordCompliant = complianceData.getBoolean("passcode_compliant_profile");

            if(isPasswordCompliant) {
                passwordText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.mark, 0, 0, 0);
            } else {
                passwordText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.alert, 0, 0, 0);
            }
        } catch (Exception ex) {
            Log.e("NonCompliantActivity", "processCompliance: ", ex);
        }

    }

    /**
     * Kept as a field and passed with the request so the service can report back to onResult.
     */
    public ResultCallbackReceiver receiver;

    @Override
    public void onResult(final int resultCode, final Bundle resultData) {

        // Code 0 only logs; code 1 carries the statusCode and the response.
        switch (resultCode) {
            case 0:
                Log.d("NonCompliantActivity", "Service is running");
                break;
            case 1:
                Log.d("NonCompliantActivity" ,"Service is finished");
                final int statusCode = resultData.getInt("statusCode");

                // Status codes other than 200 and 500 leave the progress header showing.
                if (statusCode == 200) {
                    try {
                        // The response must be an object with a data member. Any parse failure is
                        // ignored and leaves the progress header visible.
                        complianceData = new JSONObject(resultData.getString("response")).getJSONObject("data");
                        showCompliance(complianceData);
                        headerProgress.setVisibility(View.GONE);
                    } catch (Exception ignored) {
                    }
                } else if (statusCode == 500) {
                    // On a network error the header is hidden but keeps its space, unlike the GONE
                    // used on success.
                    headerProgress.setVisibility(View.INVISIBLE);
                    showAlert("Network error occurred");
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_non_compliant);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        appComplianceText = (TextView) findViewById(R.id.txt_app_compliance);
        missingAppText = (TextView) findViewById(R.id.txt_missing_app);
        blacklistAppText = (TextView) findViewById(R.id.txt_blacklist_app);
        passwordText = (TextView) findViewById(R.id.txt_password);
        headerProgress = (LinearLayout) findViewById(R.id.linlaHeaderProgress);

        // Stays visible until onResult hides it.
        headerProgress.setVisibility(View.VISIBLE);

        receiver = new ResultCallbackReceiver(new Handler());
        // Replies to the request below are handled by this activity's onResult.
        receiver.listener = this;

        try {
            JSONObject params = new JSONObject();
            PreferenceStore mPrefs = PreferenceStore.create(getApplicationContext());
            // Sends -1 as the DeviceId when none is stored.
            params.put("DeviceId", mPrefs.getString("DeviceId", "-1"));

            Intent intent = new Intent("com.velvivel.mdm.APIREQUEST");
            intent.putExtra("parameter", params.toString());
            intent.putExtra("receiver", receiver);
            intent.putExtra("url", "complianceinfo");
            // Same routing as the message requests: a queued job from Android O, a direct service
            // start before it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                JobIntentService.enqueueWork(this, EnrollmentJobService.class, 927541, intent);
            } else {
                intent.setClass(this, EnrollmentService.class);
                startService(intent);
            }
        } catch (Exception ex) {
            Log.e("NonCompliantActivity", "getCompliancedata: ", ex);
        }
    }
}
