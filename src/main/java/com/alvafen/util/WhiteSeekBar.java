package com.alvafen.util;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A colour-temperature slider: its progress runs over the item's white range (Kelvin) set with
 * setTemperatureBounds.
 */
public class WhiteSeekBar extends CustomSeekBar {

    public WhiteSeekBar(Context context) {
        this(context, null);
    }

    public WhiteSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WhiteSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setMode(DIM_MODE.MODE_CCT);
    }

    /** Moves the thumb to a temperature inside the bounds (values outside are clamped). */
    public void setTemperatureValue(int temperature) {
        int progress = temperature - getMinWhiteValue();
        setProgress(Math.max(0, Math.min(getMax(), progress)));
    }
}
