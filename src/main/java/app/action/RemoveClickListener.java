/*
 * Handles the remove button of an AppAdapter item. It reports the list to the adapter's listener,
 * then deletes the selected item.
 */
package app.action;

import android.view.View;

import app.util.LauncherUtil;

public class RemoveClickListener implements View.OnClickListener {

    public final AppAdapter.AppViewHolder holder;
    public final AppAdapter owner;

    public RemoveClickListener(AppAdapter owner, AppAdapter.AppViewHolder holder) {
        this.owner = owner;
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        // With no selection, the click only hides the button.
        if (owner.selectedPosition == -1) {
            holder.removeButton.setVisibility(View.INVISIBLE);
            return;
        }
        // The listener receives the list before the removal.
        owner.listener.onItemsChanged(owner.viewMode, owner.selectedPosition, owner.items);
        LauncherUtil.animateIconScale(holder.itemView, 1);
        owner.items.remove(owner.selectedPosition);
        owner.notifyItemRemoved(owner.selectedPosition);
        // When a single item is left, it is removed as well, so this click never leaves a one-item
        // list.
        if (owner.items.size() == 1) {
            owner.items.remove(0);
            owner.notifyItemRemoved(0);
        }
        owner.selectedPosition = -1;
    }
}
