/*
 * Clips an ImageView's drawing to a rounded rectangle. setRadii stores the four corner radii,
 * given in dp, as pixels. Each onDraw rebuilds the path from the view's current size and the
 * stored radii, clips the canvas to it, lets ImageView draw, then restores the canvas.
 */
package com.tms.sdk.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

/**
 * ImageView clipped to rounded corners; each corner's radius is given in dp.
 */
public class RoundedImageView extends ImageView {
    /**
     * Path.addRoundRect layout: an x and a y radius for each corner, in the order top-left,
     * top-right, bottom-right, bottom-left. All are zero until setRadii is called, which gives
     * square corners.
     */
    private final float[] radii = new float[8];
    private final Path path = new Path();
    private final RectF bounds = new RectF();

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Top left, top right, bottom right and bottom left radius, in dp. */
    public void setRadii(float topLeft, float topRight, float bottomRight, float bottomLeft) {
        float[] corners = {topLeft, topRight, bottomRight, bottomLeft};
        for (int i = 0; i < 4; i++) {
            // Uses the current display density; for example 8 dp at density 2.0 becomes 16 px,
            // stored as both the x and the y radius of that corner.
            float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, corners[i], getResources().getDisplayMetrics());
            radii[2 * i] = px;
            radii[2 * i + 1] = px;
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        path.reset();
        bounds.set(0, 0, getWidth(), getHeight());
        path.addRoundRect(bounds, radii, Path.Direction.CW);
        // Restoring to the count saved before the clip keeps the clip from applying to anything
        // drawn after this view.
        int save = canvas.save();
        canvas.clipPath(path);
        super.onDraw(canvas);
        canvas.restoreToCount(save);
    }
}
