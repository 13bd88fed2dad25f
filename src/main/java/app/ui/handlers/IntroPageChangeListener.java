/*
 * Listens to pager scrolling and turns the adapter's idle-check task on only while the scroll
 * position is page index 5, unless the device is enrolling by QR code; the selection and
 * scroll-state callbacks do nothing.
 */
package app.ui.handlers;

import androidx.viewpager.widget.ViewPager;

import com.velvivel.mdm.ui.IntroScreenActivity;

import app.util.DeviceUtil;

public class IntroPageChangeListener implements ViewPager.OnPageChangeListener {

	public final IntroScreenActivity activity;

	public IntroPageChangeListener(IntroScreenActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// position is the leftmost visible page, so while the user drags from index 5 toward 6 it
		// stays 5 until the pager settles.
		if (!DeviceUtil.isQrCodeEnrolment(activity.getApplicationContext()))
			activity.pagerAdapter.idleCheckTask.setActive(position == 5);
	}

	@Override
	public void onPageScrollStateChanged(int value) {

	}

	@Override
	public void onPageSelected(int value) {

	}
}
