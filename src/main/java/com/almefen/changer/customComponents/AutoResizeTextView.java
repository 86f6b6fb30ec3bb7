package com.almefen.changer.customComponents;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView that shrinks its text, from the size it was given down to MIN_TEXT_SIZE pixels, until
 * the text fits its width, its height and its maximum number of lines.
 */
public class AutoResizeTextView extends TextView {

    private static final float MIN_TEXT_SIZE = 8;

    private float maxTextSize;

    public AutoResizeTextView(Context context) {
        this(context, null);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Read once, so a later setTextSize from outside neither raises nor lowers this ceiling.
        maxTextSize = getTextSize();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resizeText(w, h);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // getWidth and getHeight are 0 until the view is laid out, so the check below skips until
        // then.
        resizeText(getWidth(), getHeight());
    }

    private void resizeText(int width, int height) {
        int textWidth = width - getCompoundPaddingLeft() - getCompoundPaddingRight();
        int textHeight = height - getCompoundPaddingTop() - getCompoundPaddingBottom();
        // Before the first layout, or while the constructor sets the text, there is nothing to fit.
        if (textWidth <= 0 || textHeight <= 0 || maxTextSize <= 0) {
            return;
        }
        // Measures on a copy, so the view's own paint keeps its size during the search.
        TextPaint paint = new TextPaint(getPaint());
        float size = maxTextSize;
        paint.setTextSize(size);
        StaticLayout layout = measure(paint, textWidth);
        // Steps down 1 px at a time: going from 40 px to 30 px measures 11 layouts. Stops at
        // MIN_TEXT_SIZE even if the text still does not fit.
        while (size > MIN_TEXT_SIZE && (layout.getHeight() > textHeight || layout.getLineCount() > getMaxLines())) {
            size -= 1;
            paint.setTextSize(size);
            layout = measure(paint, textWidth);
        }
        // Set in pixels, the unit of getTextSize, so the size shown is the size measured.
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    private StaticLayout measure(TextPaint paint, int width) {
        return new StaticLayout(getText(), paint, width, Layout.Alignment.ALIGN_NORMAL,
                getLineSpacingMultiplier(), getLineSpacingExtra(), true);
    }
}
