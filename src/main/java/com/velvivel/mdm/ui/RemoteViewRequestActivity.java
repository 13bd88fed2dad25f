/*
 * Asks the user, in a dialog that can't be cancelled by tapping outside it, whether to allow a
 * remote viewing session, and hands the answer to the connected package's ScreenCapture activity.
 * onCreate reads the package from RemoteManager.connectedPackage and finishes at once if that
 * assist or remote package isn't installed. Both dialog buttons start the intent from
 * buildScreenCaptureIntent, which copies the session extras from the launching intent; DENY also
 * sets "deniedPermission" to true. Dismissing the dialog finishes the activity.
 */
package com.velvivel.mdm.ui;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.velvivel.hexnodemdm.R;

import app.kiosk.util.VelvivelHelper;
import app.remote.RemoteManager;
import app.ui.handlers.VelvivelBaseActivity;

public class RemoteViewRequestActivity extends VelvivelBaseActivity {
	/**
	 * Replaced in onCreate by the connected package before any intent is built.
	 */
	public String remotePackage = "com.velvivel.hexnoderemote";

	/**
	 * Copies "session_id", "remote_server" and "portal" from the intent that started this
	 * activity, so the capture screen joins the same session; missing extras pass on as null.
	 */
	public final Intent buildScreenCaptureIntent(){

		Intent intent = new Intent();
		Intent rmIntent = getIntent();
		intent.setComponent(new ComponentName(remotePackage, "com.velvivel.hexnoderemote.view.ScreenCapture"));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.putExtra("session_id", rmIntent.getStringExtra("session_id"));
		intent.putExtra("remote_server", rmIntent.getStringExtra("remote_server"));
		intent.putExtra("portal", rmIntent.getStringExtra("portal"));
		return intent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		remotePackage = RemoteManager.connectedPackage;
		// Only the two known packages are checked for installation; any other package name goes on
		// to show the dialog.
		boolean isAssistApp = remotePackage.equals("com.velvivel.hexnodeassist");
		boolean isAssistInstalled = VelvivelHelper.isAssistInstalled(getApplicationContext());
		boolean isRemoteAppInstalled = VelvivelHelper.isRemoteAppInstalled(getApplicationContext());
		if((isAssistApp && !isAssistInstalled) || (remotePackage.equals("com.velvivel.hexnoderemote") && !isRemoteAppInstalled)) {
			finish();
			return;
		}
		LayoutInflater inflater = getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.remoteview_permission_dialog, null);

		View mainLayout = dialogView.findViewById(R.id.remote_msg_layout);
		LinearLayout.LayoutParams layoutParams=(LinearLayout.LayoutParams)mainLayout.getLayoutParams();

		// Lets the message area grow to fit its text.
		layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;

		TextView title = dialogView.findViewById(R.id.remote_title);
		title.setText(R.string.remote_session);
		TextView message = dialogView.findViewById(R.id.remote_msg);
		message.setText(R.string.remote_view_permission_message);
		message.setGravity(Gravity.START);
		TextView notes = dialogView.findViewById(R.id.remote_notes);
		// A missing "isRemoteEnabled" extra counts as false and selects the first notes text.
		boolean isRemoteEnabled = getIntent().getBooleanExtra("isRemoteEnabled", false);
		notes.setText(isRemoteEnabled ? R.string.remote_view_notes_2 : R.string.remote_view_notes_1);
		TextView footerMessage = dialogView.findViewById(R.id.remote_footer_message);
		footerMessage.setText(R.string.remote_footer_message);
		footerMessage.setGravity(Gravity.START);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(dialogView);

		// GRANT doesn't call finish itself; the dismiss listener closes the activity where it is
		// set.
		DialogInterface.OnClickListener onSetDefaultClicked = (dialog, which) -> {
			startActivity(buildScreenCaptureIntent());
		};
		builder.setPositiveButton("GRANT", onSetDefaultClicked);
		DialogInterface.OnClickListener onDenyClicked = (dialog, which) ->  {
			Intent intent = buildScreenCaptureIntent();
			intent.putExtra("deniedPermission",true);
			startActivity(intent);
			finish();
		};
		builder.setNegativeButton("DENY", onDenyClicked);
		// Not cancelable, so only GRANT or DENY can close the dialog.
		builder.setCancelable(false);

		// Below API 17 no dismiss listener is set, so after GRANT the activity stays open.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			builder.setOnDismissListener(dialog -> finish());
		builder.create().show();
	}
}
