/*
 * Fades out the PDF page controls with the activity's shared animation: always the page number;
 * for documents not exactly one page long, next unless on the last page and previous unless on the
 * first.
 */
package app.ui.handlers;

import com.velvivel.mdm.ui.PdfViewActivity;

/**
 * Starts the fade-out animation of the page controls.
 *
 */
public class PdfAnimationRunnable implements Runnable {

	public final PdfViewActivity activity;

	public PdfAnimationRunnable(PdfViewActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {

		activity.pageNumberView.startAnimation(activity.fadeOutAnimation);

		if(activity.pageCount != 1){
			if(!activity.isLastPage) {
				activity.nextPageView.startAnimation(activity.fadeOutAnimation);
			}

			if(!activity.isFirstPage) {
				activity.prevPageView.startAnimation(activity.fadeOutAnimation);
			}
		}
	}
}
