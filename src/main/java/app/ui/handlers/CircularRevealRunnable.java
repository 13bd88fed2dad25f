/*
 * Reveals a view with a 400 ms circular animation that grows from its centre; the radius is
 * computed from the view's current width and height when the runnable runs.
 */
package app.ui.handlers;

import android.animation.Animator;
import android.view.View;
import android.view.ViewAnimationUtils;

import com.velvivel.mdm.ui.PdfViewActivity;

public class CircularRevealRunnable implements Runnable {

	public final View view;

	public CircularRevealRunnable(PdfViewActivity activity, View view) {
		this.view = view;
	}

	@Override
	public void run() {
		// The radius is the half-diagonal, so the circle reaches the corners: a 300×400 view gives
		// hypot(150, 200) = 250.
		float finalRadius = (float) Math.hypot(view.getWidth() / 2, view.getHeight() / 2);
		int cx = view.getWidth() / 2;
		int cy = view.getHeight() / 2;

		Animator reveal = ViewAnimationUtils.createCircularReveal(view, cx, cy, 0, finalRadius);
		reveal.setDuration(400);
		// The view is made visible before the animation starts so that the reveal has something to
		// draw.
		view.setVisibility(View.VISIBLE);
		reveal.start();
	}
}
