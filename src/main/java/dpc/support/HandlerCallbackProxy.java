/*
 * Wraps an AccountResultListener so that each of its three callbacks is reposted to the given
 * handler and runs on that handler's thread, whatever thread called the proxy. Arguments are
 * captured as final locals, and the calls reach the wrapped listener in the order they were
 * posted.
 */
package dpc.support;

import android.os.Handler;

import com.google.android.apps.work.dpcsupport.AccountResultListener.RemoveAccountError;
import com.google.android.apps.work.dpcsupport.*;

/**
 * Posts each callback to the wrapped listener on the given handler.
 */
public class HandlerCallbackProxy extends AccountResultListener {

  public final Handler handler;
  public final AccountResultListener listener;

  public HandlerCallbackProxy(final Handler handler,
                              final AccountResultListener listener) {
    this.handler = handler;
    this.listener = listener;
  }

  @Override
  public void onError(final RemoveAccountError error) {
    // post returns at once, so the wrapped listener has not run yet when this method returns.
    handler.post(
      new Runnable() {
        @Override
        public void run() {
          listener.onError(error);
        }
      });
  }

  @Override
  public void onErrorWithCause(final RemoveAccountError error, final Throwable cause) {
    handler.post(
        new Runnable() {
          @Override
          public void run() {
            listener.onErrorWithCause(error, cause);
          }
        });
  }

  @Override
  public void onSuccess() {
    handler.post(
        new Runnable() {
          @Override
          public void run() {
            listener.onSuccess();
          }
        });
  }

}
