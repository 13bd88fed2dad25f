package app.ui.handlers;

import android.widget.EditText;

import com.velvivel.mdm.ui.EnrollmentActivity;

/**
 * Helps in setting the position of the cursor inside the edit text
 */
public class EditTextSelectionRunnable implements Runnable {

    public final EditText editText;
    /**
     * Cursor index for setSelection. It must lie within the text length when the runnable runs.
     */
    public final int position;

    /**
     * The activity argument is not kept.
     */
    public EditTextSelectionRunnable(EnrollmentActivity activity, EditText editText, int position) {
        this.editText = editText;
        this.position = position;
    }

    @Override
    public void run() {
        editText.setSelection(position);
    }
}
