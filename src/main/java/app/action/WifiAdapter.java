/*
 * Lists scanned Wi-Fi networks by SSID with a locked or open padlock, keeping row views in a
 * tag-stored holder so recycled rows skip the view lookups.
 */
package app.action;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvivel.hexnodemdm.R;

import app.agent.task.ScannedNetwork;

import java.util.ArrayList;

public class WifiAdapter extends ArrayAdapter<ScannedNetwork> {
    public final ArrayList<ScannedNetwork> networks;
    public LayoutInflater inflater;
    /**
     * Holds the holder for whichever row getView is handling right now, not one per row.
     */
    public WifiViewHolder holder;
    public int resourceId;

    public WifiAdapter(Activity activity, int resourceId, ArrayList<ScannedNetwork> networks) {
        super(activity, resourceId, networks);
        this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.resourceId = resourceId;
        this.networks = networks;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        try {
            if (view == null) {
                this.holder = new WifiViewHolder();
                view = this.inflater.inflate(this.resourceId, null);
                this.holder.nameView = (TextView) view.findViewById(R.id.wifi_name);
                this.holder.lockView = (ImageView) view.findViewById(R.id.lock);
                view.setTag(this.holder);
            } else {
                this.holder = (WifiViewHolder) view.getTag();
            }
            // The check ignores case and matches substrings, so "[WPA2-PSK-CCMP][ESS]" shows the
            // locked icon and "[ESS]" shows the open one. Both icons get the same dark grey tint.
            if (this.networks.get(position).capabilities.toUpperCase().contains("WPA") || this.networks.get(position).capabilities.toUpperCase().contains("WEP")) {
                this.holder.lockView.setImageResource(R.drawable.ic_lock_outline);
                this.holder.lockView.setColorFilter(Color.DKGRAY);
            } else {
                this.holder.lockView.setImageResource(R.drawable.ic_lock_open);
                this.holder.lockView.setColorFilter(Color.DKGRAY);
            }
            this.holder.nameView.setText(this.networks.get(position).ssid);
        } catch (Exception ignored) {
        }
        return view;
    }

    public static class WifiViewHolder {
        public ImageView lockView;
        public TextView nameView;
    }
}
