/*
 * Dialog button action that opens MessageDetailsActivity and passes the current pop-up message as
 * the messageData extra.
 */
package app.action;

import android.content.Intent;
import android.util.Log;

import app.ui.dialog.DialogController;
import com.velvivel.mdm.ui.MessageDetailsActivity;

/**
 * Reads the context and message data from static PopUpNotification fields at click time.
 */
public class MessageDetailsCallback implements DialogController.DialogCallback {

    @Override
    public void onClick(DialogController controller) {
        try {
            Intent messageIntent = new Intent(PopUpNotification.context, MessageDetailsActivity.class);
            // NEW_TASK is needed because the stored context may not be an Activity.
            messageIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            messageIntent.putExtra("messageData", PopUpNotification.message);
            PopUpNotification.context.startActivity(messageIntent);
        } catch (Exception e) {
            Log.d("MessageWindowService", "startActivity exception ");
        }
    }
}
