package app.ui.handlers;

import androidx.viewpager.widget.ViewPager;

import com.velvivel.mdm.ui.IntroScreenActivity;

import app.agent.core.util.CommonUtils;

public class IntroPageChangeListener implements ViewPager.i_2 {

	public final IntroScreenActivity activity;

	public IntroPageChangeListener(IntroScreenActivity activity) {
		this.activity = activity;
	}

	@Override
	public void a(int position, float positionOffset, int positionOffsetPixels) {
		// The idle check runs only while position is 5, and is never toggled during QR code
		// enrolment.
		if (!CommonUtils.isQrCodeEnrolment(activity.getApplicationContext()))
			activity.pagerAdapter.idleCheckTask.setActive(position == 5);
	}

	@Override
	public void b(int value) {

	}

	@Override
	public void c(int value) {

	}
}
