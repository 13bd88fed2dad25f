/*
 * Callbacks for a tapped view and for a selected app item.
 */
package app.ui.callback;

import android.view.View;

import app.agent.task.AppItem;

public interface ViewTapListener {
    public void fragmentTapEvent(View v);

    void onItemSelected(AppItem appItem);
}
