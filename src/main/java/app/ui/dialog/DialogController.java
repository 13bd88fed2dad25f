/*
 * Shows a dialog described by a Builder, either directly as an AlertDialog in an overlay window or
 * by launching DialogActivity and mapping its local broadcast results back to the Builder's
 * callbacks. Builder collects the settings, create() hands the controller its context, feature and
 * the Builder itself, and show() picks the route. The activity route keeps launches at least 300
 * ms apart through the static lastShowTime, rescheduling show() on the controller's handler when
 * needed. Static currentDialog is shared by every controller, so dismissCurrent, isCurrentShowing
 * and cancel act on whichever dialog was shown directly last.
 */
package app.ui.dialog;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.UserManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velvivel.mdm.ui.DialogActivity;

import app.util.AppUtils;

/**
 * A dialog controller class for handling a system dialog
 * across the MDM app.
 *
 * The use of this is similar to AlertDialogs so no need to jump into
 * new custom dialog mechanism.
 */
public class DialogController {
    /**
     * Only the direct path in show() assigns a dialog here; everything else resets it to null, so
     * a dialog shown through DialogActivity is never tracked and isCurrentShowing stays false for
     * it.
     */
    public static AlertDialog currentDialog;
    /**
     * Wall-clock milliseconds, shared by all controllers, stamped on each activity-route pass that
     * gets past the 300 ms spacing check.
     */
    public static long lastShowTime;
    // used to retry showing the dialog after a delay
    public Handler handler = new Handler();
    public static final String TAG = DialogController.class.getSimpleName();
    /**
     * When nothing is stored this just leaves the field null.
     */
    public static void dismissCurrent( ){
        if( currentDialog!= null)
            currentDialog.dismiss();
        currentDialog = null;
    }

    public static boolean isCurrentShowing(){
        return currentDialog != null && currentDialog.isShowing();
    }

    /**
     * Acts on the shared dialog, which may belong to another controller; cancelling rather than
     * dismissing also runs that dialog's cancel listener if one was set.
     */
    public void cancel() {
        if( currentDialog!= null)
            currentDialog.cancel();
        currentDialog = null;
    }

    /**
     * Copied from the Builder in create(); -1 means no window feature is requested, any other
     * value goes to requestFeature directly or travels as the "feature" extra.
     */
    public int feature = -1;

    /**
     * The callback receives the controller, so it can for example cancel the dialog or read its
     * feature.
     */
    public static interface DialogCallback{
        void onClick(DialogController controller);
    }

    /**
     * Title, message, the neutral button and the cancel and dismiss listeners have no setter here
     * and are set by assigning the public fields.
     */
    public static class Builder{

        public Context context;
        public String title;
        public int feature = -1;
        public boolean cancelable;
        public View view;
        public String message;
        // positive button
        public String positiveText = null;
        public DialogCallback positiveListener = null;
        // neutral button
        public String neutralText = null;
        public DialogCallback neutralListener = null;

        // negative button
        public String negativeText = null;
        public DialogCallback negativeListener = null;

        public DialogCallback cancelListener = null;
        public DialogCallback dismissListener = null;


        public Builder(Context context){
            this.context = context;
        }

        /**
         * The controller keeps a reference to this Builder, not a copy, so later field changes
         * still affect show() and resultReceiver.
         */
        public DialogController create(){
            DialogController controller = new DialogController();
            controller.context = context;
            controller.builder = this;
            controller.feature = feature;
            return controller;
        }

        public Builder setFeature(int feature) {
            this.feature = feature;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /**
         * A null callback still adds the button; on the direct path clicking it just closes the
         * dialog.
         */
        public Builder setNegativeButton(String negative, DialogCallback callback) {
            negativeText = negative;
            negativeListener = callback;
            return this;
        }

        public Builder setPositiveButton(String positive, DialogCallback callback) {
            positiveText = positive;
            positiveListener = callback;
            return this;
        }

        public Builder setView(View view) {
            this.view = view;
            return this;
        }
    }

    public Context context;
    public Builder builder;
    /**
     * Only takes effect when the Builder is cancelable; otherwise touching outside never cancels.
     */
    public boolean cancelOnTouchOutside = true;

