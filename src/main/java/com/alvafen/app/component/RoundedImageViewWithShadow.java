/*
 * Wraps a RoundedImageView in a FrameLayout whose background is either a translucent oval or
 * nothing, switched by setHasShadow. The image view is bound from the rounded_image view of the
 * layout named in @EViewGroup, so it stays null until that layout has been inflated into this
 * view. hasShadow only remembers the last setting; the background is what draws it.
 */
package com.alvafen.app.component;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.alvafen.R;

import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

/**
 * A round thumbnail (RoundedImageView) that can be drawn with a soft shadow ring around it (an item
 * that is on).
 */
@EViewGroup(R.layout.rounded_image_view_with_shadow)
public class RoundedImageViewWithShadow extends FrameLayout {

    /**
     * Null until the layout is inflated and the view is bound; getImageView returns null before
     * that.
     */
    @ViewById(R.id.rounded_image)
    protected RoundedImageView imageView;

    private boolean hasShadow;

    public RoundedImageViewWithShadow(Context context) {
        super(context);
    }

    public RoundedImageViewWithShadow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundedImageViewWithShadow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public RoundedImageView getImageView() {
        return imageView;
    }

    public boolean hasShadow() {
        return hasShadow;
    }

    public void setHasShadow(boolean hasShadow) {
        this.hasShadow = hasShadow;
        // A new oval GradientDrawable is made on each call with true; it fills the frame's bounds
        // behind the child image.
        if (hasShadow) {
            GradientDrawable ring = new GradientDrawable();
            ring.setShape(GradientDrawable.OVAL);
            ring.setColor(0x33FEBF22);
            setBackground(ring);
        } else {
            // Clearing the background removes any background, including one set from XML.
            setBackground(null);
        }
    }
}
