package com.velvivel.mdm.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import androidx.core.content.ContextCompat;

import app.kiosk.util.RestrictionHelper;
import app.log.AppLogger;
import app.util.DeviceUtil;
import app.util.PreferenceStore;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * VPN service that blocks network access for restricted apps.
 */
@TargetApi(14)
public class HexVpnService extends VpnService {
    /**
     * VpnService that blocks traffic. Its tunnel routes all IPv4 addresses and nothing reads the
     * descriptor, so packets from apps sent into it never leave the device.
     */
    private static final String TAG = "HexVpnService";
    public ParcelFileDescriptor vpnInterface = null;
    public PreferenceStore prefs;

    /**
     * Static wrapper that lets the delayed Runnable in onRevoke stop this instance.
     */
    public static void stopVpnFromService(HexVpnService vpnService) {
        vpnService.stopVpnService();
    }

    /**
     * A reload is sent only while restriction data exists. startForegroundService requires the
     * service to call startForeground, which onStartCommand does on Android O and later.
     */
    public static void sendReloadCommand(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (RestrictionHelper.getRestrictionData() != null) {
                Intent intent = new Intent(context, HexVpnService.class);
                intent.putExtra("Command", VpnCommand.reload);
                ContextCompat.startForegroundService(context, intent);
                AppLogger.debug("HexVpnService: reload");
            }
        }
    }

    public static void sendStartCommand(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Log.d(TAG, "start");
            Intent intent = new Intent(context, HexVpnService.class);
            intent.putExtra("Command", VpnCommand.start);
            ContextCompat.startForegroundService(context, intent);
        }
    }

    /**
     * Stop also goes through startForegroundService, so onStartCommand still posts its
     * notification before stopping.
     */
    public static void sendStopCommand(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Log.d(TAG, "stop");
            Intent intent = new Intent(context, HexVpnService.class);
            intent.putExtra("Command", VpnCommand.stop);
            ContextCompat.startForegroundService(context, intent);
        }
    }

    /**
     * Returns the tunnel, or null after stopping the service when nothing needs blocking. If the
     * current network type is blocked device-wide, all apps except the excluded ones are blocked.
     * Otherwise only the apps flagged for the current network are blocked.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public final ParcelFileDescriptor establishVpn() {
        boolean isWifiOn = DeviceUtil.isWifiConnected(this);
        // Mobile data counts only when it is the active, connected network. Any error leaves it
        // false.
        boolean isMobileDataOn = false;
        try {
            ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = connMgr.getActiveNetworkInfo();
            isMobileDataOn = activeNetwork != null && activeNetwork.isConnected()
                    && activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE;
        } catch (Exception ignore) {
        }

        Builder builder = new Builder();
        builder.addAddress("192.168.0.1", 24);
        builder.addDnsServer("8.8.8.8");
        // A prefix of 0 is the default route, so all IPv4 traffic of the included apps enters the
        // tunnel.
        builder.addRoute("0.0.0.0", 0);

        final JSONObject restrictionJson = RestrictionHelper.getRestrictionPayload(this);
        String appInfos = DeviceUtil.getJsonOptString(restrictionJson, "restrictedAppsInfo", null);
        Boolean wiFiBlocked = DeviceUtil.getJsonBoolean(restrictionJson, "DeviceWiFiBlocked", false);
        Boolean mobileBlocked = DeviceUtil.getJsonBoolean(restrictionJson, "DeviceMobileBlocked", false);
        boolean shouldStart = false;

        // Device-wide mode adds no allowed apps, so every app except the disallowed ones is routed
        // into the tunnel.
        if ((isWifiOn && wiFiBlocked) || (isMobileDataOn && mobileBlocked)) {
            Log.d(TAG, "startVpn: block all packages except excluded list packages");
            JSONArray appsData = DeviceUtil.getJsonArray(restrictionJson, "excludedApps", new JSONArray());
            ArrayList<String> apps = (ArrayList<String>) DeviceUtil.jsonArrayToList(appsData);
            // excluded apps are left out of the VPN
            for (String app : apps) {
                try {
                    // Unknown package names are skipped so one bad entry does not stop the tunnel
                    // being built.
                    builder.addDisallowedApplication(app);
                } catch (PackageManager.NameNotFoundException ignore) {
                }
            }
        } else {
            // With no per-app list there is nothing to block, so the service stops.
            if (appInfos == null) {
                stopVpnService();
                return null;
            }
            try {
                JSONArray appInfoArray = new JSONArray(appInfos);
                if (appInfoArray.length() == 0) {
                    stopVpnService();
                    return null;
                }
                for (int i = 0; i < appInfoArray.length(); i++) {
                    try {
                        JSONObject appInfo = appInfoArray.getJSONObject(i);
                        // In per-app mode, apps added with addAllowedApplication are the only ones
                        // routed into the tunnel, which means they are blocked. An entry missing a
                        // flag throws and is skipped.
                        if ((isWifiOn && appInfo.getBoolean("wiFiBlocked")) || (isMobileDataOn && appInfo.getBoolean("mobileBlocked"))) {
                            Log.i(TAG, "VPN access Allowing for " + appInfo.getString("pkgName"));
                            String pkg = appInfo.getString("pkgName");
                            // This app and Play services are never routed into the tunnel, even
                            // when flagged.
                            if (pkg.equals(getPackageName()) || pkg.equals("com.google.android.gms")) {
                                continue;
                            }
                            try {
                                builder.addAllowedApplication(pkg);
                            } catch (Exception e) {
                            }
                            shouldStart = true;
                        }
                    } catch (Exception e) {

                    }
                }
                // With no allowed app, the builder would route every app, so the service stops
                // instead.
                if (!shouldStart) {
                    stopVpnService();
                    return null;
                }
            } catch (Exception e) {
            }

        }

        prefs.putBoolean("isVpnServiceEnabled", true);
        return builder.establish();
    }

    public final void closeInterface(ParcelFileDescriptor vpnInterface) {
        Log.i(TAG, "stopVpn stopping");
        if (vpnInterface != null) {
            try {
                vpnInterface.close();
            } catch (IOException e) {
                Log.e(TAG, e.toString() + "\n" + Log.getStackTraceString(e));
            }
        }
    }

    /**
     * Closes the tunnel before stopSelf. onDestroy then clears the enabled flag and broadcasts
     * that the service stopped.
     */
    public final void stopVpnService() {
        Log.d(TAG, "stopVpnService");
        if (vpnInterface != null) {
            closeInterface(vpnInterface);
            vpnInterface = null;
        }
        stopSelf();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = new PreferenceStore(this.getApplicationContext());
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        prefs.putBoolean("isVpnServiceEnabled", false);
        Intent intent = new Intent("com.velvivel.mdm.vpn.service.stopped");
        sendBroadcast(intent);
        super.onDestroy();
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public void onRevoke() {
        // Runs when consent is revoked or another VPN takes over. After 2 s it checks consent
        // again: if consent is missing, activation is requested; otherwise the tunnel is reloaded
        // while a policy exists, or the service stops. A reminder is scheduled for 120000 ms,
        // which is two minutes.
        super.onRevoke();
        new Handler(Looper.getMainLooper())
                .postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent vpnIntent = VpnService.prepare(HexVpnService.this);
                        if (vpnIntent != null) {
                            RestrictionHelper.checkVpnActivation(HexVpnService.this);
                        } else {
                            if (RestrictionHelper.getRestrictionData() != null) {
                                sendReloadCommand(HexVpnService.this);
                            } else {
                                stopVpnFromService(HexVpnService.this);
                            }
                        }
                    }
                }, 2000);
        DeviceUtil.scheduleVpnReminder(this, 120 * 1000);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand: VPN");

        try {
            if (RestrictionHelper.getRestrictionData() != null) {
                // Both branches post a foreground notification with the same id, because every
                // command arrives through startForegroundService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Notification notification = DeviceUtil.buildServiceNotification(this, "Restricting Data Usage", "Data usage restriction active");
                    startForeground(927586, notification);
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Notification notification = DeviceUtil.buildServiceNotification(this, "Setup in Progress", "");
                    startForeground(927586, notification);
                }
            }


            // prepare returns non-null while this app lacks VPN consent. No tunnel can be built
            // then, so activation is requested and the service stops.
            Intent vpnIntent = VpnService.prepare(this);

            // A null intent is treated as start.
            VpnCommand command = intent == null ? VpnCommand.start : (VpnCommand) intent.getSerializableExtra("Command");
            if (vpnIntent != null) {
                RestrictionHelper.checkVpnActivation(this);
                stopVpnService();
                return START_REDELIVER_INTENT;
            }

            if (RestrictionHelper.getRestrictionData() != null) {
                switch (command) {
                    case reload:
                        ParcelFileDescriptor old = vpnInterface;
                        // The new tunnel is established before the old one is closed, so blocked
                        // apps get no window with the old tunnel already gone.
                        vpnInterface = establishVpn();
                        if (old != null) {
                            closeInterface(old);
                        }
                        break;
                    case stop:
                        stopVpnService();
                        break;
                    case start:
                        // Start does nothing while a tunnel is already up.
                        if (vpnInterface == null) {
                            vpnInterface = establishVpn();
                        }
                        break;
                }
            } else {
                Log.d(TAG, "policy not configured");
                stopVpnService();
            }


        } catch (Exception ignore) {
        }
        // After being killed, the service is restarted and the last command is delivered again.
        return START_REDELIVER_INTENT;
    }

    public enum VpnCommand {
        start, reload, stop
    }
}
