/*
 * Draws a button whose text and left icon are centered together as one group. The constructor sets
 * left gravity, and onDraw then measures the displayed text plus the left drawable and its
 * padding. It shifts the canvas right by half the unused width before the normal drawing runs.
 */
package com.peltatix.android.proxycloud.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.method.TransformationMethod;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatButton;

public class CenteredButton extends AppCompatButton {

    public CenteredButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initGravity();
    }

    private void initGravity() {
        // Left gravity is required, because onDraw centers by shifting from the left edge; with
        // centered gravity the content would be shifted twice.
        setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
    }

    // Shifts the left-aligned text and left drawable so the whole group sits centered
    @Override
    protected void onDraw(Canvas canvas) {
        int drawablePadding = 0;

        int drawableWidth = 0;

        float bodyWidth;
        final TransformationMethod transformationMethod = getTransformationMethod();
        // The transformed text is measured because a transformation such as all caps can change
        // the drawn width.
        CharSequence text = transformationMethod != null
                ? transformationMethod.getTransformation(getText(), this)
                : getText();
        float textWidth = getPaint().measureText(text.toString());
        Drawable drawableLeft = getCompoundDrawables()[0];
        if (drawableLeft != null) {
            drawableWidth = drawableLeft.getIntrinsicWidth();
            drawablePadding = getCompoundDrawablePadding();
        }
        // With an icon but no text, the padding is dropped so the icon alone is centered.
        if (textWidth <= 0 && drawableLeft != null) {
            drawablePadding = 0;
        }
        bodyWidth = textWidth + drawableWidth + drawablePadding;
        // Example: width 300, side paddings 16 each, text 100, icon 24, padding 8 gives body 132
        // and a shift of (268 - 132) / 2 = 68.
        canvas.translate((getWidth() - getPaddingLeft() - getPaddingRight() - bodyWidth) / 2, 0);
        super.onDraw(canvas);
    }
}
