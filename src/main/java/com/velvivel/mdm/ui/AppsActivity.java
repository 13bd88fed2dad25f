/*
 * Lists managed apps stored as JSON under "managedApps", showing whether each is up to date, and
 * routes a tap either to a store install or to InstallAppActivity. onCreate clears the first-run
 * flags and sets up the toolbar. onResume rebuilds the list on every resume, so install state
 * refreshes after returning from an install. Each JSON entry becomes a DownloadTask whose fields
 * onAppClicked reads back.
 */
package com.velvivel.mdm.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.velvivel.hexnodemdm.R;
import com.velvivel.mdm.VelvivelApplication;

import androidx.appcompat.app.AppCompatActivity;

import app.agent.task.AppManager;
import app.agent.task.DownloadTask;
import app.util.PreferenceStore;
import app.util.DeviceUtil;
import app.action.ManagedAppAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The type Apps activity.
 */
public class AppsActivity extends AppCompatActivity {
    public ListView appList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apps);
        // Opening this screen marks first run as done: isFirstTime becomes false and isFirstHit
        // becomes 0, both written in one batch.
        PreferenceStore prefs = PreferenceStore.create(VelvivelApplication.context);
        prefs.beginBatch();
        prefs.putBoolean("isFirstTime", false);
        prefs.putInt("isFirstHit", 0);
        prefs.commit();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        if (toolbar != null) toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        AppManager appManager = new AppManager(VelvivelApplication.context);
        JSONArray apps = new JSONArray();
        String managedApps = PreferenceStore.create(VelvivelApplication.context).getString("managedApps", null);
        // Missing or unparsable JSON leaves the array empty, so the list shows no apps.
        if (managedApps != null) {
            try {
                apps = new JSONArray(managedApps);
            } catch (Exception e) {
                Log.e("PolicyDataManager", "getPrefDataList: ", e);
            }
        }
        ArrayList<DownloadTask> appDownloadTaskList = new ArrayList<>();
        // An entry missing identifier, name, type, appId or appUrl is logged and skipped; version
        // defaults to "" and versionCode to -1.
        for (int index = 0, size = apps.length(); index < size; index++) {
            try {
                JSONObject app = apps.getJSONObject(index);
                String identifier = app.getString("identifier");
                String version = DeviceUtil.getJsonOptString(app, "version", "");
                int versionCode = DeviceUtil.getJsonInt(app, "versionCode", -1);
                String appName = app.getString("name");
                String category = app.getString("type");
                // Checks the installed package against the stored version name and code to decide
                // whether the app counts as installed.
                boolean isInstalled = appManager.isAppUpToDate(identifier, version, versionCode);
                String appId = app.getString("appId");
                String appUrl = app.getString("appUrl");
                // onAppClicked later reads fileName, destPath and mimeType from this object, so
                // the constructor's argument order decides which JSON value each field holds.
                appDownloadTaskList.add(new DownloadTask(
                        appName, identifier, category, isInstalled,
                        appId, appUrl, version, versionCode));
            } catch (Exception e) {
                Log.e("PolicyDataManager", "getManagedAppList: ", e);
            }
        }
        ManagedAppAdapter appAdapter = new ManagedAppAdapter(this, R.id.app_list, appDownloadTaskList);
        appList = (ListView) findViewById(R.id.app_list);
        appList.setAdapter(appAdapter);
        appList.setOnItemClickListener(this::onAppClicked);
    }

    public void onAppClicked(AdapterView<?> parent, View view, int position, long id) {
        DownloadTask downloadTask = (DownloadTask) parent.getItemAtPosition(position);
        AppManager appManager = new AppManager(this);
        // A fileName of "store" or "1" means a store app, installed through destPath; anything
        // else opens InstallAppActivity with mimeType passed as "appId".
        if (downloadTask.fileName.equals("store") || downloadTask.fileName.equals("1")) {
            appManager.installPlayStoreApp(downloadTask.destPath);
        } else {
            Intent i = new Intent(this, InstallAppActivity.class);
            i.putExtra("appId", downloadTask.mimeType);
            startActivity(i);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
