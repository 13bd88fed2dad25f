/*
 * Asks whether the device is personal or corporate, stores the answer as deviceOwnership (2 for
 * corporate, 1 otherwise) and opens the sync screen in a fresh task.
 */
package com.velvivel.mdm.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;

import com.velvivel.hexnodemdm.R;

import androidx.appcompat.app.AppCompatActivity;

import app.util.DeviceUtil;
import app.util.PreferenceStore;

public class DeviceOwnershipActivity extends AppCompatActivity {
    public RadioGroup ownershipGroup;
    public Button continueButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_ownership);

        continueButton = (Button) findViewById(R.id.btn_continue);
        ownershipGroup = (RadioGroup) findViewById(R.id.radioOwnership);

        // Personal is preselected, so a choice exists whenever Continue is pressed.
        ownershipGroup.check(findViewById(R.id.radioPersonal).getId());
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled first, so a second tap cannot store the answer and launch again before
                // finish.
                continueButton.setEnabled(false);
                int ownership;

                if (ownershipGroup.getCheckedRadioButtonId() == findViewById(R.id.radioCorporate).getId()) {
                    ownership = 2;
                } else {
                    ownership = 1;
                }

                PreferenceStore.create(getApplicationContext()).putInt("deviceOwnership", ownership);

                startSyncActivity();
            }
        });
    }

    private void startSyncActivity() {
        Class syncService = DeviceUtil.getSyncServiceClass();
        if (syncService != null) {
            Intent nextScreen = new Intent(this, syncService);
            // NEW_TASK with CLEAR_TASK clears the existing task, so back cannot return here; the
            // activity finishes even when no sync class is configured.
            nextScreen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(nextScreen);
        }
        finish();
    }

    /**
     * Back is ignored, so Continue is the only way forward.
     */
    @Override
    public void onBackPressed() {
    }
}
