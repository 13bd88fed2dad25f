/*
 * RecyclerView adapter for the mandatory-app list. Each row shows an AppItem's name, description
 * and icon, and its install button gets an AppInstallClickListener holding the row's position. The
 * list and the dialog host are public fields that the listener reads back from this adapter when a
 * button is pressed.
 */
package app.action;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.agent.task.AppItem;
import app.ui.callback.ScrollCallbackMarker;
import com.velvivel.hexnodemdm.R;

import java.util.List;

public class MandatoryAppListAdapter extends RecyclerView.Adapter<MandatoryAppListAdapter.AppViewHolder> {

    /**
     * Held by reference; AppInstallClickListener indexes it at click time with the position
     * captured during binding.
     */
    public List<AppItem> apps;
    public Context context;
    /**
     * The click listener casts this to MandatoryAppsDialogActivity, so it has to be one.
     */
    public ScrollCallbackMarker dialogHost;

    public MandatoryAppListAdapter(Context context, List<AppItem> apps, ScrollCallbackMarker dialogHost) {
        this.context = context;
        this.apps = apps;
        this.dialogHost = dialogHost;
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }

    @Override
    public void onBindViewHolder(@NonNull AppViewHolder holder, int position) {

        // Any exception while binding is logged under this class's tag and not rethrown, so the
        // row may be left partly filled.
        try {

            AppItem appItem = apps.get(position);
            holder.appNameView.setText(appItem.name);
            holder.appVersionView.setText(appItem.description);
            holder.appIconView.setImageDrawable(appItem.icon);
            // A fresh listener is set on each bind, so a reused button always carries the position
            // of its current row.
            holder.install.setOnClickListener(new AppInstallClickListener(this, position));
        } catch (Exception e) {

            Log.d("MandatoryAppListAdapter", e.getMessage());
        }

    }

    @NonNull
    @Override
    public AppViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflates with the stored context and without attaching to the parent, because
        // RecyclerView adds the view itself.
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.install_app_list_item, parent, false);
        AppViewHolder holder = new AppViewHolder(view);
        return holder;

    }

    /**
     * Inner, not static, so each holder keeps a reference to its adapter; the four row views are
     * looked up once per holder.
     */
    public class AppViewHolder extends RecyclerView.ViewHolder {

        public ImageView appIconView;
        public TextView appNameView;
        public TextView appVersionView;
        public Button install;

        public AppViewHolder(View view) {
            super(view);

            appIconView = view.findViewById(R.id.app_icon);
            appNameView = view.findViewById(R.id.app_name);
            appVersionView = view.findViewById(R.id.app_Version);
            install = view.findViewById(R.id.install_button);

        }
    }
}
