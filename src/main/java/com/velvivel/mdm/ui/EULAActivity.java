/*
 * Shows the EULA from an HTML string resource. On Next it records acceptance and moves to the next
 * setup screen, chosen by work-app, AFW and device-owner state.
 */
package com.velvivel.mdm.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.velvivel.hexnodemdm.R;
import com.velvivel.mdm.views.ArrowButton;

import app.ui.handlers.VelvivelBaseActivity;
import app.util.AfwUtil;
import app.util.DeviceUtil;
import app.util.PreferenceStore;

public class EULAActivity extends VelvivelBaseActivity {
    public TextView eulaText;
    public ArrowButton nextButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eula);

        eulaText = (TextView) findViewById(R.id.eula_text);
        nextButton = (ArrowButton) findViewById(R.id.eula_btn_next);

        eulaText.setText(Html.fromHtml(getResources().getString(R.string.eulaString)));

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled on the first tap, so acceptance and navigation run once.
                nextButton.setEnabled(false);
                PreferenceStore.create(EULAActivity.this).putBoolean("acceptEula", true);
                // A work app with the afw flag set that is not device owner goes to
                // DeviceUtil.getStartActivity(4) inside the AFW setup wizard and to
                // getStartActivity(11) otherwise; every other case goes to the sync screen.
                if (DeviceUtil.isWorkApp(EULAActivity.this) && PreferenceStore.create(getApplicationContext()).getBoolean("afw", false) && !DeviceUtil.isDeviceOwner(EULAActivity.this)) {
                    if (AfwUtil.isAfwSetupWizard(EULAActivity.this))
                        startActivityAndFinish(EULAActivity.this, DeviceUtil.getStartActivity(4));
                    else
                        startActivityAndFinish(EULAActivity.this, DeviceUtil.getStartActivity(11));
                } else {
                    startActivityAndFinish(EULAActivity.this, DeviceUtil.getSyncServiceClass());
                }
            }
        });

        hideStatusBar();
    }


    /**
     * A null class only finishes, so this screen still closes when no next screen is configured.
     */
    public static void startActivityAndFinish(EULAActivity activity, Class cls) {
        if (cls != null) {
            Intent nextScreen = new Intent(activity, cls);
            activity.startActivity(nextScreen);
        }

        activity.finish();
    }
}
