/*
 * Draws a LinearLayout's content into an offscreen ARGB bitmap, composites a cached corner mask
 * onto that copy with a CLEAR-mode paint, and then copies the result to the real canvas. The mask
 * depends on cornerRadius and the canvas size. draw rebuilds it when the size has changed, and
 * setRadius forces a rebuild by dropping it.
 */
package com.tms.sdk.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;

public class RoundedLinearLayout extends LinearLayout {
    /**
     * Corner radius in pixels, converted from dp. For example, the default 16 dp becomes 32 px at
     * a display density of 2.0.
     */
    private float cornerRadius;
    private Paint paint;
    private Paint clearPaint;
    private Bitmap cachedMask;

    public RoundedLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        cornerRadius = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 16, context.getResources().getDisplayMetrics());

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        // Without this, a LinearLayout with no background is flagged as not drawing, and its
        // parent may skip draw and go straight to the children, which would bypass the override
        // below.
        setWillNotDraw(false);
    }

    /**
     * Takes the radius in dp and converts it with the given context's display metrics, the same
     * way init sets the default.
     */
    public void setRadius(Context context, float radius) {
        cornerRadius = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, radius, context.getResources().getDisplayMetrics());
        // the mask is built from the radius, so it has to be rebuilt
        cachedMask = null;

        invalidate();
    }

    // Mask that is opaque only outside the rounded rectangle (the corners).
    private Bitmap createMask(int width, int height) {
        Bitmap mask = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8);
        Canvas maskCanvas = new Canvas(mask);

        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.WHITE);
        maskCanvas.drawRect(0, 0, width, height, p);

        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        RectF rect = new RectF(0, 0, width, height);
        maskCanvas.drawRoundRect(rect, cornerRadius, cornerRadius, p);

        return mask;
    }

    @Override
    public void draw(Canvas canvas) {
        // A new canvas-sized bitmap is allocated on every draw, and super.draw renders the
        // children into it rather than onto the real canvas.
        Bitmap offscreenBitmap = Bitmap.createBitmap(
                canvas.getWidth(),
                canvas.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas offscreenCanvas = new Canvas(offscreenBitmap);

        super.draw(offscreenCanvas);

        // The mask is built on the first draw and reused while the size stays the same. setRadius
        // discards it.
        if (cachedMask == null || cachedMask.getWidth() != canvas.getWidth()
                || cachedMask.getHeight() != canvas.getHeight()) {
            cachedMask = createMask(canvas.getWidth(), canvas.getHeight());
        }

        offscreenCanvas.drawBitmap(cachedMask, 0, 0, clearPaint);

        canvas.drawBitmap(offscreenBitmap, 0, 0, paint);
    }
}
