package com.velvivel.mdm.ui;

import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.velvivel.mdm.VelvivelApplication;
import com.velvivel.mdm.receivers.VelvivelDeviceAdminReceiver;
import com.velvivel.mdm.service.DisableTouchService;
import com.velvivel.mdm.service.KioskForegroundService;
import com.velvivel.mdm.views.GridAutofitLayoutManager;

import app.action.AppAdapter;
import app.action.DragSwapCallback;
import app.action.PageFragmentAdapter;
import app.agent.task.AppItem;
import app.agent.task.AppManager;
import app.agent.task.DownloadTask;
import app.kiosk.KioskState;
import app.kiosk.util.KioskHelper;
import app.log.AppLogger;
import app.ui.callback.ItemClickListener;
import app.ui.callback.ViewTapListener;
import app.ui.handlers.LostModeClickListener;
import app.util.DeviceUtil;
import app.util.KioskUtil;
import app.util.LauncherUtil;
import app.util.PreferenceStore;

import java.util.ArrayList;
import java.util.List;

/**
 * The kiosk home screen: shows the kiosk policy's items (apps, web links, file shortcuts,
 * folders, Settings, Messages, App Catalog) and launches them. While it is shown, kiosk mode is on:
 * it starts the enforcement service and tells it when the launcher is in front, and it leaves
 * kiosk mode when the exit password was accepted.
 */
public class LauncherActivity extends AppCompatActivity implements ViewTapListener, ItemClickListener {
    public static final String TAG = "LauncherActivity";
    public static final String PASSWORD_EXIT_ACTION = "com.velvivel.mdm.KIOSK_PASSWORD_EXIT";
    // server command KioskExit; the command handler reports the new state itself
    public static final String REMOTE_EXIT_ACTION = "com.velvivel.mdm.KIOSK_REMOTE_EXIT";

    public static boolean activityInForeground = false;
    public static boolean isLauncherVisible = false;
    public static boolean isTorchOn = false;
    public static Camera torchCamera;
    // packages whose download has finished but whose install is not yet reported
    public static ArrayList<String> downloadedPackages = new ArrayList<>();
    public static ArrayList<String> installFailedPackages = new ArrayList<>();
    // set active by the kiosk service once it runs
    public static KioskState statusObservable = new KioskState();
    public static Handler launchHandler = new Handler(Looper.getMainLooper());
    public static Runnable autoLaunchTask = () -> launchDefaultApp();

    // used by the remote-app install dialog
    public Runnable pendingAction;
    public Dialog pendingDialog;
    public Button installButton;
    public Boolean remoteInstallPending = Boolean.FALSE;
    public DownloadTask appDownloader;
    public ProgressBar downloadProgress;

    public FrameLayout rootLayout;
    public ImageView wallpaperView;
    public RecyclerView recyclerView;
    public ViewPager viewPager;
    private Button lostModeButton;
    public AppAdapter adapter;
    public List<AppItem> items = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getApplicationContext();
        rootLayout = new FrameLayout(this);
        wallpaperView = new ImageView(this);
        wallpaperView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        rootLayout.addView(wallpaperView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        downloadProgress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        downloadProgress.setVisibility(View.GONE);
        setContentView(rootLayout);

        // Showing the kiosk home screen is what kiosk mode is.
        if (KioskUtil.isHasKioskPolicy(context)) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_kiosk_mode", true).apply();
            PreferenceStore.create(context).putBoolean("isLauncherActive", true);
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(PASSWORD_EXIT_ACTION);
        filter.addAction(REMOTE_EXIT_ACTION);
        filter.addAction("com.velvivel.mdm.OVERLAY_TAP_EVENT");
        filter.addAction("com.velvivel.mdm.REFRESH_LAUNCHER");
        filter.addAction("com.velvivel.mdm.POLICY_APPLIED");
        filter.addAction("com.velvivel.mdm.PACKAGE_BLOCKED");
        filter.addAction("com.velvivel.launcher.refresh.icons");
        filter.addAction("com.velvivel.launcher.stop");
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(launcherReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(launcherReceiver, filter);
        }

        startKioskServices();
        KioskUtil.processDisableTouch();
        loadItems();
        startLockTaskIfEnabled();
        scheduleLaunch();
        KioskUtil.updateKioskState(context, KioskUtil.getInstance().isKioskModeEnabled2(context), 3002);
    }

    @Override
    public void onResume() {
        super.onResume();
        activityInForeground = true;
        isLauncherVisible = true;
        KioskUtil.showFloatingIcon(false);
        if (KioskUtil.hasKioskPolicyChange(this)) {
            loadItems();
        }
        Intent resumed = new Intent("com.velvivel.mdm.events.ACTIVITY_RESUMED");
        resumed.setPackage(getPackageName());
        sendBroadcast(resumed);
    }

