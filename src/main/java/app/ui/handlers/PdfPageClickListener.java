/*
 * Next-page click handler: it advances the activity's current page, hides the page controls
 * through the static helper, then renders the page at the new index.
 */
package app.ui.handlers;

import android.view.View;

import com.velvivel.mdm.ui.PdfViewActivity;

/**
 * Moves to the next page of the PDF.
 *
 */
public class PdfPageClickListener implements View.OnClickListener{

    public final PdfViewActivity activity;

    public PdfPageClickListener(PdfViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.currentPage++;
        PdfViewActivity.hideControls(activity);
        activity.renderPage(activity.currentPage);
    }
}
