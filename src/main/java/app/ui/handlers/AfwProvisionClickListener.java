/*
 * Dialog button handler for the provisioning alert that asks the setup activity to start
 * managed-device provisioning, whichever button or index fired it.
 */
package app.ui.handlers;

import android.app.admin.DevicePolicyManager;
import android.content.DialogInterface;

import androidx.annotation.NonNull;

import com.velvivel.mdm.ui.AfwSetupActivity;

/**
 * Click Listener for Provisioning Alert
 */
public class AfwProvisionClickListener implements DialogInterface.OnClickListener {

    private final AfwSetupActivity activity;

    public AfwProvisionClickListener(@NonNull AfwSetupActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // The second argument is passed through as given; its meaning is decided inside
        // launchProvisioning.
        activity.launchProvisioning(DevicePolicyManager.ACTION_PROVISION_MANAGED_DEVICE, 2);
    }
}
