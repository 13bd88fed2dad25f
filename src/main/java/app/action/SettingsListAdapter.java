/*
 * Shows settings as label/value rows from two parallel arrays, with positions 0 and 8 replaced by
 * section headings.
 */
package app.action;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.velvivel.hexnodemdm.R;

public class SettingsListAdapter extends ArrayAdapter {

    public final Activity activity;
    public final String[] labelName;
    public final String[] values;

    public SettingsListAdapter(Activity context, String[] name, String[] values) {
        // The item count follows name, so values must be at least as long, or getView throws
        // ArrayIndexOutOfBoundsException.
        super(context, R.layout.mdm_settings_list, name);
        this.activity = context;
        this.labelName = name;
        this.values = values;
    }

    @NonNull
    @Override
    public View getView(int position, View view, @NonNull ViewGroup parent) {
        LayoutInflater inflater = activity.getLayoutInflater();
        // A new row is inflated on every call, and the recycled view argument is not used.
        View rowView = inflater.inflate(R.layout.mdm_settings_list, null, true);

        TextView txtTitle = rowView.findViewById(R.id.txt_label);
        TextView rValue = rowView.findViewById(R.id.txt_value);
        txtTitle.setText(labelName[position]);
        rValue.setText(values[position]);
        // At positions 0 and 8, the filled row is thrown away and a heading row is returned
        // instead, so those two label/value entries never appear. Position 0 reads About MDM
        // Server and position 8 reads About Device.
        if (position == 8 || position == 0) {

            rowView = inflater.inflate(R.layout.mdm_settings_heading, null, true);
            TextView label = rowView.findViewById(R.id.txt_value_hdng);
            if (position == 0) {
                label.setText("About MDM Server");
            } else {
                label.setText("About Device");
            }

        }
        return rowView;
    }
}
