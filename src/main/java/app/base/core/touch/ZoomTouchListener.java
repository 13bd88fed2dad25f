package app.base.core.touch;

import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.velvivel.mdm.views.ZoomLayout;

/**
 * Pinch zoom and pan for a ZoomLayout: two fingers scale its content (through the layout's scale
 * detector callbacks), one finger pans it while it is zoomed in, and a tap is passed to the
 * layout's click listener. The content is kept inside the layout's bounds.
 */
public class ZoomTouchListener implements View.OnTouchListener {

    public final ZoomLayout zoomLayout;
    public final ScaleGestureDetector scaleDetector;
    public boolean moved = false;

    public ZoomTouchListener(ZoomLayout zoomLayout, ScaleGestureDetector scaleDetector) {
        this.zoomLayout = zoomLayout;
        this.scaleDetector = scaleDetector;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        ZoomLayout layout = zoomLayout;
        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                moved = false;
                if (layout.scale > 1.0f) {
                    layout.mode = ZoomLayout.TouchMode.DRAG;
                    layout.startX = motionEvent.getX() - layout.translateX;
                    layout.startY = motionEvent.getY() - layout.translateY;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (layout.mode == ZoomLayout.TouchMode.DRAG) {
                    layout.translateX = motionEvent.getX() - layout.startX;
                    layout.translateY = motionEvent.getY() - layout.startY;
                    moved = true;
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                layout.mode = ZoomLayout.TouchMode.ZOOM;
                moved = true;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                layout.mode = ZoomLayout.TouchMode.NONE;
                break;
            case MotionEvent.ACTION_UP:
                layout.mode = ZoomLayout.TouchMode.NONE;
                if (!moved && layout.clickListener != null) {
                    layout.clickListener.onUserInteraction();
                }
                break;
        }
        scaleDetector.onTouchEvent(motionEvent);

        View child = layout.getContentView();
        if (child != null) {
            // the scaled content may move at most by the part that sticks out on each side
            float maxDx = child.getWidth() * (layout.scale - 1) / 2;
            float maxDy = child.getHeight() * (layout.scale - 1) / 2;
            layout.translateX = Math.max(-maxDx, Math.min(layout.translateX, maxDx));
            layout.translateY = Math.max(-maxDy, Math.min(layout.translateY, maxDy));
            child.setScaleX(layout.scale);
            child.setScaleY(layout.scale);
            child.setTranslationX(layout.translateX);
            child.setTranslationY(layout.translateY);
        }
        return true;
    }
}
