/*
 * Fills each managed-app list row from a DownloadTask and reuses recycled row views through an
 * AppRowHolder kept in the view's tag. The task's fields are shown as follows: destPath as the
 * identifier, url as the name, fileName as the app type and icon choice, and wifiOnly as the
 * installed status.
 */
package app.action;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.agent.task.DownloadTask;
import com.velvivel.hexnodemdm.R;

import java.util.List;

public class ManagedAppAdapter extends ArrayAdapter<DownloadTask> {
    public ManagedAppAdapter(Activity activity, int resId, List<DownloadTask> managedAppArrayList) {
        super(activity, resId, managedAppArrayList);
    }

    @NonNull
    @Override
    public View getView(int position, View view, @NonNull ViewGroup parentView) {

        AppRowHolder holder = null;
        DownloadTask rowData = getItem(position);

        // A new row is inflated and its views are looked up once; later calls get them back from
        // the tag.
        if (null == view) {
            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.managed_app_row, parentView, false);

            holder = new AppRowHolder();
            holder.nameView = view
                    .findViewById(R.id.txt_app_name);
            holder.identifierView = view
                    .findViewById(R.id.txt_app_identifier);
            holder.typeView = view
                    .findViewById(R.id.txt_app_type);
            holder.statusView = view
                    .findViewById(R.id.txt_status);
            holder.iconView = view
                    .findViewById(R.id.img);

            view.setTag(holder);
        } else {
            holder = (AppRowHolder) view.getTag();
            holder.item = rowData;
        }

        holder.identifierView.setText(rowData.destPath);
        holder.nameView.setText(rowData.url);
        // fileName must not be null, since equals is called on it. "1" shows Store, "3" shows
        // Enterprise, and any other value is shown as it is, so "2" shows 2.
        if (rowData.fileName.equals(String.valueOf(1))) {
            holder.typeView.setText("Store");
        } else if (rowData.fileName.equals(String.valueOf(3))) {
            holder.typeView.setText("Enterprise");
        } else {
            holder.typeView.setText(rowData.fileName);
        }

        // The status is cleared explicitly, so a reused row never keeps an earlier INSTALLED
        // label.
        if (rowData.wifiOnly) {
            holder.statusView.setText("INSTALLED");
        } else {
            holder.statusView.setText("");
        }

        // Type "1" or the literal lowercase "store" gets the Play icon; everything else, including
        // "3" and "Store" with a capital, gets the enterprise icon.
        if (rowData.fileName.equals("Store".toLowerCase()) || rowData.fileName.equals(String.valueOf(1))) {
            holder.iconView.setImageResource(R.drawable.play_icon);
        } else {
            holder.iconView.setImageResource(R.drawable.enterprise);
        }
        return view;
    }

    /**
     * Per-row cache of looked-up views, stored in the row's tag so findViewById runs only when a
     * row is inflated.
     */
    public static class AppRowHolder {
        public TextView nameView;
        public TextView identifierView;
        public TextView typeView;
        public TextView statusView;
        public ImageView iconView;
        public DownloadTask item;
    }
}
