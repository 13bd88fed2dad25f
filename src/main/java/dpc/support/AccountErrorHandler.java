/*
 * Acts as a thread's uncaught-exception handler while an account is added: it logs the throwable,
 * then posts a Runnable to the given Handler, so the listener's onAccountException runs on that
 * Handler's thread with EXCEPTION_ADDING_ACCOUNT and the throwable.
 */
package dpc.support;

import android.os.Handler;
import android.util.Log;
import com.google.android.apps.work.dpcsupport.*;

public class AccountErrorHandler implements Thread.UncaughtExceptionHandler {

  public final Handler handler;
  public final AccountCreationCallbacks listener;

  public AccountErrorHandler(Handler handler, AccountCreationCallbacks listener) {
    this.handler = handler;
    this.listener = listener;
  }

  @Override
  public void uncaughtException(final Thread thread, final Throwable throwable) {
    Log.e("dpcsupport", "Failed to add account. ", throwable);
    handler.post(
        new Runnable() {
          @Override
          public void run() {
            listener.onAccountException(
                AccountCreationCallbacks.AddAccountError.EXCEPTION_ADDING_ACCOUNT, throwable);
          }
        });
  }
}
