/*
 * Runs after managed provisioning completes, passing the admin extras bundle from the provisioning
 * intent to AfwUtil. If the post-provisioning task reports it already ran, the activity just
 * closes. Otherwise it starts the launch intent when there is one, and it finishes in every case.
 */
package com.velvivel.mdm.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import app.util.AfwUtil;

public class PostProvisioningActivity extends AppCompatActivity {
    public String tag = PostProvisioningActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(this.tag, "onCreate: ");
        PersistableBundle adminBundle = (PersistableBundle) getIntent().getParcelableExtra("android.app.extra.PROVISIONING_ADMIN_EXTRAS_BUNDLE");
        boolean postProvTaskExecuted = AfwUtil.executePostProvisioningTask(this, adminBundle);
        if (!postProvTaskExecuted) {
            Log.d(this.tag, "onCreate: provisioning already done");
            finish();
            return;
        }
        Intent launchIntent = AfwUtil.getPostProvisioningLaunchIntent(this, adminBundle);
        if (launchIntent != null) {
            startActivity(launchIntent);
        }
        finish();
    }
}
