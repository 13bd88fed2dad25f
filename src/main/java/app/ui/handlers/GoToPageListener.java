/*
 * Opens a borderless page-jump dialog over the PDF viewer. The dialog is pre-filled with the
 * current page number and labelled with the page count. Its button parses the entry and, for a
 * number from 1 to pageCount, dismisses the dialog and renders the zero-based page; any other
 * input shows a toast and closes it. On API 21+ non-tablets the window is hidden after show and
 * revealed by CircularRevealRunnable; tablets show it at once and focus the input after 500 ms.
 */
package app.ui.handlers;

import android.app.Dialog;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.Toast;

import com.velvivel.hexnodemdm.R;
import com.velvivel.mdm.ui.PdfViewActivity;
import com.velvivel.mdm.views.ExtendedEditText;

public class GoToPageListener implements View.OnClickListener {

	public final PdfViewActivity activity;

	public GoToPageListener(PdfViewActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		PdfViewActivity.hideControls(activity);

		final Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// A transparent decor background leaves only the layout's own background visible.
		final View decorView = dialog.getWindow().getDecorView();
		decorView.setBackgroundResource(android.R.color.transparent);

		dialog.setContentView(R.layout.pdf_page_navigation_dialog);

		final ExtendedEditText pageInput = (ExtendedEditText) dialog.findViewById(R.id.goToPage);
		pageInput.setText(activity.pageNumberView.getText().toString());
		pageInput.setPrefix("Page");
		pageInput.setSuffix("of " + activity.pageCount);

		ImageButton goToPageButton = (ImageButton) dialog.findViewById(R.id.goToPageButton);

		goToPageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				try {
					int pageNumber = Integer.parseInt(pageInput.getUserInput());
					// Example: with pageCount 10, input 10 renders index 9, while 0 or 11 falls to
					// the toast branch.
					if (pageNumber <= activity.pageCount & pageNumber > 0) {
						dialog.dismiss();
						activity.renderPage(pageNumber - 1);
					} else {
						Toast.makeText(activity, "Sorry! The page cannot be found!", Toast.LENGTH_LONG).show();
						dialog.dismiss();
					}
				} catch (NumberFormatException e) {
					// Empty or non-numeric input throws here and gets the same toast as an
					// out-of-range number.
					Toast.makeText(activity, "Sorry! The page cannot be found!", Toast.LENGTH_LONG).show();
					dialog.dismiss();
				}
			}
		});

		dialog.show();
		// The window is hidden right after show so that the reveal animation makes it appear; the
		// reveal is posted rather than run inline, so the view's size is read later.
		decorView.setVisibility(View.INVISIBLE);

		if (Build.VERSION.SDK_INT >= 21 && !activity.isTablet)
			decorView.post(new CircularRevealRunnable(activity, decorView));
		else
			decorView.setVisibility(View.VISIBLE);

		// On tablets the input gets focus half a second after the dialog is shown.
		if (activity.isTablet)
			decorView.postDelayed(new Runnable() {
				@Override
				public void run() {
					pageInput.requestFocus();
				}
			}, 500);
	}
}
