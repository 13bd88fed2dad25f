package app.ui.dialog;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

/*
A Toast whose show() may be called from any thread.
Calls made off the main thread are posted to the main looper,
and failures while showing are logged instead of thrown.
 */
public class SafeToast extends Toast {

    public SafeToast(Context context) {
        super(context);
    }

    /**
     * The view and duration are copied; the text lives in the base toast's view,
     * or is set directly when the base toast has no view.
     */
    public static Toast makeText(Context context, CharSequence text, int duration){
        // build the standard toast to get its view and duration
        Toast base = Toast.makeText(context,text,duration);

        // now copy only what's needed
        SafeToast safe = new SafeToast(context);

        safe.setView(base.getView());
        if (base.getView() == null) {
            safe.setText(text);
        }
        safe.setDuration(base.getDuration());

        return safe;
    }


    @Override
    public void show() {
        try {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                super.show();
            } else {
                // Exceptions thrown inside the posted runnable happen later on the main thread,
                // outside this try block.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        SafeToast.super.show();
                    }
                });
            }
        }catch (Exception e){
            Log.e("SafeToast", "show: ", e);
        }
    }
}
