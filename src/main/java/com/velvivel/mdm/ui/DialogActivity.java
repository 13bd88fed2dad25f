/*
 * Hosts one AlertDialog over a transparent content view, built from intent extras (title, message,
 * button labels and the two cancel flags) plus the static customView. The dialog is kept in
 * DialogController.currentDialog, so lifecycle callbacks and the background tap can cancel it.
 * Button presses, cancel and dismiss are reported as local broadcasts whose actions are positive,
 * negative, neutral, cancelled and dismissed. Pausing or stopping cancels the dialog and finishes,
 * so it exists only while the activity is in the foreground.
 */
package com.velvivel.mdm.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.common.StringUtils;
import app.ui.dialog.DialogController;
import app.ui.handlers.VelvivelBaseActivity;

public class DialogActivity extends VelvivelBaseActivity {
    /**
     * Both start true and are overwritten from intent extras of the same names before the dialog
     * is built.
     */
    public boolean cancelOnTouchOutside = true;
    public boolean cancellable = true;
    public static final String TAG = DialogActivity.class.getSimpleName();

    /**
     * Static, so a caller sets it before starting the activity; finish, back and destroy clear it,
     * so each view serves one dialog.
     */
    @SuppressLint("StaticFieldLeak")
    public static View customView = null;
    public LocalBroadcastManager localBroadcaster;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View contentView = new View(this);
        contentView.setBackgroundColor(Color.TRANSPARENT);
        // Taps on the transparent background close both dialog and activity only when both flags
        // are true.
        contentView.setOnClickListener(v -> {
            if (cancelOnTouchOutside) {
                if (cancellable) {
                    if (DialogController.currentDialog != null) {
                        if (DialogController.currentDialog.isShowing()) {
                            DialogController.currentDialog.cancel();
                        }
                        DialogController.currentDialog = null;
                    }
                    finish();
                }
            }
        });

        setContentView(contentView);

        localBroadcaster = LocalBroadcastManager.getInstance(this);

        showDialogForIntent(getIntent());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (DialogController.currentDialog != null) {
            if (DialogController.currentDialog.isShowing()) {
                DialogController.currentDialog.cancel();
            }
            DialogController.currentDialog = null;
        }
        customView = null;
    }

    /**
     * Cancelling here also fires the cancelled broadcast through the cancel listener before the
     * activity finishes.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (DialogController.currentDialog != null) {
            if (DialogController.currentDialog.isShowing()) {
                DialogController.currentDialog.cancel();
            }
            DialogController.currentDialog = null;
        }
        finish();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (DialogController.currentDialog != null) {
            if (DialogController.currentDialog.isShowing()) {
                DialogController.currentDialog.cancel();
            }
            DialogController.currentDialog = null;
        }
        finish();
    }

    /**
     * Clearing customView here also covers the finish calls made by the cancel and dismiss
     * listeners.
     */
    @Override
    public void finish() {
        super.finish();
        customView = null;
    }

    /**
     * When not cancellable, back is swallowed and the activity stays.
     */
    @Override
    public void onBackPressed() {
        if (cancellable) {
            if (DialogController.currentDialog != null) {
                if (DialogController.currentDialog.isShowing()) {
                    DialogController.currentDialog.cancel();
                }
                DialogController.currentDialog = null;
            }
            super.onBackPressed();
            customView = null;
        }
    }

    // Builds and shows the dialog described by the intent extras
    private void showDialogForIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only one dialog is tracked, so one left from an earlier request is cancelled first.
        if (DialogController.currentDialog != null) {
            if (DialogController.currentDialog.isShowing()) {
                DialogController.currentDialog.cancel();
            }
            DialogController.currentDialog = null;
        }
        Log.d(TAG, StringUtils.buildMessage("onNewIntent: extras=").append(intent.getExtras()).toString());
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        cancelOnTouchOutside = intent.getBooleanExtra("cancelOnTouchOutside", true);
        cancellable = intent.getBooleanExtra("cancellable", true);

        // A view can have only one parent, so customView is detached from any earlier dialog
        // before reuse.
        if (customView != null) {
            ViewGroup parent = (ViewGroup) customView.getParent();
            if (parent != null) {
                parent.removeView(customView);
            }
            builder.setView(customView);
        }

        String title = intent.getStringExtra("title");
        if (title !=null) {
            builder.setTitle(title);
        }

        String message = intent.getStringExtra("message");
        if (message != null) {
            builder.setMessage(message);
        }

        String positive = intent.getStringExtra("positive");
        // Each button broadcasts an intent that carries only its action, through the local
        // broadcast manager, so only receivers in this app hear it.
        final Intent positiveIntent = new Intent("positive");
        if (positive != null) {
            builder.setPositiveButton(positive, (dialog, which) ->{
                localBroadcaster.sendBroadcast(positiveIntent);
            });
        }

        String negative = intent.getStringExtra("negative");
        final Intent negativeIntent = new Intent("negative");
        if (negative != null) {
            builder.setNegativeButton(negative, (dialog, which) ->{
                localBroadcaster.sendBroadcast(negativeIntent);
            });
        }

        String neutral = intent.getStringExtra("neutral");
        final Intent neutralIntent = new Intent("neutral");
        if (neutral != null) {
            builder.setNeutralButton(neutral, (dialog, which) ->{
                localBroadcaster.sendBroadcast(neutralIntent);
            });
        }

        // When false, back and outside touches no longer cancel the dialog itself.
        builder.setCancelable(cancellable);

        // A cancel also dismisses, so it sends cancelled and then dismissed; a button press sends
        // its own action and then dismissed. Both listeners finish the activity.
        builder.setOnCancelListener(dialog -> {
            localBroadcaster.sendBroadcast(new Intent("cancelled"));
            finish();
        });

        // Below API 17 no dismissed broadcast is sent, so a button press there does not finish the
        // activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            builder.setOnDismissListener(dialog -> {
                localBroadcaster.sendBroadcast(new Intent("dismissed"));
                finish();
            });
        }

        DialogController.currentDialog = builder.create();
        DialogController.currentDialog.show();
    }
}
