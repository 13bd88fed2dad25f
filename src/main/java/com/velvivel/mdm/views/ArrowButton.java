/*
 * Button that shows a next-arrow icon on its right side: gray while unfocused and white while
 * focused, swapped on every focus change.
 */
package com.velvivel.mdm.views;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.velvivel.hexnodemdm.R;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;

public class ArrowButton extends AppCompatButton
{
    /**
     * Kept for the drawable loader on versions before Lollipop.
     */
    public Context context;

    public ArrowButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
        // Turns on AppCompat's process-wide vector loading from resources before the first arrow
        // is loaded.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        // Intrinsic bounds size the icon to its own dimensions. The button starts in the unfocused
        // gray state.
        setCompoundDrawablesWithIntrinsicBounds(null, null, loadArrowDrawable(R.drawable.ic_navigate_next_gray_24dp), null);
    }

    @Override
    public void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect)
    {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);

        if (focused) {
            setCompoundDrawablesWithIntrinsicBounds(null, null, loadArrowDrawable(R.drawable.ic_navigate_next_white), null);
        } else {
            setCompoundDrawablesWithIntrinsicBounds(null, null, loadArrowDrawable(R.drawable.ic_navigate_next_gray_24dp), null);
        }
    }

    public Drawable loadArrowDrawable(int resId)
    {
        // Lollipop and later load through ContextCompat.getDrawable with getContext(). Earlier versions use
        // the other loader with the stored context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return ContextCompat.getDrawable(getContext(), resId);
        } else {
            return AppCompatResources.getDrawable(context, resId);
        }
    }
}
