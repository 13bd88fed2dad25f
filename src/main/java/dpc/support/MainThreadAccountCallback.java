/*
 * Wraps another AccountCreationCallbacks so that each of its three callbacks is re-posted to the
 * given Handler and runs on that Handler's thread instead of the caller's, with the arguments
 * captured as finals and forwarded unchanged. Because the calls are posted rather than run inline,
 * they arrive after the current method returns, in the order they were posted.
 */
package dpc.support;

import android.accounts.Account;
import android.os.Handler;
import com.google.android.apps.work.dpcsupport.*;

/** A callback that makes sure all calls are on the main thread. */
public class MainThreadAccountCallback extends AccountCreationCallbacks {
  public final Handler handler;
  public final AccountCreationCallbacks callback;

  public MainThreadAccountCallback(Handler handler, AccountCreationCallbacks callback) {
    this.handler = handler;
    this.callback = callback;
  }

  @Override
  public void onAccountAdded(final Account account, final String authToken) {
    handler.post(
        new Runnable() {
          @Override
          public void run() {
            callback.onAccountAdded(account, authToken);
          }
        });
  }

  @Override
  public void onAccountError(final AddAccountError errorCode) {
    handler.post(
        new Runnable() {
          @Override
          public void run() {
            callback.onAccountError(errorCode);
          }
        });
  }

  @Override
  public void onAccountException(final AddAccountError errorCode, final Throwable error) {
    handler.post(
        new Runnable() {
          @Override
          public void run() {
            callback.onAccountException(errorCode, error);
          }
        });
  }
}
