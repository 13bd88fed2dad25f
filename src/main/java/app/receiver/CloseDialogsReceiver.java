/*
 * Alternates on each broadcast it receives. One call schedules a close-system-dialogs broadcast
 * one second later and clears the flag when that broadcast is sent; the next call only sets the
 * flag back.
 */
package app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

public class CloseDialogsReceiver extends BroadcastReceiver {

  public boolean active = true;

  @Override
  public void onReceive(Context context, Intent intent) {
    try {
      if (active) {
        // close system dialogs after one second
        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
            Intent it = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            context.sendBroadcast(it);
            active = false;
          }
        }, 1000);
      } else {
        // reset the flag to active
        active = true;
      }
    } catch (Exception e) {
      // do nothing
    }
  }
}
