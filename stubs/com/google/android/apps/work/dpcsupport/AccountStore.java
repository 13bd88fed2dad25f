// Stand-in for the DPC support library (com.google.android.apps.work.dpcsupport, not served by any
// registry): adds and removes managed Google Play work accounts through the Play Services
// WorkAccount API (play-services-auth-base).
package com.google.android.apps.work.dpcsupport;

import android.accounts.Account;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.auth.account.WorkAccount;
import com.google.android.gms.auth.account.WorkAccountClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.concurrent.TimeUnit;

public class AccountStore {
    public static final long RETRY_DELAY_MS = TimeUnit.SECONDS.toMillis(2);

    public final Context context;
    public final WorkAccountClient client;

    public AccountStore(Context context) {
        this.context = context;
        this.client = WorkAccount.getClient(context);
    }

    /** Blocks the calling (worker) thread; the task's failure is thrown. */
    public Account addAccount(String token) throws Exception {
        Task<Account> task = client.addWorkAccount(token);
        awaitTask(task, 60);
        return task.getResult();
    }

    /** Waits up to timeoutSeconds; the task's own state (isSuccessful) then tells the result. */
    public void awaitTask(Task<?> task, int timeoutSeconds) {
        try {
            Tasks.await(task, timeoutSeconds, TimeUnit.SECONDS);
        } catch (Exception e) {
            Log.w("dpcsupport", "Work account task did not succeed.", e);
        }
    }
}
