/*
 * Asks WifiManager to remove a saved network by its id. On success it starts a new Wi-Fi scan. On
 * failure it shows a long toast that names the network's SSID.
 */
package app.ui.handlers;

import android.content.DialogInterface;
import android.widget.Toast;

import com.velvivel.mdm.ui.WifiActivity;

import app.common.StringUtils;
import app.agent.task.ScannedNetwork;

public class ForgetNetworkListener implements DialogInterface.OnClickListener {

	public final WifiActivity activity;
	public final int networkId;
	public final ScannedNetwork networkInfo;

	public ForgetNetworkListener(WifiActivity activity, int networkId, ScannedNetwork networkInfo) {
		this.activity = activity;
		this.networkId = networkId;
		this.networkInfo = networkInfo;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// A false return from removeNetwork leads to the toast and not to a scan; networkInfo is
		// read only on that branch.
		if (activity.wifiManager.removeNetwork(networkId))
			activity.wifiManager.startScan();
		else
			Toast.makeText(activity, StringUtils.newBuilder("Cannot remove \"").append(networkInfo.ssid).append("\", because it wasn\u2019t configured by Acme Device Manager").toString(), Toast.LENGTH_LONG).show();
	}
}
