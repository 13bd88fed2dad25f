/*
 * One callback that receives a Google Play services Status result.
 */
package app.ui.callback;

import com.google.android.gms.common.api.Status;

public interface StatusListener {
    void onStatusResult(Status status);
}
