/*
 * Base screen that subclasses extend for shared dialog, toast and window helpers. onCreate builds
 * one progress dialog that showProgress reuses and dismissProgress closes; before onCreate the
 * field is null and both calls do nothing. lockOrientation fixes rotation, and the button of any
 * alert from showAlert releases it. Other helpers map enroll error codes to strings, format
 * timestamps, load drawables across API levels and go full screen.
 */
package app.ui.handlers;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.velvivel.hexnodemdm.R;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Common Base Activity
 *
 */
public abstract class VelvivelBaseActivity extends AppCompatActivity {

    private static final String TAG = "VelvivelBaseActivity";
    /**
     * Created once in onCreate and reused for every progress message; null until then.
     */
    public ProgressDialog progressDialog;
    public Drawable drawable;

    /**
     * Locks the current screen orientation.
     */
    public void lockOrientation() {
        // SCREEN_ORIENTATION_LOCKED exists only from API 18, so older releases leave the
        // orientation unchanged.
        if(Build.VERSION.SDK_INT >= 18) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        }
    }

    /**
     * Cancels the progress dialog.
     *
     */
    public  void  dismissProgress() {

        if (null != progressDialog){
            try {
                progressDialog.setCancelable(true);
                progressDialog.dismiss();
            } catch (IllegalArgumentException e) {
                Log.d(TAG, "dismissProgress: ", e);
            }
        }
    }

    public String formatDate(Long time){

        // Built per call with the device locale: abbreviated weekday and month, unpadded day,
        // 12-hour hour, minute and AM/PM marker, no year. The argument is epoch milliseconds; a
        // null Long fails on unboxing.
        SimpleDateFormat sdf	= new SimpleDateFormat("EEE, MMM d hh:mm aaa", Locale.getDefault());
        Date resultDate =  new Date(time);
        return sdf.format(resultDate);
    }

    /**
     * Loads a drawable resource
     *
     */
    public Drawable loadDrawable(int drawableResource){
        // Allows vector drawables to be inflated from resources on older releases; the flag is
        // process-wide and stays on after this call.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        // From Lollipop ContextCompat resolves against this activity's theme; earlier releases use
        // the deprecated Resources call, which takes no theme.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            drawable = ContextCompat.getDrawable(this, drawableResource);
        }else{
            drawable = getResources().getDrawable(drawableResource);
        }
        return drawable;
    }

    /**
     * Gets the error mesage from the error code.
     *
     */
    public String getEnrollErrorMessage(int errorCode) {
        String reason;

        // Each known code maps to one localized string; 1013 and any code outside 1001 to 1016
        // fall to the default, so a value of 1013 reads as an unknown error.
        switch (errorCode) {
            case 1001:
                reason = getResources().getString(R.string.enroll_invalid_authentication);
                break;
            case 1002:
                reason = getResources().getString(R.string.enroll_password_expired);
                break;
            case 1003:
                reason = getResources().getString(R.string.enroll_selfenrollment_disabled);
                break;
            case 1004:
                reason = getResources().getString(R.string.enroll_nopending_request);
                break;
            case 1005:
                reason = getResources().getString(R.string.enroll_request_canceled);
                break;
            case 1006:
                reason = getResources().getString(R.string.enroll_licenseLimitReached);
                break;
            case 1007:
                reason = getResources().getString(R.string.enroll_no_authorisation);
                break;
            case 1008:
                reason = getResources().getString(R.string.enroll_request_used);
                break;
            case 1009:
                reason = getResources().getString(R.string.enroll_license_expired);
                break;
            case 1010:
                reason = getResources().getString(R.string.enroll_afw_user_device_limit);
                break;
            case 1011:
                reason = getResources().getString(R.string.enroll_afw_not_enabled);
                break;
            case 1012:
                reason = getResources().getString(R.string.enroll_gsuit_licence_errror);
                break;
            case 1014:
                reason = getResources().getString(R.string.enroll_gsuit_auth_failed);
                break;
            case 1015:
                reason = getResources().getString(R.string.enroll_gsuit_not_configured);
                break;
            case 1016:
                reason = getResources().getString(R.string.enroll_gsuit_add_account);
                break;
            default:
                reason = getResources().getString(R.string.enroll_unknown_error);
                break;
        }
        return reason;
    }

    /**
     * Sets the activity to full screen mode.
     *
     */
    public void hideStatusBar(){

        // FLAG_FULLSCREEN is applied only from API 19; below that the status bar stays visible.
        if (Build.VERSION.SDK_INT >= 19) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Shows an alert dialog box with OK button
     *
     */
    public void showAlert(String message) {
        String ok = "OK";
        // Uses the app name as title and a literal OK label, so this button text is not localized.
        showAlert(message, this.getResources().getString(R.string.app_name),ok);
    }

    /**
     * Shows an alert dialog box with the title and a button with specified text
     *
     */
    public void showAlert(String message, String title, String positiveButtonText) {

        try {
            SpannableString spannableString = new SpannableString(message);
            // Linkify.ALL turns web addresses, emails, phone numbers and map addresses in the
            // message into clickable spans.
            Linkify.addLinks(spannableString, Linkify.ALL);
            ContextThemeWrapper ctw = new ContextThemeWrapper(this, R.style.Theme_AlertDialog);

            // Not cancelable, so back presses and outside taps leave it open and only the positive
            // button closes it.
            AlertDialog alertDialog = new AlertDialog.Builder(ctw).setTitle(title).setMessage(spannableString).setCancelable(false).
                    setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    arg0.dismiss();
                    // Releases the orientation lock
                    if (Build.VERSION.SDK_INT >= 18) {
                        // Undoes lockOrientation, so rotation follows the sensor and user again
                        // once the alert is acknowledged.
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    }
                }
            }).create();

            alertDialog.show();

            // The message view exists only after show, so this lookup must follow it; links need
            // LinkMovementMethod to react to taps, and any failure, such as a null view, is
            // swallowed with builder errors.
            TextView alertText = alertDialog.findViewById(android.R.id.message);
            alertText.setMovementMethod(LinkMovementMethod.getInstance());
        } catch (Exception e) {
        }
    }

    /**
     * Shows the progress dialog with the specified message.
     *
     */
    public  void showProgress(String message, boolean cancellable) {
        if (null != progressDialog){
            // A showing dialog is dismissed first and then shown again with the new message and
            // cancel flag.
            if(progressDialog.isShowing()) {
                dismissProgress();
            }
            progressDialog.setMessage(message);
            progressDialog.setCancelable(cancellable);
            progressDialog.show();
        }
    }

    /**
     * Shows a toast message.
     *
     */
    public void showToast(String message) {
        Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
        toast.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressDialog = new ProgressDialog(this, R.style.AppTheme_Dark_Dialog);
        // Outside taps never close it; whether back closes it depends on the cancel flag passed to
        // showProgress.
        progressDialog.setCanceledOnTouchOutside(false);
    }
}
