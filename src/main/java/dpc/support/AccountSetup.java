package dpc.support;

import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.GoogleApiAvailabilityLight;

/**
 * Holds the application context, component and minimum Play Services version used by the
 * account tasks.
 */
public class AccountSetup {
  public final Context appContext;
  public final ComponentName component;
  public final int minVersion;

  public AccountSetup(Context context, ComponentName component) {
    minVersion = GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE;
    // Keeping the application context stops the tasks from holding on to a short-lived context
    // such as an activity.
    this.appContext = context.getApplicationContext();
    this.component = component;
    Log.i("dpcsupport", "Version: 20200709");
  }
}
