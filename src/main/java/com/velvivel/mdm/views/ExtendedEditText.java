/*
 * Edit text that paints a fixed prefix before the typed text and a suffix after it, so
 * getCompleteString returns prefix + input + suffix while getUserInput returns only the input. The
 * prefix and suffix come from styled attributes or from the setters; when the separator flag is
 * set, each gets one space on its inner side. onMeasure widens the left padding by the prefix
 * width so that editing starts after it, and onDraw paints the prefix, text and suffix with
 * textPaint on the baseline.
 */
package com.velvivel.mdm.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;

import com.velvivel.hexnodemdm.R;

public class ExtendedEditText extends AppCompatEditText
{
    public int prefixPadding;
    public int prefixX;
    public int textX;
    public int suffixX;

    public TextPaint textPaint;
    public String suffix;
    public String prefix;
    /**
     * Left padding from the layout, read once. onMeasure adds the prefix width to this fixed base,
     * so the padding does not grow over repeated measures.
     */
    public int basePaddingLeft;

    public boolean hasSeparator;

    public ExtendedEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        textPaint = new TextPaint();

        suffix = "";
        prefix = "";

        basePaddingLeft = getPaddingLeft();

        // Index 0 holds the separator flag, 1 the prefix and 2 the suffix.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ExtendedEditText, 0, 0);
        if (a != null) {
            String fixedString = a.getString(2);
            String prefixString = a.getString(1);
            hasSeparator = a.getBoolean(0, false);
            if (fixedString == null) {
                suffix = "";
            }
            else {
                // Example: a suffix "kg" with the separator set becomes " kg".
                suffix = hasSeparator ? (" ").concat(fixedString) : fixedString;
            }

            if (prefixString == null) {
                prefix = "";
            }
            else {
                prefix = hasSeparator ? prefixString + " " : prefixString;
            }
            a.recycle();
        }
    }

    @Override
    public void onFinishInflate()
    {
        super.onFinishInflate();
        // Copies the color and size after inflation, so the painted text matches the edit text's
        // own.
        textPaint.setColor(getCurrentTextColor());
        textPaint.setTextSize(getTextSize());
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setAntiAlias(true);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Example: a base padding of 16 and a prefix 40 px wide give a left padding of 56, and the
        // input starts at x = 56.
        prefixPadding = basePaddingLeft + (int)textPaint.measureText(prefix);

        prefixX = basePaddingLeft;
        textX = basePaddingLeft + (int) textPaint.measureText(prefix);
        setPadding(prefixPadding, getPaddingTop(), getPaddingRight(), getPaddingBottom());
    }

    @Override
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        // Places the cursor after any existing text.
        setSelection(getText().toString().length());
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        String text = getText().toString();

        // The suffix begins right after the measured prefix and input. Example: with base 16, a
        // prefix of 40 px and text of 60 px, it is drawn at x = 116.
        suffixX = (int) (basePaddingLeft + textPaint.measureText(text) + textPaint.measureText(prefix));

        canvas.drawText(prefix, prefixX, getBaseline(), textPaint);
        canvas.drawText(getText().toString(), textX, getBaseline(), textPaint);
        canvas.drawText(suffix, suffixX, getBaseline(), textPaint);
    }

    public void setSuffix(String suffix)
    {
        this.suffix = suffix;
        // The setters apply the same separator rule as the attributes, so plain text passed in
        // gets the same spacing.
        if (hasSeparator) {
            this.suffix = " " + suffix;
        }
        invalidate();
    }

    public void setPrefix(String prefix)
    {
        this.prefix = prefix;
        if (hasSeparator) {
            this.prefix = prefix + " ";
        }
        invalidate();
    }

    @Override
    public void setSelection(int index)
    {
        int selection = index;
        super.setSelection(selection);
    }

    @Override
    public void setOnFocusChangeListener(View.OnFocusChangeListener listener)
    {
        super.setOnFocusChangeListener(listener);
        // Setting any listener also moves the cursor to the end of the text.
        setSelection(getText().toString().length());
    }

    public String getCompleteString()
    {
        return prefix + getText().toString() + suffix;
    }
    
	public String getUserInput()
    {
        return getText().toString();
    }
}
