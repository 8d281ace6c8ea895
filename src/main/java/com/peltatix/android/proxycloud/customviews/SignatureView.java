/*
 * Strokes accumulate in one Path that onDraw paints on each invalidate. onTouchEvent extends the
 * Path and marks the pad as signed. toBase64 renders the view into a new bitmap and encodes it
 * through FileUtils.
 */
package com.peltatix.android.proxycloud.customviews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.peltatix.android.proxycloud.util.FileUtils;

/**
 * A pad the worker signs on with a finger; the strokes come back as a base64 PNG.
 */
public class SignatureView extends View {
    /**
     * Holds every stroke since the view was created; nothing resets it.
     */
    private final Path path = new Path();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Set by the first touch of any kind, so even a single tap counts as a signature.
     */
    private boolean signed = false;

    public SignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(6f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // DOWN starts a new sub-path; every other action, up and cancel included, draws a line to
        // the touch point.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            path.moveTo(event.getX(), event.getY());
        } else {
            path.lineTo(event.getX(), event.getY());
        }
        signed = true;
        invalidate();
        return true;
    }

    /**
     * The signature on a white background, or null when nothing was drawn.
     */
    public String toBase64() {
        // Width or height is 0 before layout, and a bitmap of that size cannot be created.
        if (!signed || getWidth() == 0 || getHeight() == 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Painted first so the strokes lie on white instead of on transparent pixels.
        canvas.drawColor(Color.WHITE);
        draw(canvas);
        // PNG is lossless, so the quality value 100 has no effect on the output.
        return FileUtils.encodeToBase64(bitmap, Bitmap.CompressFormat.PNG, 100);
    }
}
