/*
 * Button handler that starts installation on the holding activity, passing the activity's
 * actionUdid as read at click time, not at construction.
 */
package app.ui.handlers;

import android.view.View;

import com.velvivel.mdm.ui.InstallAppActivity;

public final class InstallAppButtonListener implements View.OnClickListener {
    private final InstallAppActivity holder;

    @Override
    public final void onClick(View view) {
        holder.startInstall(holder.actionUdid);
    }

    public InstallAppButtonListener(InstallAppActivity holder) {
        this.holder = holder;
    }
}
