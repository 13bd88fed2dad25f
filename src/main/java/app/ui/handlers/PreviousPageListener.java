/*
 * Steps the PDF viewer back one page: it decrements the shared currentPage, hides the controls,
 * then renders that zero-based index, so the render sees the new value.
 */
package app.ui.handlers;

import android.view.View;

import com.velvivel.mdm.ui.PdfViewActivity;

public class PreviousPageListener implements View.OnClickListener {

	public final PdfViewActivity activity;

	public PreviousPageListener(PdfViewActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.currentPage--;
		PdfViewActivity.hideControls(activity);
		activity.renderPage(activity.currentPage);
	}
}
