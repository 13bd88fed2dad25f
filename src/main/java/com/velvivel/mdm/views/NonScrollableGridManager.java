/*
 * Grid layout manager that turns off scrolling in both directions and sizes items so that all
 * rows, or columns, share the available space exactly. Each layout params creation path ends in
 * applyItemSize, which sets the size along the layout direction from the view size, padding, item
 * count and span count. Vertical layouts also reserve 30 dp and adjust by the font size setting.
 */
package com.velvivel.mdm.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velvivel.mdm.VelvivelApplication;

import app.util.KioskUtil;
import app.util.LauncherUtil;

/**
 *
 * Not scrollable grid layout manager to get grid layout inside scroll view
 */
public class NonScrollableGridManager extends GridLayoutManager {

    public NonScrollableGridManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
    }

    @Override
    public boolean canScrollHorizontally() {
        return false;
    }

    @Override
    public boolean canScrollVertically()
    {
        return false;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        RecyclerView.LayoutParams layoutParams;
        // Horizontal items wrap their width and fill the height, vertical ones the reverse;
        // applyItemSize then overrides the width or height along the layout direction.
        if(getOrientation() == HORIZONTAL)
            layoutParams = new GridLayoutManager.LayoutParams(
                    RecyclerView.LayoutParams.WRAP_CONTENT,
                    RecyclerView.LayoutParams.MATCH_PARENT);
        else
            layoutParams = new GridLayoutManager.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT,
                    RecyclerView.LayoutParams.WRAP_CONTENT);
        return applyItemSize(layoutParams);
    }

    @Override
    public RecyclerView.LayoutParams generateLayoutParams(Context context, AttributeSet attrs) {
        RecyclerView.LayoutParams layoutParams = new GridLayoutManager.LayoutParams(context, attrs);
        return applyItemSize(layoutParams);
    }

    @Override
    public RecyclerView.LayoutParams generateLayoutParams(ViewGroup.LayoutParams lp) {
        RecyclerView.LayoutParams layoutParams;
        // Copying as MarginLayoutParams keeps the margins of the source params.
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            layoutParams = new GridLayoutManager.LayoutParams((ViewGroup.MarginLayoutParams) lp);
        } else {
            layoutParams = new GridLayoutManager.LayoutParams(lp);
        }
        return applyItemSize(layoutParams);
    }

    @Override
    public boolean checkLayoutParams(RecyclerView.LayoutParams lp) {
        // Only grid params are accepted, since span information is stored in
        // GridLayoutManager.LayoutParams.
        return lp instanceof GridLayoutManager.LayoutParams;
    }

    public final RecyclerView.LayoutParams applyItemSize(RecyclerView.LayoutParams layoutParams) {
        if (getOrientation() == HORIZONTAL) {
            int phoneWidth = getWidth() - getPaddingRight() - getPaddingLeft();
            int itemCount = getItemCount();
            int spanCount = getSpanCount();
            // Lines needed to hold every item: 10 items with 4 spans gives ceil(2.5) = 3, so a 900
            // px wide area gives each item 300 px.
            double numRows = Math.ceil((itemCount / (double) spanCount));
            layoutParams.width = (int) Math.round(phoneWidth / numRows);
        } else if (getOrientation() == VERTICAL) {
            // getFontSize must return a non-null string, as equals is called on it.
            String fontSize = KioskUtil.getFontSize(VelvivelApplication.context);
            // "small" takes 16 px off the height, "large" adds 16 px, and any other value adds
            // nothing; these are raw pixels, not dp.
            int screenHeightDiff = fontSize.equals("small") ? -16 : 0;
            screenHeightDiff = fontSize.equals("large") ? 16 : screenHeightDiff;
            // Example: height 1200, no padding, dpToPx(30) = 90, "large": 1200 - 90 + 16 = 1126
            // px, split across the computed rows.
            int phoneHeight = getHeight() - getPaddingBottom() - getPaddingTop() - LauncherUtil.dpToPx(30) + screenHeightDiff;
            int itemCount = getItemCount();
            int spanCount = getSpanCount();
            double numRows = Math.ceil((itemCount / (double) spanCount));
            layoutParams.height = (int) Math.round(phoneHeight / numRows);
        }
        return layoutParams;
    }
}
