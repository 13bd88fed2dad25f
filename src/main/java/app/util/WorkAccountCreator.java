/*
 * Creates a managed Google work account in two asynchronous stages using the dpcsupport library.
 * First a ProvisioningTask checks the working environment on a background HandlerThread. On
 * success, an AddAccountTask adds the account with the given token on a second HandlerThread. Both
 * stages report back on the main thread through wrapper callbacks that update the shared status
 * and forward to the listener and callback stored by the latest createWorkAccount call. status
 * goes from 3 to 4 (check failed), 5 (not proceeding) or 6 (adding), then from 6 to 7 (added) or 8
 * (error).
 */
package app.util;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.velvivel.mdm.VelvivelApplication;

import com.google.android.apps.work.dpcsupport.AccountCreationCallbacks;
import com.google.android.apps.work.dpcsupport.MainThreadProvisioningCallback;
import com.google.android.apps.work.dpcsupport.ProvisioningCallback;
import com.google.android.apps.work.dpcsupport.ProvisioningExceptionHandler;
import com.google.android.apps.work.dpcsupport.ProvisioningOptions;
import com.google.android.gms.common.GoogleApiAvailabilityLight;

import dpc.support.AccountErrorHandler;
import dpc.support.AccountSetup;
import dpc.support.AddAccountTask;
import dpc.support.MainThreadAccountCallback;
import dpc.support.ProvisioningTask;

public class WorkAccountCreator {
  /**
   * Starts at 0, which canSafelyAddAccount accepts, so the first attempt is allowed.
   */
  public int status = 0;
  public static WorkAccountCreator instance;
  public WorkAccountListener listener;
  public WorkAccountCallback callback;

  public interface WorkAccountListener {
    void onCheckFailed(ProvisioningCallback.ProvisioningError error);
    boolean shouldProceed();
  }

  public interface WorkAccountCallback {
    void onAccountError(AccountCreationCallbacks.AddAccountError error);
    void onAccountAdded(Account account);
  }

  public static WorkAccountCreator getInstance() {
    if (instance == null) {
      instance = new WorkAccountCreator();
    }
    return instance;
  }

  /**
   * Codes 0, 2, 4, 5, 7 and 8 allow a new attempt; 1, 3, 6 and any unlisted value block it.
   */
  public boolean canSafelyAddAccount() {
    switch (status) {
      case 0:
      case 2:
      case 4:
      case 5:
      case 8:
      case 7:
        return true;
      case 1:
      case 3:
      case 6:
      default:
        return false;
    }
  }

  public void createWorkAccount(Context context, String token, WorkAccountListener listener, WorkAccountCallback callback) throws Exception {
    // Example: while status is 6 this throws, and the cause message names status 6.
    if (!canSafelyAddAccount()) {
      throw new Exception(
          "Unsafe work account creation.",
          new Throwable("Another instance of work account creation is already in progress with status "
              + status + ". Check canSafelyAddAccount() before attempting work account creation.")
      );
    }

    // Stored on the shared instance, so a later call replaces the listener and callback that
    // pending callbacks of an earlier run will use.
    this.listener = listener;
    this.callback = callback;

    final AccountSetup setup = new AccountSetup(context, AfwUtil.getAdminComponent(context));

    final AccountCreationCallbacks creationCallback = new AccountCreationCallbacks() {
      @Override
      public void onAccountAdded(Account account, String accountType) {
        status = 7;
        WorkAccountCallback currentCallback = WorkAccountCreator.this.callback;

        if (currentCallback != null) {
          currentCallback.onAccountAdded(account);
        }

        VelvivelApplication.context.sendBroadcast(new Intent("com.velvivel.mdm.WORK_ACCOUNT_ADDED"));
      }

      @Override
      public void onAccountError(AccountCreationCallbacks.AddAccountError error) {
        status = 8;
        WorkAccountCallback currentCallback = WorkAccountCreator.this.callback;
        if (currentCallback != null) {
          currentCallback.onAccountError(error);
        }
      }
    };

    final ProvisioningCallback provisioningCallback = new ProvisioningCallback() {
      @Override
      public void onError(ProvisioningCallback.ProvisioningError error) {
        status = 4;
        WorkAccountListener currentListener = WorkAccountCreator.this.listener;
        if (currentListener != null) {
          currentListener.onCheckFailed(error);
        }
      }

      @Override
      public void onSuccess() {
        WorkAccountListener currentListener = WorkAccountCreator.this.listener;
        // With no listener the flow proceeds to adding the account.
        boolean shouldProceed = currentListener != null ? currentListener.shouldProceed() : true;

        if (shouldProceed) {
          status = 6;
          // status is already 6 when this throws, so canSafelyAddAccount keeps refusing further
          // attempts.
          if (GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE < 11200000) {
            throw new RuntimeException("Please update Google Play Services client library to 11.4.0");
          }
          // add the account on a worker thread, results are delivered on the main thread
          Handler accountHandler = new Handler(Looper.getMainLooper());
          HandlerThread accountThread = new HandlerThread("addAndroidForWorkAccount-Handler");
          // The uncaught-exception handler and the result wrapper both get the main-thread handler
          // and creationCallback, so thread failures and results end in the same status updates.
          accountThread.setUncaughtExceptionHandler(new AccountErrorHandler(accountHandler, creationCallback));
          MainThreadAccountCallback accountResult = new MainThreadAccountCallback(accountHandler, creationCallback);
          accountThread.start();
          new Handler(accountThread.getLooper()).post(new AddAccountTask(setup, token, accountResult));
        } else {
          status = 5;
        }
      }
    };

    // Set before any thread starts, so a second call made now is rejected by canSafelyAddAccount.
    status = 3;

    ProvisioningOptions options = new ProvisioningOptions(
        81531400,
        true,
        12800000,
        true,
        false,
        null
    );

    // check the working environment on a worker thread, results are delivered on the main thread
    Handler mainHandler = new Handler(Looper.getMainLooper());
    HandlerThread thread = new HandlerThread("ensureWorkingEnvironment-Handler");

    thread.setUncaughtExceptionHandler(new ProvisioningExceptionHandler(
        mainHandler,
        provisioningCallback
    ));

    MainThreadProvisioningCallback workingCallback = new MainThreadProvisioningCallback(
        mainHandler,
        provisioningCallback
    );

    // The thread must be started first; getLooper() provides the looper only once the thread is
    // running.
    thread.start();

    Handler backgroundHandler = new Handler(thread.getLooper());
    backgroundHandler.post(new ProvisioningTask(setup, backgroundHandler, workingCallback, options));
  }

  public int getStatus() {
    return status;
  }
}
