/*
 * Shows a list of DeviceItem entries as rows with each device's name and, when it has one, a
 * status line. Each row is inflated once and then reused through a ViewHolder stored as the view's
 * tag, so getView only has to rebind text and visibility.
 */
package app.bluetooth.ui;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.velvivel.hexnodemdm.R;

import java.util.ArrayList;

public class BluetoothDeviceAdapter extends ArrayAdapter<DeviceItem> {

    public LayoutInflater inflater;
    public int layoutResId;
    public final ArrayList<DeviceItem> devices;
    /**
     * Points at the holder of the row getView bound most recently and is replaced on every call,
     * so it only means something inside that call.
     */
    public ViewHolder holder;

    public BluetoothDeviceAdapter(Activity activity, int layoutResourceId, ArrayList<DeviceItem> items) {
        super(activity, layoutResourceId, items);
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutResId = layoutResourceId;
        devices = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View itemView;
        if (convertView == null) {
            holder = new ViewHolder();
            // With no parent passed, the layout attributes on the row's root element are not
            // applied.
            itemView = inflater.inflate(layoutResId, null);
            holder.nameView = (TextView) itemView.findViewById(R.id.bluetooth_name);
            holder.statusView = (TextView) itemView.findViewById(R.id.connection_status);
            itemView.setTag(holder);

        } else {
            holder = (ViewHolder)convertView.getTag();
            itemView = convertView;
        }

        holder.nameView.setText(devices.get(position).name);

        // A null status hides the status view with GONE so the row collapses. A reused row must be
        // set either way, because it may still show another device's status.
        if (devices.get(position).status != null) {
            holder.statusView.setVisibility(View.VISIBLE);
            holder.statusView.setText(devices.get(position).status);
        } else {
            holder.statusView.setVisibility(View.GONE);
        }

        return itemView;
    }

    public static class ViewHolder {
        public TextView nameView;
        public TextView statusView;
    }
}
