/*
 * Callbacks for an app item click with its position, and for list changes.
 */
package app.ui.callback;

import android.view.View;

import java.util.List;

import app.agent.task.AppItem;

public interface ItemClickListener {
    public void onItemsChanged(int id, int startingPosition, List<AppItem> items);

    void onItemClicked(View view, AppItem appItem, int pos);
}
