package app.action;

import android.content.Intent;
import android.util.Log;

import app.ui.dialog.DialogController;
import com.velvivel.mdm.ui.MessageDetailsActivity;

/**
 * Reads the context and message data from static CommonUtils fields at click time.
 */
public class MessageDetailsCallback implements DialogController.DialogCallback {

    @Override
    public void onClick(DialogController controller) {
        try {
            Intent messageIntent = new Intent(CommonUtils.context, MessageDetailsActivity.class);
            // NEW_TASK is required to start an activity from a context that is not an Activity.
            messageIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            messageIntent.putExtra("messageData", CommonUtils.messageData);
            CommonUtils.context.startActivity(messageIntent);
        } catch (Exception e) {
            Log.d("MessageWindowService", "startActivity exception ");
        }
    }
}
