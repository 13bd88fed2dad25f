package com.velvivel.mdm.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * An extended text view to enable expanding animation when switching focus.
 */
public class ExpandingTextView extends AppCompatTextView implements View.OnFocusChangeListener
{
    /**
     * Enum representing the states of animation.
     */
    public enum AnimationState
    {
        EXPANDED,
        EXPANDING,
        NORMALIZING,
        NORMAL
    }

    /**
     * Enum representing the direction of animation.
     */
    public enum AnimationDirection
    {
        LEFT,
        RIGHT
    }

    /**
     * Only NORMAL expands and only EXPANDED shrinks. A focus change during an animation is handled
     * when that animation finishes.
     */
    public AnimationState state = AnimationState.NORMAL;
    public AnimationDirection animationDirection = AnimationDirection.RIGHT;

    public ExpandingTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Method used for setting the direction of animation.
     * @param direction of animation.
     */
    public void setAnimationDirection(AnimationDirection direction)
    {
        this.animationDirection = direction;
    }

    /**
     * Method used for enabling or disabling the animation.
     * @param animate true to enable the animation, false to disable it.
     */
    public void setAnimationEnabled(boolean animate)
    {
        if (animate) {
            // This view listens to its own focus, which replaces any other focus listener set on
            // it.
            setOnFocusChangeListener(this);
        }
        else {
            setOnFocusChangeListener(null);
        }
    }

    /**
     * Animates the padding of text view.
     *
     * @param targetView the view on which the animation is applied.
     * @param isExpanding true if the view is expanding otherwise false.
     * @param currentPadding the current padding from which the view needs to be animated.
     * @param newPadding the padding to which it needs to be animated.
     */
    public final void animatePadding(final View targetView, final boolean isExpanding,int currentPadding, int newPadding)
    {
        // Each call starts its own animator. Padding moves by 50 px on one side, e.g. right
        // padding 16 goes to 66 and back to 16.
        ValueAnimator animator = ValueAnimator.ofInt(currentPadding,newPadding);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int animValue = (int) valueAnimator.getAnimatedValue();
                // Only the side facing animationDirection changes. The other sides are copied from
                // targetView.
                if (animationDirection == AnimationDirection.LEFT) {
                    setPadding(animValue,targetView.getPaddingTop(),targetView.getPaddingRight(),targetView.getPaddingBottom());
                }
                else {
                    setPadding(targetView.getPaddingLeft(),targetView.getPaddingTop(),animValue,targetView.getPaddingBottom());
                }

                if (isExpanding) {
                    // At the last frame, if focus was lost during expansion, shrinking starts
                    // straight away.
                    if (animValue == newPadding) {
                        state = AnimationState.EXPANDED;
                        if (!targetView.hasFocus()) {
                            if (animationDirection == AnimationDirection.LEFT) {
                                animatePadding(targetView,false,targetView.getPaddingLeft(),targetView.getPaddingLeft() - 50);
                            } else {
                                animatePadding(targetView,false,targetView.getPaddingRight(),targetView.getPaddingRight() - 50);
                            }
                        }
                    } else {
                        state = AnimationState.EXPANDING;
                    }
                } else {
                    // At the last frame, if focus came back during shrinking, expanding starts
                    // straight away.
                    if (animValue == newPadding) {
                        state = AnimationState.NORMAL;
                        if (targetView.hasFocus()) {
                            if (animationDirection == AnimationDirection.LEFT) {
                                animatePadding(targetView,true,targetView.getPaddingLeft(),targetView.getPaddingLeft() + 50);
                            } else {
                                animatePadding(targetView,true,targetView.getPaddingRight(),targetView.getPaddingRight() + 50);
                            }
                        }
                    } else {
                        state = AnimationState.NORMALIZING;
                    }
                }
            }
        });
        animator.start();

    }

    @Override
    public void onFocusChange(final View view, boolean hasFocus)
    {
        // Focus events in the middle states are ignored here. The finishing animation takes care
        // of them.
        if(hasFocus && state == AnimationState.NORMAL) {
            if (animationDirection == AnimationDirection.LEFT) {
                animatePadding(view,true,view.getPaddingLeft(),view.getPaddingLeft() + 50);
            } else {
                animatePadding(view,true,view.getPaddingRight(),view.getPaddingRight() + 50);
            }
        } else if(!hasFocus && state == AnimationState.EXPANDED) {
            if (animationDirection == AnimationDirection.LEFT) {
                animatePadding(view,false,view.getPaddingLeft(),view.getPaddingLeft() - 50);
            } else {
                animatePadding(view,false,view.getPaddingRight(),view.getPaddingRight() - 50);
            }
        }
    }
}
