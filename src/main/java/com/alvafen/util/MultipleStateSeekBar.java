package com.alvafen.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * A seek bar that can also show "mixed values": a group whose members are at different levels.
 * In that state the thumb is drawn faded, until the user moves it or the state is cleared.
 */
public class MultipleStateSeekBar extends SeekBar {

    private static final int MIXED_THUMB_ALPHA = 110;

    private boolean mixedValuesState;

    public MultipleStateSeekBar(Context context) {
        super(context);
    }

    public MultipleStateSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MultipleStateSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public boolean isMixedValuesState() {
        return mixedValuesState;
    }

    public void setMixedValuesState(boolean mixedValuesState) {
        this.mixedValuesState = mixedValuesState;
        applyThumbAlpha();
    }

    @Override
    public void setThumb(Drawable thumb) {
        super.setThumb(thumb);
        applyThumbAlpha();
    }

    private void applyThumbAlpha() {
        Drawable thumb = getThumb();
        if (thumb != null) {
            thumb.mutate().setAlpha(mixedValuesState ? MIXED_THUMB_ALPHA : 255);
            invalidate();
        }
    }
}
