/*
 * Lists the mandatory apps that are not yet installed and keeps the user on this screen until none
 * remain. Each resume queries the list again, refreshes the adapter, finishes once the list is
 * empty and decides from KioskUtil whether skipping is allowed. An exit receiver, active only
 * between onResume and onPause, closes the screen on a remote kiosk exit, or on a launcher stop
 * when no kiosk policy applies.
 */
package com.velvivel.mdm.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velvivel.hexnodemdm.R;

import app.action.MandatoryAppListAdapter;
import app.ui.callback.ScrollCallbackMarker;
import app.agent.task.AppItem;
import app.util.DeviceUtil;
import app.util.KioskUtil;

import java.io.File;
import java.util.List;

public class MandatoryAppsDialogActivity extends AppCompatActivity implements ScrollCallbackMarker{


    public RecyclerView appList;
    /**
     * Refilled on every onResume; its size controls back navigation and finishing.
     */
    public List<AppItem> mandatoryApps;
    public File apkFile;
    public String apkFileName;
    public Button skipButton;
    public LinearLayout skipButtonLayout;
    public MandatoryAppListAdapter appAdapter;

    @Override
    public void onBackPressed() {
        // Back is ignored while any app is still missing.
        if (mandatoryApps.size() <= 0) {
            super.onBackPressed();
        }
    }

    //Receiver for exit broadcaste
    public BroadcastReceiver exitReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // A launcher stop closes this screen only without a kiosk policy; a remote kiosk exit
            // always does.
            if(intent.getAction().equals("com.velvivel.launcher.stop")){
                if (!KioskUtil.isHasKioskPolicy(context)) {
                    finish();
                }
            } else if (intent.getAction().equals("com.velvivel.mdm.KIOSK_REMOTE_EXIT")) {
                finish();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mandatory_apps_dialog);

        // Initial list for the adapter; onResume replaces it straight away.
        mandatoryApps = DeviceUtil.getNotInstalledMandatoryApps(this);
        skipButtonLayout = (LinearLayout) findViewById(R.id.skip_button_layout);
        skipButton = (Button) findViewById(R.id.skip_button);



        appList = (RecyclerView) findViewById(R.id.recycler_view);
        appList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        appList.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));

        // The activity is passed twice, as context and as the scroll callback it implements.
        appAdapter = new MandatoryAppListAdapter(this, mandatoryApps, this);
        appList.setAdapter(appAdapter);

        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so the receiver is active only while the
        // screen is in front.
        if(exitReceiver != null) {
            unregisterReceiver(exitReceiver);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter exitFilter = new IntentFilter();
        exitFilter.addAction("com.velvivel.mdm.KIOSK_REMOTE_EXIT");
        exitFilter.addAction("com.velvivel.launcher.stop");
        // From API 33 the export flag is passed; RECEIVER_NOT_EXPORTED limits the receiver to
        // broadcasts from this app and the system.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(exitReceiver, exitFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(exitReceiver, exitFilter);
        }
        // When installing mandatory apps is enforced, the skip button is hidden and only
        // installing every app or an exit broadcast closes the screen.
        if(KioskUtil.isInstallMandatoryApps(this)) {
            skipButtonLayout.setVisibility(View.GONE);
        } else {
            skipButtonLayout.setVisibility(View.VISIBLE);
        }
        // Querying again here picks up installs made since the last resume.
        mandatoryApps = DeviceUtil.getNotInstalledMandatoryApps(this);
        if(mandatoryApps.size() <= 0) {
            finish();
        } else {
            // The adapter's list is swapped directly and the whole list is redrawn.
            appAdapter.apps = mandatoryApps;
            appAdapter.notifyDataSetChanged();
        }
    }

}
