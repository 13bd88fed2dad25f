package app.ui.callback;

import android.animation.Animator;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Told when the merge animation of a dragged icon onto another icon has ended.
 */
public interface ViewCallbackMarker {
    void callbackEventFromStartAnimation(RecyclerView.ViewHolder current, RecyclerView.ViewHolder target, Animator animation);
}
