/*
 * Answers a provisioning-mode request at once by returning RESULT_OK with EXTRA_PROVISIONING_MODE
 * set to the fully managed device mode. The layout is set, but the activity finishes inside
 * onCreate, so the user is never offered a choice.
 */
package com.velvivel.mdm;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.velvivel.hexnodemdm.R;

public class SelectionActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selection);
        Log.e("SelectionActivity", "onCreate: " );
        Intent result = new Intent();
        result.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_MODE,
                DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE);
        setResult(Activity.RESULT_OK, result);
        finish();
    }

}