    @Override
    public void onPause() {
        super.onPause();
        activityInForeground = false;
        isLauncherVisible = false;
        Context context = getApplicationContext();
        if (KioskUtil.getInstance().isKioskModeEnabled2(context)) {
            // the service enforces kiosk mode while another screen is in front
            Intent paused = new Intent("com.velvivel.mdm.events.ACTIVITY_PAUSED");
            paused.setPackage(getPackageName());
            paused.putExtra("haveRecentClass", KioskUtil.isRecentButtonEnabled(context));
            sendBroadcast(paused);
            if (KioskUtil.isFloatingSettingsEnabled()) {
                KioskUtil.showFloatingIcon(true);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            unregisterReceiver(launcherReceiver);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onBackPressed() {
        // Back never leaves the kiosk home screen.
    }

    /**
     * Paginated launchers show LauncherFragment pages; the others one grid, which can be
     * rearranged and folded into folders when the custom launcher is on.
     */
    public void loadItems() {
        Context context = getApplicationContext();
        String wallPaper = PreferenceStore.create(context).getString("wallPaper", "");
        if (wallPaper != null && !wallPaper.equals("")) {
            Glide.with(this).load(wallPaper).into(wallpaperView);
        }
        if (recyclerView != null) {
            rootLayout.removeView(recyclerView);
        }
        if (viewPager != null) {
            rootLayout.removeView(viewPager);
        }
        rootLayout.removeView(lostModeButton);
        items = new AppManager(context).loadKioskApps(context, true);
        if (LauncherUtil.isPaginationEnabled(context)) {
            LauncherUtil.indexItems(items);
            viewPager = new ViewPager(this);
            viewPager.setId(View.generateViewId());
            viewPager.setAdapter(new PageFragmentAdapter(getSupportFragmentManager(), this, LauncherUtil.getKioskPageCount(context)));
            rootLayout.addView(viewPager, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            boolean editable = LauncherUtil.isCustomLauncherEnabled(context);
            recyclerView = new RecyclerView(this);
            recyclerView.setLayoutManager(new GridAutofitLayoutManager(this, LauncherUtil.dpToPx((int) (1.5 * LauncherUtil.getAppIconSize(context))), RecyclerView.VERTICAL, false, true));
            adapter = new AppAdapter(this, items, this, editable, -1);
            recyclerView.setAdapter(adapter);
            if (editable) {
                new ItemTouchHelper(new DragSwapCallback(adapter)).attachToRecyclerView(recyclerView);
            }
            rootLayout.addView(recyclerView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // In lockdown only the lost-mode options (Wi-Fi, mobile data) stay reachable.
        if (KioskUtil.isKioskLockDownEnabled(context)) {
            lostModeButton = new Button(this);
            lostModeButton.setText("Options");
            lostModeButton.setOnClickListener(new LostModeClickListener(this));
            rootLayout.addView(lostModeButton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    @Override
    public void fragmentTapEvent(View v) {
        // An empty cell was tapped: nothing to launch.
    }

    @Override
    public void onItemSelected(AppItem appItem) {
        launchItem(null, appItem, items.indexOf(appItem));
    }

    @Override
    public void onItemClicked(View view, AppItem appItem, int pos) {
        launchItem(view, appItem, pos);
    }

    @Override
    public void onItemsChanged(int id, int startingPosition, List<AppItem> changedItems) {
        LauncherUtil.updateItemPositions(changedItems, id, startingPosition, this);
    }

    public void launchItem(View view, AppItem item, int position) {
        if (item == null) {
            return;
        }
        Context context = getApplicationContext();
        try {
            switch (item.type) {
                case 2:
                    Intent web = new Intent(this, WebViewActivity.class);
                    web.putExtra("url", String.valueOf(item.url));
                    web.putExtra("name", String.valueOf(item.name));
                    startActivity(web);
                    break;
                case 4:
                    TransparentSettingsActivity.startSettingsActivity("customSettings", Boolean.TRUE);
                    break;
                case 5:
                    startActivity(new Intent(this, MessageActivity.class));
                    break;
                case 8:
                    KioskHelper.openFile(context, item.path, item.shortcutType, item.openWith, item.appId);
                    break;
                case 9:
                    LauncherUtil.showFolderDialog(this, this, view != null ? view : rootLayout, item, position, adapter, this);
                    break;
                case 10:
                    startActivity(new Intent(this, AppCatalogActivity.class));
                    break;
                case 11:
                    break;
                default:
                    if (item.componentName != null) {
                        startActivity(item.createLaunchIntent(this));
                        KioskUtil.setLaunchedApp(context, item.componentName.getPackageName());
                        KioskUtil.sendResetTempAppTimer(context);
                    }
                    break;
            }
        } catch (Exception e) {
            AppLogger.error(TAG, "launchItem", e);
        }
    }

    /**
     * Lock task mode (device owner only) keeps the user in this app and the kiosk apps.
     */
    public void startLockTaskIfEnabled() {
        Context context = getApplicationContext();
        if (!KioskUtil.isLockTaskModeEnabled(context) || !DeviceUtil.isDeviceOwner(context)) {
            return;
        }
        try {
            ArrayList<String> packages = new ArrayList<>();
            packages.add(getPackageName());
            for (AppItem item : items) {
                if (item.componentName != null && !packages.contains(item.componentName.getPackageName())) {
                    packages.add(item.componentName.getPackageName());
                }
            }
            DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
            dpm.setLockTaskPackages(new ComponentName(this, VelvivelDeviceAdminReceiver.class), packages.toArray(new String[0]));
            startLockTask();
        } catch (Exception e) {
            AppLogger.error(TAG, "startLockTask", e);
        }
    }

    /**
     * Leaves kiosk mode: the flag goes off, the enforcement stops, the home screen goes back to
     * the device's own launcher and the server is told.
     */
    public void exitKiosk(int exitType, boolean report) {
        Context context = getApplicationContext();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_kiosk_mode", false).apply();
        PreferenceStore preferenceStore = PreferenceStore.create(context);
        preferenceStore.putLong("kioskExitTime", System.currentTimeMillis());
        preferenceStore.putInt("kioskExitType", exitType);
        preferenceStore.putBoolean("isLauncherActive", false);
        launchHandler.removeCallbacks(autoLaunchTask);
        stopService(new Intent(context, KioskForegroundService.class));
        stopService(new Intent(context, DisableTouchService.class));
        KioskUtil.showFloatingIcon(false);
        if (KioskUtil.isLockTaskModeEnabled(context) && DeviceUtil.isDeviceOwner(context)) {
            try {
                stopLockTask();
            } catch (Exception ignored) {
            }
        }
        if (DeviceUtil.isDeviceOwner(context)) {
            KioskUtil.setLauncherForDeviceOwner(context, false);
        } else {
            KioskUtil.disableLauncherSettings(context);
        }
        if (report) {
            KioskUtil.updateKioskState(context, false, exitType);
        }
        finish();
    }

    public BroadcastReceiver launcherReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            AppLogger.debug(TAG, "onReceive", action);
            if (PASSWORD_EXIT_ACTION.equals(action)) {
                exitKiosk(3003, true);
            } else if (REMOTE_EXIT_ACTION.equals(action)) {
                exitKiosk(3006, false);
            } else if ("com.velvivel.mdm.OVERLAY_TAP_EVENT".equals(action)) {
                // a tap on the block screen brings the kiosk home screen back
                KioskUtil.restartLauncher(context);
            } else if ("com.velvivel.mdm.PACKAGE_BLOCKED".equals(action)) {
                // the service has closed an app that the kiosk policy does not allow
                if (KioskUtil.isBlockedPackageShown(context)) {
                    Toast.makeText(context, "Blocked: " + intent.getStringExtra("pkg_name"), Toast.LENGTH_SHORT).show();
                }
            } else if ("com.velvivel.launcher.stop".equals(action)
                    && !KioskUtil.isHasKioskPolicy(context)) {
                // the kiosk policy was removed
                exitKiosk(3004, true);
            } else {
                loadItems();
                sendBroadcast(new Intent("com.velvivel.hexnodemdm.fragmentrefresh").setPackage(getPackageName()));
            }
        }
    };

    public static void startKioskServices() {
        Context context = VelvivelApplication.context;
        try {
            ContextCompat.startForegroundService(context, new Intent(context, KioskForegroundService.class));
        } catch (Exception e) {
            AppLogger.error(TAG, "startKioskServices", e);
        }
    }

    /**
     * Opens the policy's default app after its launch time (seconds), unless the launcher is
     * left before.
     */
    public static void scheduleLaunch() {
        Context context = VelvivelApplication.context;
        launchHandler.removeCallbacks(autoLaunchTask);
        String defaultApp = KioskUtil.getKioskDefaultApp(context);
        if (defaultApp == null || defaultApp.equals("") || defaultApp.equals("0")
                || !KioskUtil.getInstance().isKioskModeEnabled2(context)) {
            return;
        }
        launchHandler.postDelayed(autoLaunchTask, KioskUtil.getKioskDefaultAppLaunchTime(context) * 1000L);
    }

    public static void launchDefaultApp() {
        Context context = VelvivelApplication.context;
        try {
            if (!activityInForeground || !KioskUtil.getInstance().isKioskModeEnabled2(context)) {
                return;
            }
            String defaultApp = KioskUtil.getKioskDefaultApp(context);
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(defaultApp);
            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                KioskUtil.setLaunchedApp(context, defaultApp);
            }
        } catch (Exception e) {
            AppLogger.error(TAG, "launchDefaultApp", e);
        }
    }
}