    private DialogController(){

    }

    /**
     * Each call rebuilds the AlertDialog.Builder from scratch, which is why the delayed retries
     * below can simply call show() again.
     */
    public void show(){

        // if we can directly show the dialog then do it directly
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setCancelable(builder.cancelable);

        if(builder.title != null) {
            dialogBuilder.setTitle(builder.title);
        }

        if(builder.message != null) {
            dialogBuilder.setMessage(builder.message);
        }

        if( builder.view != null )
        {
            // remove from its existing parent, if it has one
            ViewGroup vg = (ViewGroup)builder.view.getParent();
            // A View can have only one parent, and adding one that is still attached elsewhere
            // throws, so it is detached first.
            if(vg != null)
                vg.removeView(builder.view);

            dialogBuilder.setView(builder.view);
        }

        // check whether creating windows is restricted for this user;
        // if so, the dialog is shown through DialogActivity instead
        Bundle userRestrictions = null;
        boolean CREATE_WINDOWS = false;
        // When AppUtils.canReadUserRestrictions returns false no UserManager is fetched and
        // CREATE_WINDOWS stays false.
        UserManager userManager=AppUtils.canReadUserRestrictions(context)?(UserManager) context.getSystemService(Context.USER_SERVICE) : null;
        if (userManager != null) {
            userRestrictions = userManager.getUserRestrictions();
            if(userRestrictions!=null) {
              // A user with DISALLOW_CREATE_WINDOWS set cannot open overlay windows, so this
              // forces the activity route.
              CREATE_WINDOWS = userRestrictions.getBoolean(UserManager.DISALLOW_CREATE_WINDOWS, false);
            }
        }

        // Any one of the three conditions sends the dialog through DialogActivity instead of an
        // overlay window.
        if(!AppUtils.canShowDialogDirectly(context) || CREATE_WINDOWS || AppUtils.prefersDialogActivity(context)) {
            long dateDif = System.currentTimeMillis() - lastShowTime;
            if( dateDif < 300 ){
                // Example: lastShowTime 1000 and now 1120 give dateDif 120, below 300, so show()
                // is retried after (1000+300)-1120 = 180 ms.
                long delay = (lastShowTime+300) - System.currentTimeMillis();
                Log.d(TAG, "show: delaying "+delay+"ms");
                handler.postDelayed(() -> {
                    show();
                }, delay);
                return;
            }
            Log.d(TAG, "show: showing");
            // Stamped before the check below, so its 300 ms retry arrives just as the spacing
            // window ends and passes straight through.
            lastShowTime = System.currentTimeMillis();

            // A directly shown dialog is dismissed first and the launch is retried; the retry
            // proceeds once isShowing is false, even if no dismiss listener cleared the field.
            if(currentDialog != null && currentDialog.isShowing()) {
                currentDialog.dismiss();
                Log.d(TAG, "show: delaying 300ms");
                handler.postDelayed(() -> {
                    show();
                }, 300);

                return;
            }
            // resultReceiver turns each of these five action strings into the matching Builder
            // callback.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("positive");
            intentFilter.addAction("negative");
            intentFilter.addAction("neutral");
            intentFilter.addAction("dismissed");
            intentFilter.addAction("cancelled");

            // Registered before the activity starts, so a result sent as soon as DialogActivity
            // runs already has a receiver.
            LocalBroadcastManager.getInstance(context).registerReceiver(resultReceiver, intentFilter);
            Intent intent = new Intent(context, DialogActivity.class);
            intent.putExtra("title", builder.title);
            intent.putExtra("message", builder.message);
            // Button texts that were never set travel as null extras.
            intent.putExtra("positive", builder.positiveText);
            intent.putExtra("negative", builder.negativeText);
            intent.putExtra("neutral", builder.neutralText);
            intent.putExtra("feature", this.feature);
            intent.putExtra("cancellable", builder.cancelable);
            intent.putExtra("cancelOnTouchOutside", this.cancelOnTouchOutside);

            // Needed because context may not be an Activity, and starting an activity from a
            // non-activity context requires a new task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            // The view goes through a static field because a View cannot be put into an Intent.
            DialogActivity.customView = builder.view;
            Log.d(TAG, "show: using DialogActivity");
            return;
        }


        // A button appears only when its text is set; each listener forwards the click to the
        // Builder callback with this controller.
        if(builder.positiveText != null) {
            DialogInterface.OnClickListener listener=null;
            if(builder.positiveListener != null)
                listener =  (di, i) -> {
                    builder.positiveListener.onClick(DialogController.this);
                };
            dialogBuilder.setPositiveButton(builder.positiveText, listener );
        }

        if(builder.negativeText != null) {
            DialogInterface.OnClickListener listener=null;
            if(builder.negativeListener != null)
                listener = (di, i) -> {
                    builder.negativeListener.onClick(DialogController.this);
                };
            dialogBuilder.setNegativeButton(builder.negativeText, listener);
        }

        if(builder.neutralText != null) {
            DialogInterface.OnClickListener listener=null;
            if(builder.neutralListener != null)
                listener = (di, i) -> {
                    builder.neutralListener.onClick(DialogController.this);
                };
            dialogBuilder.setNeutralButton(builder.neutralText, listener);
        }

        if(builder.cancelListener != null) {
            dialogBuilder.setOnCancelListener(di -> {
                if (builder.cancelListener != null)
                    builder.cancelListener.onClick(
                            DialogController.this
                    );
                // Clearing the field means isCurrentShowing and dismissCurrent stop referring to a
                // cancelled dialog.
                DialogController.currentDialog = null;
            });
        }

        // AlertDialog.Builder.setOnDismissListener exists only from API 17, so older devices never
        // get the dismiss callback on this path.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
            if(builder.dismissListener != null) {
                dialogBuilder.setOnDismissListener(di -> {
                    if (builder.dismissListener != null)
                        builder.dismissListener.onClick(DialogController.this);
                    DialogController.currentDialog = null;
                });
            }
        }

