/*
 * Chooses the grid's span count before each layout pass so that as many columns of columnWidth as
 * will fit are used. The space comes either from the measured view size or from a share of the
 * screen size.
 */
package com.velvivel.mdm.views;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.LauncherUtil;

public class GridAutofitLayoutManager extends GridLayoutManager {

    public boolean hasFixedSize = false;

    public int columnWidth;

    public GridAutofitLayoutManager(Context context, int columnWidth, int orientation, boolean reverseLayout, boolean hasFixedSize) {
        // Starts with one span; onLayoutChildren recomputes it before each layout.
        super(context, 1, orientation, reverseLayout);
        this.hasFixedSize = hasFixedSize;
        this.columnWidth = columnWidth;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        int width;
        int height;
        int orientation = getOrientation();

        if(hasFixedSize) {
            width = getWidth();
            height = getHeight();
        }
        else {
            // Without a fixed size the measured size is ignored and 66% of screen width and 60% of
            // screen height are used.
            width = (int) (LauncherUtil.getScreenWidth() * 0.66);
            height = (int) (LauncherUtil.getScreenHeight() * 0.6);
        }

        // With a zero size or column width the previous span count is kept.
        if (columnWidth > 0 && width > 0 && height > 0) {
            int mainSpace = 0;
            if (orientation == RecyclerView.VERTICAL) {
                mainSpace = width - getPaddingRight() - getPaddingLeft();
            } else {
                mainSpace = height - getPaddingTop() - getPaddingBottom();
            }
            int totalSpace  = mainSpace;
            // Example: width 1000, padding 20 and 20, columnWidth 200 gives 960/200 = 4 spans;
            // space narrower than one column still yields 1.
            int spanCount = Math.max(1, totalSpace / columnWidth);
            setSpanCount(spanCount);
        }
        super.onLayoutChildren(recycler, state);
    }
}
