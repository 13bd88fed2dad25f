/*
 * Shows a message in one shared dialog with View and Cancel buttons. getInstance builds the dialog
 * and its text view once, from the context of the first call, and keeps them in static fields.
 * showMessage then sets the text, replaces each URL span with a LinkSpan and shows the dialog. If
 * building the dialog throws, the instance is still stored and is returned as it is by later
 * calls.
 */
package app.action;

import android.content.Context;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.velvivel.hexnodemdm.R;

import app.agent.task.MessageInfo;
import app.ui.dialog.DialogController;
import app.util.DeviceUtil;

public class PopUpNotification {
    public static PopUpNotification instance = null;
    public static Context context;
    public static TextView messageView;
    /**
     * Replaced by each showMessage call.
     */
    public static MessageInfo message;

    public static DialogController dialog;

    public static PopUpNotification getInstance(Context context){
        if (instance == null) {
            instance = new PopUpNotification();
            // Only the first caller's context is kept; contexts passed later are ignored.
            PopUpNotification.context = context;
                try {
                    ContextThemeWrapper wrapper = new ContextThemeWrapper(PopUpNotification.context, R.style.Theme_AlertDialog);
                    DialogController.Builder builder = new DialogController.Builder(wrapper);
                    builder.view = LayoutInflater.from(PopUpNotification.context).inflate(R.layout.show_pop_up_notification, null);
                    messageView = (TextView) builder.view.findViewById(R.id.popTxtMsg);
                    // Text selection is enabled in every case except when DeviceUtil.isSamsung() holds on API 22.
                    if (!DeviceUtil.isSamsung() || Build.VERSION.SDK_INT != Build.VERSION_CODES.LOLLIPOP_MR1) {
                        messageView.setTextIsSelectable(true);
                    }
                    messageView.setCustomSelectionActionModeCallback(new TextSelectionCallback());
                    builder.cancelable = true;
                    builder.positiveText = "View";
                    builder.positiveListener = new MessageDetailsCallback();
                    builder.negativeText = "Cancel";
                    builder.negativeListener = new DialogButtonCallback();
                    dialog = builder.create();
                    dialog.cancelOnTouchOutside = true;
                    dialog.feature = 1;
                }catch (Exception ignored){ }
        }
        return instance;
    }

    public final void showMessage(MessageInfo message){
        try {
            PopUpNotification.message = message;
            messageView.setText(message.body);
            CharSequence text = messageView.getText();
            // URL spans are rewritten only when the view returns Spannable text; plain text stays
            // as it was set.
            if (text instanceof Spannable) {
                int end = text.length();
                Spannable sp = (Spannable) text;
                URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
                SpannableStringBuilder style = new SpannableStringBuilder(text);
                // clearSpans drops every span, of any kind, before the LinkSpan copies are added
                // at the same start and end offsets.
                style.clearSpans();

                for (URLSpan url : urls) {
                    LinkSpan myURLSpan = new LinkSpan(url.getURL());
                    // With SPAN_EXCLUSIVE_INCLUSIVE, text inserted at a span's end becomes part of
                    // the link.
                    style.setSpan(myURLSpan, sp.getSpanStart(url), sp.getSpanEnd(url), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                }

                messageView.setText(style);
            }
            // When isCurrentShowing reports true, show is skipped, but the text has already been
            // replaced.
            if (!DialogController.isCurrentShowing()) {
                dialog.show();
            }
        }catch (Exception e) {
            Log.d("MessageWindowService", "Exception in show alert:", e);
        }
    }


}
