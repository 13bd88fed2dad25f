package dpc.support;

import android.annotation.TargetApi;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.util.Log;

/**
 * Special helper class with the sole responsibility of ensuring that the proxy service is
 * configured correctly for application restrictions proxying.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ProxyServiceVerifier {
  /**
   * Compared with ServiceInfo.name, so it must be the fully qualified class name declared in the
   * manifest.
   */
  private static final String PROXY_SERVICE_NAME =
      "com.google.android.apps.work.dpcsupport.ManagedConfigurationsProxy";
  public final Context context;
  public final ComponentName adminComponent;

  /**
   * Creates a new helper.
   *
   * @param context used to call system APIs.
   * @param adminComponent the admin component of the caller.
   */
  public ProxyServiceVerifier(Context context, ComponentName adminComponent) {
    // Fails at construction rather than on first use.
    if (context == null) {
      throw new NullPointerException("Context cannot be null");
    }
    if (adminComponent == null) {
      throw new NullPointerException("Admin component cannot be null");
    }
    this.context = context;
    this.adminComponent = adminComponent;
  }

  /**
   * Makes sure that the proxy service is enabled, throws IllegalStateException if that is not the
   * case. Also enables the proxy in the handler by storing the admin component in shared
   * preferences.
   */
  public void ensureProxyServiceEnabled() {
    DevicePolicyManager devicePolicyManager =
        (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

    boolean serviceEnabled = false;

    PackageInfo packageInfo;
    try {
      packageInfo =
          context.getPackageManager().getPackageInfo(
              context.getPackageName(), PackageManager.GET_SERVICES);
    } catch (PackageManager.NameNotFoundException e) {
      Log.e("dpcsupport", "Could not find own package.", e);
      packageInfo = null;
    }

    // services is null when the package declares no services.
    if (packageInfo != null && packageInfo.services != null) {
      for (ServiceInfo serviceInfo : packageInfo.services) {
        if (!serviceInfo.name.equals(PROXY_SERVICE_NAME)) {
          continue;
        } else if (!serviceInfo.exported) {
          Log.e("dpcsupport", String.format("Service %s not exported.", serviceInfo.name));
          break;
        } else {
          if (!serviceInfo.enabled) {
            Log.i("dpcsupport", String.format("Enabling service %s.", serviceInfo.name));
            // DONT_KILL_APP keeps the running process alive while the component state changes.
            context
                .getPackageManager()
                .setComponentEnabledSetting(
                    new ComponentName(context, serviceInfo.name),
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);
          }
          serviceEnabled = true;
          break;
        }
      }
    }

    if (!serviceEnabled) {
      Log.e("dpcsupport", String.format("Missing service %s in manifest.", PROXY_SERVICE_NAME));
      throw new IllegalStateException(
          String.format("Missing service %s in manifest.", PROXY_SERVICE_NAME));
    }

    // Store the admin component in shared preferences
    AppRestrictionsHandler.enableProxy(context, adminComponent);
  }
}
