/*
 * Shows policy entries as grey single-line titles. A tap sends the entry's type as key and
 * policyId as value to the listener. The listener is cast to ConfigurationListFragment, so it must
 * be set to that fragment before any tap.
 */
package app.action;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.velvivel.mdm.ui.fragment.ConfigurationListFragment;

import java.util.List;

public class ConfigurationAdapter extends ArrayAdapter {
    public final Activity activity;
    public final List<PolicyDataManager.PolicyInfo> items;
    public ConfigurationListener listener;

    public ConfigurationAdapter(Activity activity, List<PolicyDataManager.PolicyInfo> items) {
        super(activity, android.R.layout.simple_list_item_activated_1, items);
        this.activity = activity;
        this.items = items;
    }

    /**
     * getKey and getValue read type and policyId at the same position, and the click handler
     * passes them as one pair.
     */
    public String getKey(int position) {
        return this.items.get(position).type;
    }

    public String getValue(int position) {
        return this.items.get(position).policyId;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = activity.getLayoutInflater();
        // A new row is inflated on every call rather than reusing the passed view.
        View config_list_item = inflater.inflate(android.R.layout.simple_list_item_activated_1, null, true);

        TextView txtTitle = (TextView) config_list_item.findViewById(android.R.id.text1);
        txtTitle.setText(this.items.get(position).title);
        txtTitle.setTextColor(Color.GRAY);

        config_list_item.setOnClickListener(v -> ((ConfigurationListFragment) listener).notifyItemSelected(getKey(position), getValue(position)));
        return config_list_item;
    }

    public interface ConfigurationListener {
        /**
         * The second argument receives the policyId from getValue, not a header string.
         */
        void notifyItemSelected(String key, String header);
    }
}
