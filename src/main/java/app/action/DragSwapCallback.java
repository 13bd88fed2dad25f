/*
 * Handles drag and drop in a RecyclerView through ItemTouchHelper. onMove only records the start
 * position and the latest target position, without moving anything. chooseDropTarget tracks which
 * item overlaps the dragged one and animates its icon. clearView runs when the drag ends: it hands
 * any overlap to the dragged holder, applies the recorded move through the adapter, and resets all
 * drag state. The listener given to the constructor is cast to AppAdapter when a move is applied.
 */
package app.action;

import android.graphics.Canvas;
import android.graphics.Rect;

import androidx.recyclerview.widget.RecyclerView;

import androidx.recyclerview.widget.ItemTouchHelper;

import app.ui.callback.ItemChangeListener;
import app.ui.callback.SelectionCallbackMarker;
import app.util.LauncherUtil;

import java.util.List;

public class DragSwapCallback extends ItemTouchHelper.Callback {

    /**
     * Adapter that performs the reorder; it is cast to AppAdapter when a move is committed.
     */
    public final SelectionCallbackMarker listener;
    /**
     * The item that overlaps the dragged one, with its icon animation on; null when no item
     * overlaps.
     */
    public RecyclerView.ViewHolder selectedHolder = null;
    /**
     * Adapter position where the drag began, or -1 between drags; only the first onMove of a drag
     * sets it.
     */
    public int fromPosition = -1;
    /**
     * Latest target position reported by onMove, or -1 between drags.
     */
    public int toPosition = -1;

    public DragSwapCallback(SelectionCallbackMarker selectionCallbackMarker) {
        super();
        this.listener = selectionCallbackMarker;
    }

    /**
     * Items are dragged in every direction; swiping is off.
     */
    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0);
    }

    /**
     * Records where the drag started and where it is now; the move is done once on release.
     */
    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Only the first call of a drag stores the start. A drag over positions 2, 3 and 4 keeps
        // fromPosition 2 and ends with toPosition 4.
        if (fromPosition < 0)
            fromPosition = viewHolder.getAdapterPosition();
        toPosition = target.getAdapterPosition();
        // Returning false tells ItemTouchHelper that nothing moved, so the adapter keeps its order
        // until clearView.
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }

    @Override
    public RecyclerView.ViewHolder chooseDropTarget(RecyclerView.ViewHolder selected, List<RecyclerView.ViewHolder> dropTargets, int curX, int curY) {
        // Only the first candidate in dropTargets is tested for overlap with the dragged view.
        RecyclerView.ViewHolder latest = dropTargets.get(0);

        Rect r1 = new Rect((int) selected.itemView.getX(), (int) selected.itemView.getY(), (int) selected.itemView.getX() + selected.itemView.getWidth(),(int) selected.itemView.getY() + selected.itemView.getHeight());
        Rect r2 = new Rect((int) latest.itemView.getX(), (int) latest.itemView.getY(), (int) latest.itemView.getX() + latest.itemView.getWidth(),(int) latest.itemView.getY() + latest.itemView.getHeight());

        // When the two views overlap, the old highlight is switched off before the new one is
        // switched on. This way one item at a time is animated.
        if (r1.intersect(r2)){
            if (selectedHolder != null && selectedHolder != latest)
                LauncherUtil.toggleIconAnimation(selectedHolder.itemView, false);

            selectedHolder = latest;
            LauncherUtil.toggleIconAnimation(selectedHolder.itemView, true);
        } else if (selectedHolder != null) {
            LauncherUtil.toggleIconAnimation(selectedHolder.itemView, false);
            selectedHolder = null;
        }
        // The highlight does not decide the drop target; the default choice in ItemTouchHelper
        // returns it.
        return super.chooseDropTarget(selected, dropTargets, curX, curY);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // The dragged icon goes back to full scale whether or not the drop changes anything.
        LauncherUtil.animateIconScale(viewHolder.itemView, 1f);
        // Holders that are not ItemChangeListener return here, after clearing selectedHolder and
        // both positions.
        if (!(viewHolder instanceof ItemChangeListener)) {
            if (selectedHolder != null)
                LauncherUtil.toggleIconAnimation(selectedHolder.itemView, false);
            selectedHolder = null;
            fromPosition = -1;
            toPosition = -1;
            return;
        }
        ItemChangeListener listener = (ItemChangeListener) viewHolder;
        // An overlap at release is reported to the dragged holder together with the overlapped
        // one; a recorded move is still applied below.
        if (selectedHolder != null) {
            listener.onItemChanged(viewHolder, selectedHolder);
            selectedHolder = null;
        }

        // A move needs both ends recorded and different, so a drag released at its starting
        // position changes no order.
        if (fromPosition >= 0 && toPosition >= 0 && fromPosition != toPosition)
            ((AppAdapter)this.listener).moveItem(fromPosition, toPosition, true);
        fromPosition = -1;
        toPosition = -1;
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }
}
