/*
 * Removes every account of type com.google.work through the WorkAccountClient held by
 * AccountStore, after checking that Play Services is installed and new enough; the Play Store is
 * not checked here. Each account gets up to five attempts. The callback then receives onSuccess
 * only if every account was removed, and otherwise an EXCEPTION_REMOVING_ACCOUNT error.
 */
package dpc.support;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.apps.work.dpcsupport.AccountResultListener.RemoveAccountError;
import com.google.android.apps.work.dpcsupport.*;
import com.google.android.gms.auth.account.WorkAccountClient;
import com.google.android.gms.tasks.Task;

public class RemoveAccountsTask implements Runnable {

  public final AccountSetup config;
  public final AccountResultListener callback;

  public RemoveAccountsTask(AccountSetup config, AccountResultListener callback) {
    this.config = config;
    this.callback = callback;
  }

  @Override
  public void run() {
    Context context = config.appContext;
    AccountStore accountStore = new AccountStore(context);
    int minVersion = config.minVersion;
    AccountResultListener callback = this.callback;
    RemoveAccountError failedPrecondition = RemoveAccountError.FAILED_PRECONDITION;
    PlayStoreVersionChecker playStoreVersionChecker = new PlayStoreVersionChecker(context);
    if (!playStoreVersionChecker.isPlayServicesInstalled()) {
      Log.e("dpcsupport", "Play Services not installed.");
      callback.onErrorWithCause(failedPrecondition,
              new IllegalStateException("Play Services not installed"));
      return;
    }
    if (!playStoreVersionChecker.isPlayServicesUpToDate(minVersion)) {
      Log.e("dpcsupport", "Play Services not up to date. " +
              "Call ensureWorkingEnvironment before removing accounts.");
      callback.onErrorWithCause(failedPrecondition,
              new IllegalStateException("Play Services not up to date. " +
                      "Call ensureWorkingEnvironment before removing accounts."));
      return;
    }
    boolean success = true;
    AccountManager accountManager = AccountManager.get(context);
    // With no accounts of this type the loop does nothing and success stays true, so onSuccess is
    // called.
    Account[] accounts = accountManager.getAccountsByType("com.google.work");
    for (Account account : accounts) {
      boolean accountRemoved = false;
      for (int attempt = 0; attempt < 5; ++attempt) {
        Log.i("dpcsupport", String.format("Removing work account %s, attempt %d", account.name, attempt));
        WorkAccountClient workAccountClient = accountStore.client;
        Task<Void> removeTask = workAccountClient.removeWorkAccount(account);
        // The result is read from the task after this wait returns; isSuccessful is false if the
        // task failed or has not completed.
        accountStore.awaitTask(removeTask, 5);
        if (removeTask.isSuccessful()) {
          accountRemoved = true;
          break;
        }
        // The delay also runs after the fifth failed attempt, before the loop moves on to the next
        // account.
        SystemClock.sleep(AccountStore.RETRY_DELAY_MS);
      }
      // A failed account does not stop the loop; later accounts are still tried, and that one
      // failure makes the final result an error.
      success &= accountRemoved;
    }
    if (success) {
      callback.onSuccess();
    } else {
      callback.onError(RemoveAccountError.EXCEPTION_REMOVING_ACCOUNT);
    }
  }
}
