/*
 * Reads the kernel ARP table, keeps the MAC address of each listed host that answers a
 * reachability probe, then posts to the main looper to show those addresses in the activity's
 * connectionsList. The file read and the probes block whatever thread runs this task; only the
 * adapter swap runs on the UI thread.
 */
package app.ui.handlers;

import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.velvivel.mdm.ui.HotspotActivity;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;

public class ArpScanTask implements Runnable {

	public final HotspotActivity activity;

	public ArpScanTask(HotspotActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		// Declared outside the try so the finally block can close it after either success or
		// failure.
		BufferedReader br = null;
		final ArrayList<String> macAddresses = new ArrayList<>();

		// Collect the MAC addresses of reachable hosts listed in the ARP table
		try {
			br = new BufferedReader(new FileReader("/proc/net/arp"));
			String line;
			while ((line = br.readLine()) != null) {
				// Columns are padded with runs of spaces, so the regex splits on one or more; the
				// header row also splits, but it fails the MAC pattern check below.
				String[] splitted = line.split(" +");

				// The fourth field must look like six colon-separated pairs; the dots accept any
				// character, not only hex digits.
				if (splitted != null && splitted.length >= 4 && splitted[3].matches("..:..:..:..:..:..")) {
					InetAddress ipAddress = InetAddress.getByName(splitted[0]);
					// Each probe can block for up to 5000 ms, so three unreachable entries can
					// hold the scan for about 15 seconds.
					if (ipAddress.isReachable(5000)) macAddresses.add(splitted[3]);
				}
			}
		} catch (Exception e) {
			// Any failure ends the scan early but keeps the addresses found so far, and those are
			// still posted below.
			Log.e("HotspotActivity", "exception ", e);
		} finally {
			try {
				if (br != null) br.close();
			} catch (IOException ex) {
				Log.e("HotspotActivity", "exception ", ex);
			}
		}

		// The adapter and the list view must be touched on the main thread, so the result is
		// handed to the activity's main looper.
		new Handler(activity.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				ArrayAdapter adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, macAddresses) {
					@Override
					public View getView(int position, View convertView, ViewGroup parent) {
						TextView textView = (TextView) super.getView(position, convertView, parent);
						// Forces black text on every row, whatever the theme's default text colour
						// is.
						textView.setTextColor(Color.BLACK);
						return textView;
					}
				};

				activity.connectionsList.setAdapter(adapter);
			}
		});
	}
}
