/*
 * Image view that draws two circles behind its image: a stroked ring and a filled disc, both sized
 * from the view's smaller side. setColor switches both paints between transparent and a
 * translucent black. animateColor also animates the ring radius through the animationProgress
 * property, which ObjectAnimator sets by name through setAnimationProgress, redrawing on each
 * frame.
 */
package com.velvivel.mdm.views;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.velvivel.hexnodemdm.R;

import androidx.appcompat.widget.AppCompatImageView;

public class CircularImageView extends AppCompatImageView
{
    public Paint fillPaint;
    public Paint strokePaint;
    public int centerX;
    public int centerY;
    public int innerRadius;
    public int outerRadius;
    public int strokeWidth;
    public int animatedState = 0;
    /**
     * Extra radius added to the ring, in pixels, animated between 0 and strokeWidth.
     */
    public float animationProgress;
    public ObjectAnimator animator;

    public CircularImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        setFocusable(true);
        setScaleType(ScaleType.CENTER_INSIDE);
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        // The default ring width is 10 dp converted to pixels; the attribute at index 1 can
        // override it.
        strokeWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleImageView);
            a.getColor(0, Color.TRANSPARENT);
            strokeWidth = (int) a.getDimension(1, strokeWidth);

            a.recycle();
        }

        setColor(false);
        setAnimatedState(1);
        strokePaint.setStrokeWidth(strokeWidth);
        int duration = getResources().getInteger(android.R.integer.config_shortAnimTime);
        // The animator finds setAnimationProgress by this property name, so renaming that setter
        // breaks the animation. Start and end values are set later, in animateColor.
        animator = ObjectAnimator.ofFloat(this, "animationProgress", 0, 0);
        animator.setDuration(duration);
    }

    public void animateColor(boolean animate)
    {
        setColor(animate);

        if (animate) {
            // Grows from the current progress, so an interrupted shrink continues from where it
            // stopped.
            animator.setFloatValues(animationProgress, strokeWidth);
            animator.start();
        } else {
            // A shrink always runs from the full strokeWidth down to 0.
            animator.setFloatValues(strokeWidth, 0);
            animator.start();
        }
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        // Drawn in order: ring, then disc, then the image on top. With a 10 px stroke, the ring
        // radius moves from innerRadius to innerRadius + 10 as the progress animates.
        canvas.drawCircle(centerX, centerY, innerRadius + animationProgress, strokePaint);
        canvas.drawCircle(centerX, centerY, outerRadius - strokeWidth, fillPaint);
        super.onDraw(canvas);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        centerX = w / 2;
        centerY = h / 2;
        outerRadius = Math.min(w,h) / 2;
        // Example: a 100 by 80 view with a 10 px stroke gives center (50, 40), outerRadius 40,
        // disc radius 30, and innerRadius 40 - 10 - 5 = 25.
        innerRadius = outerRadius - strokeWidth - strokeWidth / 2;
    }

    public int getAnimatedState()
    {
        return animatedState;
    }

    public void setAnimatedState(int animatedState)
    {
        this.animatedState = animatedState;
    }

    public float getAnimationProgress()
    {
        return animationProgress;
    }

    public void setAnimationProgress(float animationProgress)
    {
        this.animationProgress = animationProgress;
        invalidate();
    }

    public void setColor(boolean focus)
    {
        if (focus) {
            fillPaint.setColor(getResources().getColor(R.color.black_transparent));
            strokePaint.setColor(getResources().getColor(R.color.black_transparent));
        }
        else {
			fillPaint.setColor(Color.TRANSPARENT);
            strokePaint.setColor(Color.TRANSPARENT);
        }
        invalidate();
    }
}
