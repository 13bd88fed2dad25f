/*
 * Stores an admin component in private shared preferences and later uses it to apply application
 * restrictions that arrive as Messages. Until enableProxy has stored a component, handleMessage
 * logs and drops every message. A message is accepted only if its sending UID maps to
 * com.android.vending and that installed package carries one of the two PlayStoreSignatures
 * values. Its packageName and applicationRestrictions Bundle then go to
 * DevicePolicyManager.setApplicationRestrictions, optionally followed by a restrictions-changed
 * broadcast to that package.
 */
package dpc.support;

import android.annotation.TargetApi;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.Arrays;
import com.google.android.apps.work.dpcsupport.*;

/**
 * Receives application restrictions through Play Store and forwards them to the Device Policy
 * Manager.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class AppRestrictionsHandler extends Handler {
  public final Context context;

  public AppRestrictionsHandler(Context context) {
    this.context = context;
  }

  /** Enables the proxy in the handler by storing the admin component in shared preferences. */
  public static void enableProxy(Context context, ComponentName adminComponent) {
    // handleMessage reads this flattened string back and parses it with unflattenFromString, so
    // both methods must use the same preferences file name and key.
    String admin = adminComponent.flattenToString();
    context
        .getSharedPreferences(
            "com.google.android.apps.work.dpcsupport.ManagedConfigurationsProxyHandler",
            Context.MODE_PRIVATE)
        .edit()
        .putString("managed_configurations_admin_component", admin)
        .commit();
    Log.i("dpcsupport", "Enabled application restrictions proxy.");
  }

  @Override
  public void handleMessage(Message msg) {
    SharedPreferences sharedPreferences =
        context.getSharedPreferences(
            "com.google.android.apps.work.dpcsupport.ManagedConfigurationsProxyHandler",
            Context.MODE_PRIVATE);
    String admin = sharedPreferences.getString("managed_configurations_admin_component", null);
    // A stored string that cannot be parsed also yields null here, and it is treated the same as a
    // proxy that was never enabled.
    ComponentName componentName =
        admin != null
            ? ComponentName.unflattenFromString(admin)
            : null;

    if (componentName == null) {
      // Proxy has not been enabled; ignore the request.
      Log.w("dpcsupport", "Application restrictions proxy is disabled.");
      return;
    }

    // Only accept requests coming from a genuine Play Store.
    boolean requestVerified;
    // sendingUid identifies the sender; every package sharing that UID is checked, and one match
    // with com.android.vending is enough.
    int callingUid = msg.sendingUid;
    PackageManager packageManager = context.getPackageManager();
    String[] callerPackages = packageManager.getPackagesForUid(callingUid);
    boolean isPlay = false;
    if (callerPackages != null) {
      for (String callerPackage : callerPackages) {
        if (callerPackage.equals("com.android.vending")) {
          isPlay = true;
        }
      }
    }

    if (isPlay) {
      requestVerified = false;
      PackageInfo playStoreInfo;
      try {
        playStoreInfo =
            packageManager.getPackageInfo("com.android.vending", PackageManager.GET_SIGNATURES);
      } catch (PackageManager.NameNotFoundException e) {
        // A caller UID that resolves to com.android.vending while that package cannot be looked up
        // is thrown as an illegal state rather than silently ignored.
        throw new IllegalStateException("Play Store signature not found.");
      }
      // Accepts when any one of the installed package's signatures equals either known value; the
      // loop stops at the first match.
      for (Signature signature : playStoreInfo.signatures) {
        if (signature.equals(PlayStoreSignatures.PRIMARY_SIGNATURE)
            || signature.equals(PlayStoreSignatures.SECONDARY_SIGNATURE)) {
          // Application restrictions are coming from Play Store
          requestVerified = true;
          break;
        }
      }
      if (!requestVerified) {
        Log.w("dpcsupport", "Play Store signature doesn't match.");
      }
    } else {
      requestVerified = false;
      // Arrays.toString renders a null package array as "null", so an unknown UID still produces a
      // readable log line.
      String callerPackageList = Arrays.toString(callerPackages);
      StringBuilder builder = new StringBuilder(callerPackageList.length() + 32);
      builder.append("Proxy caller ").append(callerPackageList).append(" is not Play Store.");
      Log.w("dpcsupport", builder.toString());
    }

    if (!requestVerified) {
      return;
    }

    String packageName = msg.getData().getString("packageName");
    Bundle restrictions = msg.getData().getBundle("applicationRestrictions");

    // Missing fields are only checked after verification, so malformed messages from non-Play
    // callers are dropped without throwing.
    if (packageName == null) {
      throw new IllegalArgumentException("packageName cannot be null.");
    } else if (restrictions == null) {
      throw new IllegalArgumentException("applicationRestrictions bundle cannot be null.");
    }

    // Set the application restrictions
    DevicePolicyManager devicePolicyManager =
        (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    devicePolicyManager.setApplicationRestrictions(componentName, packageName, restrictions);
    String str = "Application restrictions set for package ";
    String packageText = String.valueOf(packageName);
    Log.i("dpcsupport", packageText.length() != 0 ? str.concat(packageText) : new String(str));

    // The broadcast is sent only when the sender sets sendBroadcast; FLAG_INCLUDE_STOPPED_PACKAGES
    // lets it reach the target app even if that app is in the stopped state.
    if (msg.getData().getBoolean("sendBroadcast")) {
      Intent broadcast = new Intent();
      broadcast.setPackage(packageName);
      broadcast.setAction("com.android.vending.APPLICATION_RESTRICTIONS_CHANGED");
      broadcast.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
      context.sendBroadcast(broadcast);
    }
  }
}
