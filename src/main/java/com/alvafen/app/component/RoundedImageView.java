/*
 * Clips the image's drawing to the largest circle centred in the padded content area, by wrapping
 * super.onDraw in a canvas save, clip and restore.
 */
package com.alvafen.app.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An ImageView whose picture is clipped to a circle (the item thumbnails of the lists).
 */
public class RoundedImageView extends AppCompatImageView {

    /**
     * The path and rectangle are reused on every draw instead of allocating new ones inside
     * onDraw.
     */
    private final Path clipPath = new Path();
    private final RectF bounds = new RectF();

    public RoundedImageView(Context context) {
        super(context);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        bounds.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        // Half the smaller side of the padded area: a 48 by 40 view with no padding gets a radius
        // of 20, so the circle fits the shorter side.
        float radius = Math.min(bounds.width(), bounds.height()) / 2f;
        clipPath.reset();
        clipPath.addCircle(bounds.centerX(), bounds.centerY(), radius, Path.Direction.CW);
        // restoreToCount removes the clip afterwards, so drawing done after this view is not
        // clipped to the circle.
        int save = canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restoreToCount(save);
    }
}
