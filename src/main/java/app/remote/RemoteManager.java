package app.remote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import com.velvivel.mdm.VelvivelApplication;
import com.velvivel.mdm.ui.RemoteViewRequestActivity;

import app.kiosk.util.VelvivelHelper;
import app.log.AppLogger;

/**
 * Keeps track of the remote-view companion app (the remote view app or the assist app) and relays
 * its session requests to the consent screen. Created at application start and again after the
 * companion's capture screen is opened, so connectedPackage follows what is installed.
 */
public class RemoteManager {

    private static final String TAG = "RemoteManager";
    public static final String ACTION_SESSION_REQUEST = "com.velvivel.mdm.REMOTE_SESSION_REQUEST";
    /** Signature permission that a sender of session requests must hold (the companion apps). */
    public static final String SESSION_PERMISSION = "com.velvivel.mdm.permission.REMOTE_SESSION";
    public static final String REMOTE_PACKAGE = "com.velvivel.hexnoderemote";
    public static final String ASSIST_PACKAGE = "com.velvivel.hexnodeassist";

    /**
     * Package of the companion app that remote sessions go to. RemoteViewRequestActivity forwards
     * the session to this package.
     */
    public static String connectedPackage = REMOTE_PACKAGE;
    public static RemoteManager instance;

    public Context context;
    public boolean receiverRegistered = false;

    /**
     * A session request from the companion carries its package ("package") and the session
     * extras that the consent screen forwards (session_id, remote_server, portal,
     * isRemoteEnabled). Requests naming any other package are ignored.
     */
    public final BroadcastReceiver sessionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || !ACTION_SESSION_REQUEST.equals(intent.getAction())) {
                return;
            }
            requestSession(context, intent.getStringExtra("package"), intent.getExtras());
        }
    };

    public RemoteManager(Context context) {
        this.context = context;
    }

    public static synchronized RemoteManager getInstance() {
        if (instance == null) {
            instance = new RemoteManager(VelvivelApplication.context);
            instance.registerSessionReceiver();
        }
        instance.updateConnectedPackage();
        return instance;
    }

    /**
     * The assist app is used when it is the configured companion and installed; otherwise the
     * remote view app.
     */
    public void updateConnectedPackage() {
        try {
            if (ASSIST_PACKAGE.equals(VelvivelHelper.getInstallAssistPackage()) && VelvivelHelper.isAssistInstalled(context)) {
                connectedPackage = ASSIST_PACKAGE;
            } else {
                connectedPackage = REMOTE_PACKAGE;
            }
        } catch (Exception e) {
            AppLogger.error(TAG, "updateConnectedPackage: ", e);
        }
    }

    public void registerSessionReceiver() {
        if (context == null || receiverRegistered) {
            return;
        }
        try {
            IntentFilter filter = new IntentFilter(ACTION_SESSION_REQUEST);
            // The companion is another app, so the receiver has to be exported; only senders
            // holding the signature permission reach it.
            if (Build.VERSION.SDK_INT >= 33) {
                context.registerReceiver(sessionReceiver, filter, SESSION_PERMISSION, null, Context.RECEIVER_EXPORTED);
            } else {
                context.registerReceiver(sessionReceiver, filter, SESSION_PERMISSION, null);
            }
            receiverRegistered = true;
        } catch (Exception e) {
            AppLogger.error(TAG, "registerSessionReceiver: ", e);
        }
    }

    /**
     * Opens the consent screen for a session of the given companion package. Unknown packages and
     * companions that are not installed are ignored.
     */
    public void requestSession(Context context, String packageName, Bundle sessionExtras) {
        boolean known = (REMOTE_PACKAGE.equals(packageName) && VelvivelHelper.isRemoteAppInstalled(context))
                || (ASSIST_PACKAGE.equals(packageName) && VelvivelHelper.isAssistInstalled(context));
        if (!known) {
            AppLogger.info(TAG, "requestSession: ignored request from ", packageName);
            return;
        }
        connectedPackage = packageName;
        Intent intent = new Intent(context, RemoteViewRequestActivity.class);
        if (sessionExtras != null) {
            intent.putExtras(sessionExtras);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
