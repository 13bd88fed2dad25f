/*
 * Shows a full-screen ring alert while the device rings. The message and the visibility of the
 * dismiss button come from the "actionPayload" JSON extra, a vibrate animation runs on the ring
 * image, and Back is ignored. Touch is turned on at start and resume and off at pause. A
 * FINISH_RING_ACTIVITY broadcast re-enables the kiosk launcher when lockdown is on and then
 * finishes the activity after a delay.
 */
package com.velvivel.mdm.ui;

import android.os.Build;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.velvivel.hexnodemdm.R;

import app.util.DeviceUtil;
import app.util.KioskUtil;
import app.util.RingDevice;
import app.util.TouchController;

import org.json.JSONObject;

public class RingActivity extends AppCompatActivity {
	public ImageView ringImage;
	/**
	 * Registered in onCreate and unregistered in onDestroy. When kiosk lockdown is on, the
	 * launcher activity is enabled again before the delayed finish.
	 */
	public BroadcastReceiver finishRingReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (KioskUtil.isKioskLockDownEnabled(RingActivity.this)) {
				KioskUtil.getInstance().enableLauncherActivity(context);
			}
			TouchController.finishWithDelay(RingActivity.this);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ring);
		IntentFilter filter = new IntentFilter("com.velvivel.mdm.FINISH_RING_ACTIVITY");
		// From API 33 the receiver is registered as not exported, so other apps can't send it this
		// action.
		if (Build.VERSION.SDK_INT >= 33) registerReceiver(finishRingReceiver, filter, Context.RECEIVER_NOT_EXPORTED); else registerReceiver(finishRingReceiver, filter);
		Button btnDismiss = (Button) findViewById(R.id.btn_dismiss);
		ringImage = (ImageView) findViewById(R.id.image_ring);
		TextView message = (TextView) findViewById(R.id.ring_msg);
		// A missing or malformed payload gives an empty object, so the message is empty and the
		// dismiss button shows, since "allowStopRing" defaults to true.
		JSONObject actionObject = getIntentExtra("actionPayload");
		message.setText(DeviceUtil.getJsonOptString(actionObject, "Message", ""));
		btnDismiss.setVisibility(DeviceUtil.getJsonBoolean(actionObject, "allowStopRing", Boolean.TRUE) ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			if (finishRingReceiver != null) {
				unregisterReceiver(finishRingReceiver);
			}
		} catch (Exception e) {
			Log.e("RingActivity", "unregisterReceiver: ", e);
		}
		// Stops the vibrate animation that onWindowFocusChanged started.
		ringImage.clearAnimation();
	}

	@Override
	public void onBackPressed() {
	}

	/**
	 * Gets the extra string of the intent as JsonObject
	 *
	 * @param key same key should be used while putting the string extra value
	 * @return extra data that was putted with this key
	 */
	private JSONObject getIntentExtra(String key) {
		String extra = getIntent().getStringExtra(key);
		JSONObject jsonObject = new JSONObject();
		if (extra != null) {
			try {
				jsonObject = new JSONObject(extra);
			} catch (Exception e) {
				Log.e("RingActivity", "getIntentExtra: ", e);
			}
		}
		return jsonObject;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Restarts the animation on every focus change, including when focus is lost.
		ringImage.startAnimation(AnimationUtils.loadAnimation(this, R.anim.anim_vibrate));
	}

	/**
	 * Only stops the ringing through RingDevice; the activity stays open until the finish
	 * broadcast arrives.
	 */
	public void stopRinging(View v) {
		RingDevice.getInstance().stopRinging();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Touch is enabled on every start and resume and disabled on every pause.
		TouchController.enableTouch(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		TouchController.enableTouch(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		TouchController.disableTouch(this);
	}
}
