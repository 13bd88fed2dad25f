/*
 * Single callback that receives two RecyclerView view holders at once.
 */
package app.ui.callback;

import androidx.recyclerview.widget.RecyclerView;

public interface ItemChangeListener {
    void onItemChanged(RecyclerView.ViewHolder holder, RecyclerView.ViewHolder currentHolder);
}
