/*
 * Dialog button action that only cancels the dialog it was pressed in.
 */
package app.action;

import app.ui.dialog.DialogController;

public class DialogButtonCallback implements DialogController.DialogCallback {

    @Override
    public void onClick(DialogController controller) {
        controller.cancel();
    }
}
