/*
 * Asks the user to allow this app's VPN, then starts the VPN service. startVpn requests the system
 * consent intent. When none is needed, it calls onActivityResult itself as if the user accepted;
 * otherwise it launches the dialog, and the result returns to onActivityResult, which sends the
 * start command. The optional message extra sets the mode: with a message, the activity shows the
 * text, schedules a reminder and closes once the service is started; without one, it waits for the
 * service-stopped broadcast, opens the start activity and closes.
 */
package com.velvivel.mdm.ui;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velvivel.hexnodemdm.R;
import com.velvivel.mdm.service.HexVpnService;

import androidx.appcompat.app.AppCompatActivity;

import app.util.DeviceUtil;

public class VpnActivationActivity extends AppCompatActivity
{
    /**
     * Disabled while a consent request is pending; re-enabled whenever starting fails or is
     * refused.
     */
    public Button vpnButton;
    /**
     * Null when the activity was opened without the message extra. Its presence decides whether
     * the activity closes after a start or on the stopped broadcast.
     */
    public String message;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vpn_activation);

        TextView vpnMessage = findViewById(R.id.vpn_activation_message);

        vpnButton = findViewById(R.id.startVpnButton);

        IntentFilter filter = new IntentFilter("com.velvivel.mdm.vpn.service.stopped");
        registerReceiver(stoppedReceiver, filter);

        message = getIntent().getStringExtra("message");
        if (message != null) {
            vpnMessage.setText(message);
            // A reminder is scheduled only in message mode.
            DeviceUtil.scheduleVpnReminder(this, -1L);
        }
    }

    @Override
    public void onDestroy()
    {
        if (stoppedReceiver != null) {
            unregisterReceiver(stoppedReceiver);
        }
        super.onDestroy();
    }

    public BroadcastReceiver stoppedReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent.getAction().equals("com.velvivel.mdm.vpn.service.stopped")) {
                // In message mode the broadcast is ignored, because the activity closes after a
                // successful start instead.
                if (message == null) {
                    Class<?> activityClass = DeviceUtil.getStartActivityClass();
                    if (activityClass != null) {
                        startActivity(new Intent(VpnActivationActivity.this, activityClass));
                    }
                    finish();
                }
            }
        }
    };

    /**
     * VpnService.prepare returns null when consent was already given, so the success path is taken
     * directly. Otherwise the dialog's result arrives in onActivityResult under the same request
     * code.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void startVpn(View view)
    {
        Log.i("VpnActivationActivity", "Switch on");
        vpnButton.setEnabled(false);

        Intent prepare = VpnService.prepare(this);

        if (prepare == null) {
            Log.e("VpnActivationActivity", "Prepare done");
            onActivityResult(159, RESULT_OK, null);
        }
        else {
            Log.i("VpnActivationActivity", "Start intent=" + prepare);
            try {
                startActivityForResult(prepare, 159);
            }
            catch (Throwable ex) {
                Log.e("VpnActivationActivity", ex.toString() + "\n" + Log.getStackTraceString(ex));
                // A failed launch is reported as a cancel, so the button becomes usable again.
                onActivityResult(159, RESULT_CANCELED, null);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only this request code with an OK result starts the service. Any other result, including
        // a refusal, re-enables the button.
        if (requestCode == 159 && resultCode == RESULT_OK) {
            try {
                HexVpnService.sendStartCommand(this);

                if (message != null) {
                    finish();
                }
            }
            catch (Exception e) {
                Log.e("VpnActivationActivity", e.toString() + "\n" + Log.getStackTraceString(e));
                vpnButton.setEnabled(true);
            }
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
            vpnButton.setEnabled(true);
        }
    }
}
