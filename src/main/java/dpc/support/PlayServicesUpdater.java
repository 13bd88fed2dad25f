/*
 * Drives an update of one package through a Play Services update service and follows the resulting
 * install session to one success or failure on listener. When the service connects,
 * ServiceConnector hands off to handleServiceConnected on the handler, which requests the update,
 * unbinds and schedules a session timeout. SessionWatcher collects the ids of sessions whose
 * package matches packageName, forwards their progress and reports how they finish. The finished
 * flag is shared by the success path, notifyFailure and the timeout tasks that call it, so only
 * the first terminal result reaches listener and sessionCallback is unregistered once.
 */
package dpc.support;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.pm.PackageInstaller;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.google.android.apps.work.dpcsupport.ProvisioningCallback.ProvisioningError;
import com.google.android.apps.work.dpcsupport.*;

/**
 * An object that follows a package update started through a Play Services service.
 */
public class PlayServicesUpdater {

  /**
   * 30 seconds, which is 30000 ms: the wait before SessionTimeoutTask checks whether any matching
   * session has been seen.
   */
  public static final long UPDATE_TIMEOUT_MS =
      TimeUnit.MILLISECONDS.convert(30 /* seconds */, TimeUnit.SECONDS);
  public static final long CONNECT_TIMEOUT_MS =
      TimeUnit.MILLISECONDS.convert(10 /* seconds */, TimeUnit.SECONDS);

  /** A list of package install session ids that are waiting for a update. */
  public final List<Integer> sessionIds = new ArrayList<>();
  public final PackageInstaller installer;

  /**
   * listener and packageName are assigned from outside and must be set before any callback here
   * runs, since notifyFailure, onCreated and the success path call methods on them directly.
   */
  public ProvisioningCallback listener;
  public String packageName;
  public final Context context;
  public final Handler handler;
  public final PackageInstaller.SessionCallback sessionCallback = new SessionWatcher();

  public boolean connected = false;
  public boolean finished = false;

  public PlayServicesUpdater(Context context, Handler handler) {
    this.context = context;
    this.handler = handler;
    this.installer = context.getPackageManager().getPackageInstaller();
  }

  /**
   * Once finished is set this returns without effect, so a late timeout after success, or a second
   * failure, is dropped.
   */
  public final void notifyFailure(ProvisioningError error) {
    if (finished) {
      return;
    }
    finished = true;
    installer.unregisterSessionCallback(sessionCallback);
    listener.onError(error);
  }

  public class ServiceConnector implements ServiceConnection {

    public final ProvisioningOptions options;

    public ServiceConnector(ProvisioningOptions options) {
      this.options = options;
    }

    @Override
    public void onServiceConnected(
        final ComponentName name, final IBinder binder) {
      // The binder callback is moved onto handler, so the update request runs on the same thread
      // as the session timeout and the session-finished handling.
      handler.post(
          new Runnable() {
            @Override
            public void run() {
              handleServiceConnected(PlayServicesUpdater.this, ServiceConnector.this, binder, options);
            }
          }
      );
    }

    @Override
    public void onServiceDisconnected(final ComponentName name) {
      Log.e("dpcsupport", "Service has been disconnected");
    }
  }

  public static void handleServiceConnected(PlayServicesUpdater updater, ServiceConnection connection, IBinder binder, ProvisioningOptions options) {
    IPackageUpdateService packageHelper = IPackageUpdateService.Stub.asInterface(binder);
    updater.connected = true;
    try {
      Bundle packageParameters = new Bundle();
      // The service gets the inverse flag: authenticated options send unauthenticated=false.
      packageParameters.putBoolean("unauthenticated", !options.authenticated);
      Bundle startResult = packageHelper
              .startPackageUpdate(updater.packageName, packageParameters);
      // A missing success key counts as false, so a result Bundle without it is treated as a
      // failure to start.
      if (!startResult.getBoolean("success", false)) {
        Log.e("dpcsupport", "Package update failed to start: " + updater.packageName);
        updater.notifyFailure(ProvisioningError.PLAY_SERVICES_UPDATE_FAILED_TO_START);
      }
    } catch (Exception e) {
      Log.e("dpcsupport", "Failure in package update service.", e);
      updater.notifyFailure(ProvisioningError.PLAY_SERVICES_UPDATE_REMOTE_FAILURE);
    } finally {
      // Unbinding in finally happens on success, on a false result and on an exception alike.
      updater.context.unbindService(connection);
    }
    // The session timeout is scheduled even after a reported failure; notifyFailure then ignores
    // it because finished is already set.
    updater.handler.postDelayed(
        new SessionTimeoutTask(updater),
        UPDATE_TIMEOUT_MS);
  }

  public class SessionWatcher extends PackageInstaller.SessionCallback {

    @Override
    public void onCreated(int sessionId) {
      PackageInstaller.SessionInfo sessionInfo = installer.getSessionInfo(sessionId);
      if (sessionInfo == null) {
        Log.e("dpcsupport", "sessionInfo is null");
        return;
      }
      // Sessions for other packages are ignored, so only matching ids drive progress and
      // completion.
      if (packageName.equals(sessionInfo.getAppPackageName())) {
        sessionIds.add(sessionId);
      }
    }

    @Override
    public void onBadgingChanged(int sessionId) {}

    @Override
    public void onActiveChanged(int sessionId, boolean active) {}

    @Override
    public void onProgressChanged(final int sessionId, final float progress) {
      if (sessionIds.contains(sessionId)) {
        Log.i("dpcsupport", "Package update: " + packageName + " progress: " + progress);
        listener.onProgress(progress);
      }
    }

    @Override
    public void onFinished(final int sessionId, final boolean success) {
      handler.post(
          new Runnable() {
            @Override
            public void run() {
              if (sessionIds.contains(sessionId)) {
                // The Integer cast selects List.remove(Object), which removes the id value rather
                // than the element at that index.
                sessionIds.remove((Integer) sessionId);
                if (success) {
                  if (!finished) {
                    Log.i("dpcsupport", "Package successfully updated: " + packageName);
                    finished = true;
                    installer.unregisterSessionCallback(sessionCallback);
                    listener.onSuccess();
                  }
                } else {
                  notifyFailure(ProvisioningError.PLAY_SERVICES_PACKAGE_UPDATE_FAILED);
                }
              }
            }
          });
    }
  }
}
