/*
 * Acts as an uncaught-exception handler for account removal: it logs the throwable, then posts an
 * EXCEPTION_REMOVING_ACCOUNT error carrying it as the cause, so the callback runs on the handler's
 * thread rather than on the thread that failed.
 */
package dpc.support;

import android.os.Handler;
import android.util.Log;

import com.google.android.apps.work.dpcsupport.AccountResultListener.RemoveAccountError;
import com.google.android.apps.work.dpcsupport.*;

/**
 * An exception handler that will notify a listener when an exception is thrown.
 */
public class RemoveAccountExceptionHandler implements Thread.UncaughtExceptionHandler {

  public final Handler handler;
  public final AccountResultListener callback;

  public RemoveAccountExceptionHandler (Handler handler, AccountResultListener callback) {
    this.handler = handler;
    this.callback = callback;
  }

  @Override
  public void uncaughtException(final Thread t, final Throwable throwable) {
    Log.e("dpcsupport", "Failed to remove accounts. ", throwable);
    // The thread argument is not used; only the throwable reaches the callback.
    handler.post(
        new Runnable() {
          @Override
          public void run() {
            callback.onErrorWithCause(RemoveAccountError.EXCEPTION_REMOVING_ACCOUNT, throwable);
          }
        });
  }
}
