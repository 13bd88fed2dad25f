/*
 * FrameLayout whose touch handling goes to a ZoomTouchListener built with a ScaleGestureDetector
 * that reports back to this view. Pinch events update the scale field, kept between 1 and 4,
 * without touching the child view. applyZoom sets the scale and vertical offset on the first child
 * directly and records them in the public fields.
 */
package com.velvivel.mdm.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;

import app.base.core.touch.ZoomTouchListener;
import app.ui.callback.UserInteractionListener;

public class ZoomLayout extends FrameLayout implements ScaleGestureDetector.OnScaleGestureListener {

    public float scale = 1.0f;
    public float lastScaleFactor = 0f;


    public UserInteractionListener clickListener;

    public float translateX = 0f, translateY = 0f, pivotY = 0f;

    public float pendingTranslateY = 0f;

    public enum TouchMode {
        NONE, DRAG, ZOOM
    };

    public TouchMode mode = TouchMode.NONE;

    public void setClickListener(UserInteractionListener clickListener){
        this.clickListener = clickListener;
    }

    public ZoomLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        ScaleGestureDetector scaleDetector = new ScaleGestureDetector(context, this);
        // The listener gets both this view and the detector, which calls onScale, onScaleBegin and
        // onScaleEnd here.
        setOnTouchListener(new ZoomTouchListener(this,scaleDetector));
    }

    /**
     * Needs at least one child, since getChildAt(0) returns null on an empty group. factor is
     * applied without the 1 to 4 clamp; horizontal offset is reset to 0, and translateY and
     * pendingTranslateY both take targetY.
     */
    public void applyZoom(float factor,float targetY){
        scale = factor;
        View child = getContentView();
        child.setScaleX(scale);
        child.setScaleY(scale);
        child.setTranslationX(0);
        pendingTranslateY = targetY;
        translateY = targetY;
        child.setTranslationY(targetY);
    }

    // gets the first child of this view
    public final View getContentView() {
        return getChildAt(0);
    }

    public float startX = 0f, startY = 0f;

    @Override
    public boolean onScale(ScaleGestureDetector scaleDetector) {
        float scaleFactor = scaleDetector.getScaleFactor();
        Log.i("ZoomLayout","onScale" + scaleFactor);
        // A factor is applied when none is stored or its sign matches the stored one; otherwise
        // the stored factor is cleared, so the next event is applied.
        if ((lastScaleFactor == 0)
                || (Math.signum(scaleFactor) == Math.signum(lastScaleFactor))) {

            scale *= scaleFactor;
            // Example: 3.5 * 1.2 = 4.2 is clamped to 4.0, and 1.0 * 0.8 = 0.8 is raised to 1.0.
            scale = Math.max(1.0f, Math.min(scale, 4.0f));
            lastScaleFactor = scaleFactor;
        } else {
            // reset scale factor on change of signum.
            lastScaleFactor = 0f;
        }

        // Returning true marks the event as handled, so the detector reports the next factor
        // relative to this event.
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector scaleDetector) {
        Log.i("ZoomLayout","onScaleBegin");
        // Returning true lets the detector go on recognising the gesture.
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector scaleDetector) {
        Log.i("ZoomLayout","onScaleEnd");
    }
}
