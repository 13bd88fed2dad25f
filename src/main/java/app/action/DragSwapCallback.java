package app.action;

import android.graphics.Canvas;
import android.graphics.Rect;

import androidx.recyclerview.widget.RecyclerView;

import h.u.d.o_2;

import app.ui.callback.ItemChangeListener;
import app.ui.callback.SelectionCallbackMarker;
import app.util.LauncherUtil;

import java.util.List;

/**
 * Tracks which drop target the dragged icon overlaps. On release it reports that overlap to the
 * holder, or moves the item if positions were recorded.
 */
public class DragSwapCallback extends o_2.d {

    public final SelectionCallbackMarker listener;
    public RecyclerView.a0 selectedHolder = null;
    public int fromPosition = -1;
    public int toPosition = -1;

    public DragSwapCallback(SelectionCallbackMarker selectionCallbackMarker) {
        super();
        this.listener = selectionCallbackMarker;
    }

    @Override
    public RecyclerView.a0 a(RecyclerView.a0 selected, List<RecyclerView.a0> dropTargets, int curX, int curY) {
        // Only the first drop target is tested, so dropTargets must not be empty or get(0) throws.
        RecyclerView.a0 latest = dropTargets.get(0);

        Rect r1 = new Rect((int) selected.a.getX(), (int) selected.a.getY(), (int) selected.a.getX() + selected.a.getWidth(),(int) selected.a.getY() + selected.a.getHeight());
        Rect r2 = new Rect((int) latest.a.getX(), (int) latest.a.getY(), (int) latest.a.getX() + latest.a.getWidth(),(int) latest.a.getY() + latest.a.getHeight());

        if (r1.intersect(r2)){
            // Only one target animates at a time. The previous target is switched off before the
            // new one is switched on.
            if (selectedHolder != null && selectedHolder != latest)
                LauncherUtil.toggleIconAnimation(selectedHolder.a, false);

            selectedHolder = latest;
            LauncherUtil.toggleIconAnimation(selectedHolder.a, true);
        }
        return super.a(selected, dropTargets, curX, curY);
    }

    @Override
    public void b(RecyclerView recyclerView, RecyclerView.a0 a0) {
        super.b(recyclerView, a0);
        LauncherUtil.animateIconScale(a0.a, 1f);
        // Holders that are not ItemChangeListener return here, which leaves selectedHolder and
        // both positions unchanged.
        if (!(a0 instanceof ItemChangeListener))
            return;
        ItemChangeListener listener = (ItemChangeListener) a0;
        if (selectedHolder != null) {
            listener.onItemChanged(a0, selectedHolder);
            selectedHolder = null;
        }

        // A move happens only for a real reorder, where -1 means no position was recorded. The
        // cast requires the listener to be an AppAdapter.
        if (fromPosition >= 0 && toPosition >= 0 && fromPosition != toPosition)
            ((AppAdapter)this.listener).moveItem(fromPosition, toPosition, true);
        // Reset so the next drag cannot reuse an old move.
        fromPosition = -1;
        toPosition = -1;
    }

    @Override
    public void g(Canvas c, RecyclerView recyclerView, RecyclerView.a0 viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        super.g(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }
}