        dialogBuilder.setCancelable(builder.cancelable);
        AlertDialog dialog = dialogBuilder.create();

        Window window = dialog.getWindow();
        if( window != null ) {
            if (this.feature != -1)
                window.requestFeature(this.feature);

            // system alert channel to show the dialog
            if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O )
                window.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            else window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }

        // A non-cancelable dialog ignores cancelOnTouchOutside and is never cancelled by an
        // outside touch.
        if(builder.cancelable) {
            dialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
        }
        else
            dialog.setCanceledOnTouchOutside(false);


        // Stored before show() so the static helpers can reach the dialog as soon as it appears.
        currentDialog = dialog;
        dialog.show();
        Log.d(TAG, "show: directly");


    }

    /**
     * Each controller owns its receiver, so broadcasts reach only the callbacks of the Builder
     * that launched DialogActivity.
     */
    public BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A broadcast without an action matches no case and is ignored.
            if(action == null)  {
                return;
            }
            Log.d(TAG, "onReceive: "+action);
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
            switch (action) {
                case "dismissed":
                    if(builder.dismissListener != null)
                        builder.dismissListener.onClick(DialogController.this);
                    // Dismissed and cancelled end the dialog, so the receiver unregisters itself;
                    // any exception from unregistering is swallowed.
                    try {
                        lbm.unregisterReceiver(resultReceiver);
                    } catch (Exception e) {

                    }

                    break;
                case "cancelled":
                    if(builder.cancelListener != null)
                        builder.cancelListener.onClick(DialogController.this);

                    try {
                        lbm.unregisterReceiver(resultReceiver);
                    } catch (Exception e) {

                    }
                    break;
                // Button results leave the receiver registered, so a later dismissed or cancelled
                // broadcast still reaches it.
                case "positive":
                    if(builder.positiveListener != null)
                        builder.positiveListener.onClick(DialogController.this);
                    break;
                case "negative":
                    if(builder.negativeListener != null)
                        builder.negativeListener.onClick(DialogController.this);
                    break;
                case "neutral":
                    if(builder.neutralListener != null)
                        builder.neutralListener.onClick(DialogController.this);
                    break;
            }
        }
    };
}
