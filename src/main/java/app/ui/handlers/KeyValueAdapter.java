/*
 * Two-line list rows for the Wi-Fi screen: the first key of each map in black, its value in grey
 * below. Row views come from the superclass and the given layout, but the text is read by position
 * from the separate entries list.
 */
package app.ui.handlers;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.velvivel.mdm.ui.WifiActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Shows the first key of each entry with its value below it.
 */
public class KeyValueAdapter extends ArrayAdapter<LinkedHashMap<String, String>> {

	public final ArrayList<LinkedHashMap<String, String>> entries;

	public KeyValueAdapter(WifiActivity activity, Context context, int resource, int textViewResourceId, List<LinkedHashMap<String, String>> objects, ArrayList<LinkedHashMap<String, String>> entries) {
		super(context, resource, textViewResourceId, objects);
		this.entries = entries;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);

		TextView text1  = view.findViewById(android.R.id.text1);
		TextView text2 = view.findViewById(android.R.id.text2);
		text1.setTextColor(Color.BLACK);
		text2.setTextColor(Color.GRAY);

		// A LinkedHashMap yields keys in insertion order, so a map holding "Home" mapped to "Open"
		// shows Home over Open; each map needs at least one key for index 0.
		String key = String.valueOf(entries.get(position).keySet().toArray()[0]);
		text1.setText(key);
		text2.setText(entries.get(position).get(key));
		return view;
	}
}
