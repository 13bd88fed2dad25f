/*
 * End step of the PDF page-control fade: when the animation it listens to finishes, the page
 * number, next and previous views are set to GONE, removing them from layout and touch; start and
 * repeat events are ignored.
 */
package app.ui.handlers;

import android.view.View;
import android.view.animation.Animation;

import com.velvivel.mdm.ui.PdfViewActivity;

/**
 * Hides the page controls when the fade-out animation ends.
 */
public class PdfAnimationListener implements Animation.AnimationListener {

	public final PdfViewActivity activity;

	public PdfAnimationListener(PdfViewActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		activity.pageNumberView.setVisibility(View.GONE);
		activity.nextPageView.setVisibility(View.GONE);
		activity.prevPageView.setVisibility(View.GONE);
	}
	@Override
	public void onAnimationRepeat(Animation animation) {}
	@Override
	public void onAnimationStart(Animation animation) {}
}
