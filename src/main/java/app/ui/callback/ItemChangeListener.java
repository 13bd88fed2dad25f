package app.ui.callback;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Callback for an item change that receives two holder arguments.
 */
public interface ItemChangeListener {
    void onItemChanged(RecyclerView.a0 holder, RecyclerView.a0 currentHolder);
}
