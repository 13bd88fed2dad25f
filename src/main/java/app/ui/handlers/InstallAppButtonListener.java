package app.ui.handlers;

import android.view.View;

import com.velvivel.mdm.ui.InstallAppActivity;

public final class InstallAppButtonListener implements View.OnClickListener {
    private final InstallAppActivity.InstallHolder holder;

    @Override
    public final void onClick(View view) {
        // actionUdid is read from the holder's activity at click time.
        holder.outer.startInstall(holder.outer.actionUdid);
    }

    public InstallAppButtonListener(InstallAppActivity.InstallHolder holder) {
        this.holder = holder;
    }
}
