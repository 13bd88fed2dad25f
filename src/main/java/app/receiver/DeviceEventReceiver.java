/*
 * Forwards Wi-Fi, hotspot, Bluetooth, ringer-mode and region-change broadcasts to policy
 * compliance handling. register attaches the given receiver to the application context for those
 * actions. onReceive passes each intent with a non-empty action to PolicyComplianceJobHandler as
 * queued work on API 26 and above. Below that, it hands the intent to PolicycomplianceHandler as a
 * started service.
 */
package app.receiver;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Build;

import androidx.core.app.JobIntentService;

import com.velvivel.mdm.VelvivelApplication;
import com.velvivel.mdm.jobService.PolicyComplianceJobHandler;
import com.velvivel.mdm.service.PolicycomplianceHandler;

import app.log.AppLogger;

public class DeviceEventReceiver extends BroadcastReceiver {

  public static DeviceEventReceiver instance;

  /**
   * Creates the shared instance on the first call and returns that same instance afterwards.
   */
  public static DeviceEventReceiver getInstance(){
    if(instance == null)
      instance = new DeviceEventReceiver();
    return instance;
  }

  public static void register(DeviceEventReceiver deviceEventReceiver){
    IntentFilter filter=new IntentFilter();
    filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
    filter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
    filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
    filter.addAction("android.media.RINGER_MODE_CHANGED");
    filter.addAction("miui.intent.action.MIUI_REGION_CHANGED");
    VelvivelApplication.context.registerReceiver(deviceEventReceiver, filter);
  }


  @Override
  public void onReceive(Context context, Intent intent) {
    AppLogger.debug("VelvivelEventReceiver", "inside disable goinnggg");
    if (intent.getAction() != null && intent.getAction().length() > 0) {
      try {

        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
          // job id of the policy compliance work
          JobIntentService.enqueueWork(context, PolicyComplianceJobHandler.class, 927540, intent);
        }else{
          // setClass retargets the received intent itself, so the service gets its original action
          // and extras.
          intent.setClass(context, PolicycomplianceHandler.class);
          context.startService(intent);
        }

      } catch (Exception e) {
        // Failures to queue or start are logged, and the event is dropped.
        AppLogger.error("VelvivelEventReceiver","startService exception : ", e);
      }
    }
  }
}
