/*
 * Adds a work account from an enrollment token after checking, in order, that the token is
 * non-empty, that the Play Store and Play Services are installed and new enough, and that the work
 * account authenticator is enabled. A failed check logs, makes one error call on the callback and
 * returns. Only when every check passes is AccountStore.addAccount called. A thrown exception is
 * reported with its cause, and a null account is reported without one.
 */
package dpc.support;

import android.accounts.Account;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.apps.work.dpcsupport.AccountCreationCallbacks.AddAccountError;
import com.google.android.apps.work.dpcsupport.*;

public class AddAccountTask implements Runnable {

  public final AccountSetup config;
  public final String token;
  public final AccountCreationCallbacks callback;

  public AddAccountTask(AccountSetup config, String token, AccountCreationCallbacks callback) {
    this.config = config;
    this.token = token;
    this.callback = callback;
  }

  @Override
  public void run() {
    Context context = config.appContext;
    ComponentName authenticatorComponent = config.component;
    AccountStore accountStore = new AccountStore(context);
    AuthenticatorHelper authenticatorHelper = new AuthenticatorHelper(context);
    final String token = this.token;
    int minVersion = config.minVersion;
    AccountCreationCallbacks callback = this.callback;
    AddAccountError addAccountException = AddAccountError.EXCEPTION_ADDING_ACCOUNT;
    AddAccountError failedPrecondition = AddAccountError.FAILED_PRECONDITION;
    // TextUtils.isEmpty is true for both null and "", so either yields EMPTY_TOKEN before any
    // package lookup.
    if (TextUtils.isEmpty(token)) {
      Log.e("dpcsupport", "Token may not be empty");
      callback.onError(AddAccountError.EMPTY_TOKEN);
      return;
    }
    PlayStoreVersionChecker playStoreVersionChecker = new PlayStoreVersionChecker(context);
    boolean playStoreInstalled = false;
    try {
      // The Play Store is probed directly here because getPlayStoreVersion, reached through
      // isPlayStoreUpToDate, throws IllegalArgumentException instead of returning false when the
      // package is missing.
      playStoreVersionChecker.packageManager.getPackageInfo("com.android.vending", 0);
      playStoreInstalled = true;
    } catch (PackageManager.NameNotFoundException e) {
    }
    if (!playStoreInstalled) {
      Log.e("dpcsupport", "Play Store not installed.");
      callback.onErrorWithCause(failedPrecondition,
              new IllegalStateException("Play Store not installed."));
      return;
    }
    if (!playStoreVersionChecker.isPlayServicesInstalled()) {
      Log.e("dpcsupport", "Play Services not installed.");
      callback.onErrorWithCause(failedPrecondition,
              new IllegalStateException("Play Services not installed."));
      return;
    }
    // Both version checks must stay after both install checks, because the getters they call throw
    // when their package is absent.
    if (!playStoreVersionChecker.isPlayStoreUpToDate()) {
      Log.e("dpcsupport", "Play Store not up to date. " +
              "Call ensureWorkingEnvironment before adding an account.");
      callback.onErrorWithCause(failedPrecondition,
              new IllegalStateException("Play Store not up to date."));
      return;
    }
    // minVersion is the client library's Play Services version code set in AccountSetup; the
    // checker raises it to its own floor when it is lower.
    if (!playStoreVersionChecker.isPlayServicesUpToDate(minVersion)) {
      Log.e("dpcsupport", "Play Services not up to date. " +
              "Call ensureWorkingEnvironment before adding an account.");
      callback.onErrorWithCause(failedPrecondition,
              new IllegalStateException("Play Services not up to date."));
      return;
    }
    AuthenticatorChecker checker = new AuthenticatorChecker(
            context, authenticatorComponent, authenticatorHelper, accountStore);
    if (!checker.isEnabled()) {
      Log.e("dpcsupport", "Work account authenticator has not been enabled. " +
              "Call ensureWorkingEnvironment before adding an account.");
      callback.onErrorWithCause(failedPrecondition,
              new IllegalStateException("Work account authenticator has not been enabled."));
      return;
    }
    Account account;
    // Any exception from addAccount, checked or not, is caught and passed on as the cause of
    // EXCEPTION_ADDING_ACCOUNT.
    try {
      account = accountStore.addAccount(token);
    } catch (Exception e) {
      callback.onErrorWithCause(addAccountException, e);
      return;
    }
    // A null account with no exception gets the same error code but no cause; on success an empty
    // string is passed as the second argument.
    if (account != null) {
      Log.i("dpcsupport", "Work account added.");
      callback.onSuccess(account, "");
    } else {
      callback.onError(addAccountException);
    }
  }
}
