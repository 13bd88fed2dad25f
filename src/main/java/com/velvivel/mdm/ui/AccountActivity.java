package com.velvivel.mdm.ui;

import android.accounts.AccountManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import app.ui.handlers.VelvivelBaseActivity;
import app.util.AfwUtil;
import app.util.DeviceUtil;
import app.util.PreferenceStore;

/**
 * Lets the user add or pick the Google (G Suite) account the device is enrolled with, stores it as
 * the migrated account (afw_account_migrated, sent as GsuitUser in the Enroll request) and then
 * continues with the screen given in the extra nextActivityIntent, or with the first unfinished
 * enrollment step when none is given.
 */
public class AccountActivity extends VelvivelBaseActivity {
    private static final String TAG = "AccountActivity";
    private static final int REQUEST_CHOOSE_ACCOUNT = 1;

    public Intent nextActivityIntent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        nextActivityIntent = getIntent().getParcelableExtra("nextActivityIntent");
        if (savedInstanceState != null) {
            // The account chooser is already showing.
            return;
        }
        if (AfwUtil.getMigratedAccount(this) != null) {
            proceed();
            return;
        }
        try {
            Intent chooser = AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"},
                    false, null, null, null, null);
            startActivityForResult(chooser, REQUEST_CHOOSE_ACCOUNT);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "onCreate: no account chooser", e);
            proceed();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CHOOSE_ACCOUNT) {
            return;
        }
        String accountName = null;
        if (resultCode == RESULT_OK && data != null) {
            accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        }
        if (accountName == null) {
            // No account was chosen: the previous screen's flow is left as it was.
            Log.d(TAG, "onActivityResult: no account chosen");
            finish();
            return;
        }
        PreferenceStore.create(getApplicationContext()).putString("afw_account_migrated", accountName);
        proceed();
    }

    public void proceed() {
        Intent next = nextActivityIntent;
        if (next == null) {
            Class nextClass = DeviceUtil.getSyncServiceClass();
            if (nextClass != null) {
                next = new Intent(this, nextClass);
            }
        }
        if (next != null) {
            next.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(next);
        }
        finish();
    }
}
