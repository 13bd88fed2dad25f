/*
 * Shows one row per permission item, each with a title, a description and a switch showing whether
 * the permission is granted. A granted row's switch is locked. Turning on an ungranted one
 * dispatches, by the item's title string resource, to the matching request or settings screen, and
 * the runtime-permissions case goes back to the hosting activity through
 * PermissionRequestCallback. Row views are recycled through a holder kept in the view's tag, and
 * the row's current item is kept in the switch's tag for the listener to read.
 */
package app.ui.handlers;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.velvivel.hexnodemdm.R;

import app.util.DeviceUtil;

import java.util.ArrayList;

public class PermissionsListAdapter extends ArrayAdapter {

    /**
     * Must implement PermissionRequestCallback whenever the list holds the dangerous-permission
     * item, since that case casts it.
     */
    public final Activity activity;
    public final ArrayList<PermissionItem> permissions;

    /**
     * Constructor
     * @param activity the containing activity
     * @param resourceId layout file with cell definitions
     * @param permissionItems list of permissions applicable to the current OS version
     */
    public PermissionsListAdapter(Activity activity, int resourceId, ArrayList<PermissionItem> permissionItems){
        super(activity, resourceId, permissionItems);
        this.activity = activity;
        this.permissions = permissionItems;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        View view = convertView;
        // A new row is inflated only when there is no recycled view. Its holder caches the three
        // child views, so later binds skip findViewById.
        if (view == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            view = inflater.inflate(R.layout.single_permission_row, null);
            final PermissionRowHolder holder = new PermissionRowHolder();
            holder.title = (TextView)view.findViewById(R.id.permission_title);
            holder.content = (TextView)view.findViewById(R.id.permission_content);
            holder.toggle = view.findViewById(R.id.permission_toggle);
            view.setTag(holder);

            holder.toggle.setTag(permissions.get(position));
        }
        else {
            PermissionRowHolder holder = (PermissionRowHolder)view.getTag();
            // The switch tag is reset to the current position's item on every bind, recycled rows
            // included, so the listener acts on the item now shown and not on the one the row
            // first held.
            holder.toggle.setTag(permissions.get(position));
        }
        try {
            final PermissionRowHolder holder = (PermissionRowHolder) view.getTag();
            Log.e("PermissionsListActivity", "count");
            holder.title.setText(permissions.get(position).title);
            holder.content.setText(permissions.get(position).content);
            // The old listener is removed before setChecked so that restoring the stored state
            // fires no request. For example, a recycled unchecked row bound to a granted item
            // would otherwise open the previous item's screen.
            holder.toggle.setOnCheckedChangeListener(null);
            holder.toggle.setChecked(permissions.get(position).granted);
            // A granted switch cannot be tapped, so it cannot be turned off here, while an
            // ungranted one can be turned on.
            holder.toggle.setClickable(!holder.toggle.isChecked());
            holder.toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Only turning a switch on acts; turning it off does nothing.
                    if(isChecked){
                        Context context = activity;
                        PermissionItem permissionItem = (PermissionItem)holder.toggle.getTag();
                        // Dispatch is by the title string resource id, so an item opens a request
                        // only if its title is one of these ids. Any other title falls to the
                        // default, and only the log below runs.
                        switch (permissionItem.title) {
                            case R.string.dangerous_permission:
                                ((PermissionsListAdapter.PermissionRequestCallback) context).requestAccess();
                                break;
                            case R.string.permission_overlay:
                                DeviceUtil.requestOverlayPermission(context);
                                break;
                            case R.string.permission_battery_optimisation:
                                DeviceUtil.requestBatteryOptimizationExemption(context);
                                break;
                            case R.string.permission_usage_access:
                                DeviceUtil.openUsageAccessSettings(context);
                                break;
                            case R.string.permission_unknown_source:
                                DeviceUtil.openUnknownSourcesSettings(context);
                                break;
                            case R.string.permission_write_settings:
                                DeviceUtil.requestWriteSettings(context);
                                break;
                            case R.string.permission_manage_external_storage:
                                DeviceUtil.requestAllFilesAccess();
                                break;
                            case R.string.permission_notification_access:
                                DeviceUtil.requestNotificationAccess(context);
                                break;
                            default:
                                break;
                        }
                        Log.d("PermissionsListActivity", "title " + context.getString(permissionItem.title));
                    }

                }
            });

        } catch (Exception e) {
            Log.d("PermissionsListActivity", "PermissionsListAdapter exception");
        }
        return view;
    }

    /**
     * Caches a row's child views in the row's tag so that a recycled row can be rebound without
     * lookups.
     */
    public static class PermissionRowHolder {
        public TextView title;
        public TextView content;
        public SwitchCompat toggle;
    }
    /**
     * Implemented by the hosting activity to request the permissions grouped under the
     * dangerous-permission item.
     */
    public interface PermissionRequestCallback {
        void requestAccess();
    }
}
