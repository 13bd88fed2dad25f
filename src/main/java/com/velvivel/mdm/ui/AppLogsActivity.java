/*
 * Screen for app logs: a switch toggles silent log sending, an upload button asks for logs to be
 * sent and then locks for 30 seconds, and a download button exports a zip in the background. The
 * countdown state lives in timerRunning and timeRemaining, saved in onSaveInstanceState and
 * restored in onRestoreInstanceState, so a recreated activity resumes the lock. A download calls
 * showProgressDialog twice: first with a spinner, then with the result message and an OK button.
 */
package com.velvivel.mdm.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.velvivel.hexnodemdm.R;
import com.velvivel.mdm.VelvivelApplication;

import app.log.AppLogger;
import app.log.LogStore;
import app.ui.handlers.VelvivelBaseActivity;
import app.util.DeviceUtil;
import app.ui.dialog.DialogController;

import java.io.File;

import org.json.JSONObject;

public class AppLogsActivity extends VelvivelBaseActivity {

    public TextView uploadButton;
    public Switch logsSwitch;
    public TextView sendLogsIndicator;
    public CountDownTimer countDownTimer;
    /**
     * Last dialog built by showProgressDialog; null until the first one is shown.
     */
    public DialogController progressDialog2 = null;
    /**
     * Milliseconds left in the upload lock; kept together with timerRunning so the state can be
     * saved.
     */
    public long timeRemaining = 0;
    public boolean timerRunning = false;
    public TextView timerText;


    /**
     * show progress dialog layout
     *
     * @param showSpinner whether to hide or show animation
     * @param message     message to be shown
     */
    public static void showProgressDialog(AppLogsActivity ca, boolean showSpinner, String message) {
        // If an earlier dialog exists, the current one is closed only when it is showing and the
        // app is not profile owner; if none exists yet, the current one is always dismissed. A
        // replacement is built in either case.
        Context context = VelvivelApplication.context;
        if (ca.progressDialog2 != null && DialogController.isCurrentShowing()
                && !DeviceUtil.isProfileOwner(context)) {
            DialogController.dismissCurrent();
        } else if (ca.progressDialog2 == null) {
            DialogController.dismissCurrent();
        }
        DialogController.Builder builder = new DialogController.Builder(new ContextThemeWrapper(ca, R.style.Theme_AlertDialog));

        View view = LayoutInflater.from(ca).inflate(R.layout.progress_dialog_layout, null);

        TextView messageView = (TextView) view.findViewById(R.id.message);
        messageView.setText(message);
        ProgressBar enrollIndicator = (ProgressBar) view.findViewById(R.id.progress_enroll);
        if (showSpinner) {
            enrollIndicator.setVisibility(View.VISIBLE);
        } else {
            enrollIndicator.setVisibility(View.GONE);
            // Result mode: the dialog cannot be cancelled, and OK closes the current dialog.
            builder.cancelable = false;
            DialogController.DialogCallback okListener = dialog -> DialogController.dismissCurrent();
            builder.positiveText = "OK";
            builder.positiveListener = okListener;
        }
        builder.view = view;
        ca.progressDialog2 = builder.create();
        ca.progressDialog2.cancelOnTouchOutside = false;
        ca.progressDialog2.feature = 1;
        ca.progressDialog2.show();

        // Button visibility is adjusted after show(): spinner mode hides OK, result mode shows it,
        // and the negative button is always hidden.
        if(DialogController.currentDialog != null){
            if (showSpinner) {
                DialogController.currentDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
            } else {
                DialogController.currentDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
            }
            DialogController.currentDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.GONE);

        }
    }

    /**
     * Method to start the timer for a specified duration
     */
    public final void startCountdown(long time) {
        // Disables upload and shows the timer text until onFinish re-enables it; ticks arrive
        // every 1000 ms.
        timeRemaining = time;
        timerRunning = true;
        uploadButton.setEnabled(false);
        timerText.setVisibility(View.VISIBLE);

        // Create the timer
        countDownTimer = new CountDownTimer(time, 1000) {
            public void onFinish() {
                timerRunning = false;
                timeRemaining = 0;
                uploadButton.setEnabled(true);
                timerText.setVisibility(View.GONE);
            }

            public void onTick(long millisUntilFinished) {
                // Each tick subtracts one second from timeRemaining, the value onSaveInstanceState
                // stores. Starting at 30000, the first tick sets 29000 and shows "Please retry
                // after 29s."
                timeRemaining -= 1000;
                String retry_timer = "Please retry after " + timeRemaining/1000 + "s.";
                timerText.setText(retry_timer);
            }
        }.start();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_applogs);
        logsSwitch = (Switch) findViewById(R.id.switch_btn);
        sendLogsIndicator = (TextView) findViewById(R.id.send_logs_indicator);
        uploadButton = (TextView) findViewById(R.id.upload_btn);
        timerText = (TextView) findViewById(R.id.upload_timer_text);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        toolbar.setNavigationOnClickListener(view -> onBackPressed());

        logsSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            AppLogger.setSendLogsSilently(isChecked);
            if (isChecked) {
                sendLogsIndicator.setText("ON");
            } else {
                sendLogsIndicator.setText("OFF");
            }
        });

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the timer so its callbacks no longer touch this activity's views after it is
        // destroyed.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The 30000 ms default is used only if timerRunning was saved as true without a time.
        long time = savedInstanceState.getLong("time", 30000);
        boolean resumeTimer = savedInstanceState.getBoolean("timerRunning", false);

        if (resumeTimer) {
            startCountdown(time);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save the timer state if the timer is running when the activity is paused
        if (timerRunning) {
            outState.putBoolean("timerRunning", true);
            outState.putLong("time", timeRemaining);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The switch reflects the stored setting on every start; if setChecked changes its state,
        // the listener writes the same value back to AppLogger.
        boolean logsEnabled = AppLogger.isSendLogsSilently();
        logsSwitch.setChecked(logsEnabled);
        if (logsEnabled) {
            sendLogsIndicator.setText("ON");
        } else {
            sendLogsIndicator.setText("OFF");
        }
    }

    @SuppressLint({"InflateParams", "SetTextI18n"})
    public void uploadLogs(View v) {
        try {
            startCountdown(30000);
            JSONObject deviceCommandState = new JSONObject();
            deviceCommandState.put("Status", "Acknowledged");
            deviceCommandState.put("executeapplogaction", "sendapplog");
            deviceCommandState.put("UDID", DeviceUtil.getDeviceAndroidId(this));
            // Reports an acknowledged sendapplog action carrying the device's Android ID.
            DeviceUtil.sendActionResult(deviceCommandState);
            Toast.makeText(this, "Sending logs...", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void downloadLogs(View v) {
        new LogDownloadTask().execute();
    }

    /**
     * The type File download task.
     */
    public class LogDownloadTask extends AsyncTask<Void, Void, File> {

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(AppLogsActivity.this, true, "Downloading...");
        }

        @Override
        public File doInBackground(Void[] params) {
            // Runs off the main thread; a null result is shown in onPostExecute as missing storage
            // permission.
            return LogStore.exportLogsZip();
        }

        @Override
        public void onPostExecute(File file) {
            super.onPostExecute(file);
            if(file != null) {
                showProgressDialog(AppLogsActivity.this, false, "Downloaded to " + file.getAbsolutePath());
            } else {
                showProgressDialog(AppLogsActivity.this, false, "Storage permission is not granted.");
            }
        }
    }
}
