/*
 * Handles the end of device provisioning. It reads the admin extras bundle from the launching
 * intent, watches the global device_provisioned setting, runs the post-provisioning task and, if
 * the task succeeds, starts the follow-up screen. On both return paths the activity finishes with
 * RESULT_OK, so the caller sees the same result whether or not the task succeeded.
 */
package com.velvivel.mdm;

import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.provider.Settings;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.velvivel.hexnodemdm.R;
import app.policy.MdmContentObserver;
import app.util.AfwUtil;

/* Runs the post-provisioning task with the provisioning admin extras
 * and launches the screen that follows it */
public class PolicyCompliance extends AppCompatActivity {

    public String LOG_TAG = "PolicyCompliance";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_policy_compliance);

        Intent intent = getIntent();
        // The bundle is null when the intent carries no admin extras, and it is passed unchanged
        // to both AfwUtil calls.
        PersistableBundle bundle = intent.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);

        try {
            // The observer is also notified for descendant URIs. A failure to register is only
            // logged, and provisioning continues.
            ContentObserver contentObserver = MdmContentObserver.getInstance(new Handler(Looper.getMainLooper()));
            getContentResolver().registerContentObserver(Settings.Global.getUriFor("device_provisioned"), true, contentObserver);
        } catch (Exception e) {
            Log.e(LOG_TAG, "exception registerContentObserver: ",e);
        }

        boolean success = AfwUtil.executePostProvisioningTask(this, bundle);
        // When the task fails, the follow-up screen is skipped but the result is still RESULT_OK.
        if(!success) {
            setResult(PolicyCompliance.RESULT_OK);
            finish();
            return;
        }
        Intent result = AfwUtil.getPostProvisioningLaunchIntent(this, bundle);

        // A null launch intent is logged, and the activity finishes without starting anything.
        if(result != null)
            startActivity(result);
        else Log.e("PolicyCompliance", "not launching, null intent ");

        setResult(PolicyCompliance.RESULT_OK);
        finish();
    }
}
