/*
 * Extends a multi-state seek bar so it can show one of several colour-control modes: the mode
 * passed to setMode decides which thumb and which horizontal gradient track initThumbAndBackground
 * installs. The constructor registers the bar as its own change listener, and each event is
 * forwarded to whatever listener callers set, so outside code never replaces that internal hook.
 * An inactive flag swaps thumbs for some modes and adds a custom drawable state. Temperature
 * bounds map zero-based progress onto a min..max range, and two static helpers turn a temperature
 * or a range index into a hex colour string.
 */
package com.alvafen.util;

import android.content.Context;
import android.graphics.CornerPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.SeekBar;

import com.alvafen.R;
import com.google.common.collect.FluentIterable;

import java.util.Arrays;

public class CustomSeekBar extends MultipleStateSeekBar implements SeekBar.OnSeekBarChangeListener {
    /**
     * Extra drawable state merged in by onCreateDrawableState while the bar is inactive, so
     * selectors in the thumb or track can style that state.
     */
    private static final int[] STATE_INACTIVE = { R.attr.state_inactive };
    /**
     * Shared by the cct gradient and getColorFromAvailableRange, so both use the same start,
     * middle and end colours.
     */
    private static int cctStartColor = 0xFFFFE93D;
    private static int cctMiddleColor = 0xFFFFFFFF;
    private static int cctEndColor = 0xFFBAEAF6;
    /**
     * Listener set by callers through setOnSeekBarChangeListener; while it is null, events are
     * dropped.
     */
    protected OnSeekBarChangeListener wrappedSeekbarChangeListener;
    /**
     * Each array lists gradient stops from left to right, and makeGradientDrawable spaces them
     * evenly across the track.
     */
    private int[] hueColors = new int[] {0xFFFC2621, 0xFFFDBE2F, 0xFF2AFD4F, 0xFF3FE8FC, 0xFFEF35FC, 0xFFFD162E};
    private int[] cctColors = new int[] {cctStartColor, cctMiddleColor, cctEndColor};
    private int[] saturationColors = new int[] {0xFFFFFFFF, 0xFFFEBF22};
    private int[] redColors = new int[] {0xFFFFF2F2, 0xFFFF0F2C};
    private int[] greenColors = new int[] {0xFFF0FFF1, 0xFF39CD0B};
    private int[] blueColors = new int[] {0xFFF7F7FF, 0xFF4777FF};
    private int[] whiteColors = new int[] {0xFFFEBF22, 0xFFFFFFFF};
    /**
     * Defaults to MODE_DIM, which only sets a thumb and leaves the track drawable as it is.
     */
    private DIM_MODE mode = DIM_MODE.MODE_DIM;
    private boolean inactiveState;
    private boolean enableState = true;
    private int minWhiteValue;
    private int maxWhiteValue;

    public enum DIM_MODE {
        MODE_HUE("hue"),
        MODE_RGB("rgb"),
        MODE_RGBW("rgbw"),
        MODE_CCT("cct"),
        MODE_WHITE("white"),
        MODE_DIM("dim"),
        MODE_R_VALUE("r"),
        MODE_G_VALUE("g"),
        MODE_B_VALUE("b"),
        MODE_W_VALUE("white"),
        MODE_SATURATION("sat");

        String description;

        DIM_MODE(String description) {
            this.description = description;
        }

        /**
         * Matches case-insensitively and returns the first constant in declaration order, or null
         * when none matches; MODE_WHITE and MODE_W_VALUE share the description white, so that
         * string always resolves to MODE_WHITE.
         */
        public static DIM_MODE fromDescription(String modeDescription) {
            return (DIM_MODE) FluentIterable.from(Arrays.asList(values())).
                    firstMatch(mode -> mode.description.equalsIgnoreCase(modeDescription)).orNull();
        }
    }
    
    public CustomSeekBar(Context context) {
        this(context, null);
    }
    
    public CustomSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public CustomSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Calls the super version directly because this class overrides setOnSeekBarChangeListener
        // to store the caller's listener; the bar itself stays registered and forwards every
        // event.
        super.setOnSeekBarChangeListener(this);
    }
    
    /**
     * Maps an index in min..max to a fraction and blends the three cct colours with it, e.g. min
     * 0, max 100 and index 25 give fraction 0.25; min and max must differ, or the float division
     * yields an infinite or NaN fraction.
     */
    public static String getColorFromAvailableRange(int min, int max, int createdColorIndex) {
        TripleArgbEvaluator evaluator = new TripleArgbEvaluator();
        float fraction = ((float)(createdColorIndex - min) / (max - min));
        Integer value = (Integer) evaluator.evaluate(fraction, cctStartColor, cctMiddleColor, cctEndColor);
        // Masks away the alpha byte and prints six uppercase hex digits after a hash sign.
        return String.format("#%06X", (0xFFFFFF & value));
    }
    
    /**
     * Shifts the input by 3100 and divides by 100 with integer division, then gives each channel a
     * power or log curve split at 66, clamped to 0..255. For example temp 3500 gives 66, so red
     * and blue are 255 and green clamps to 255, giving #ffffff; temp 0 gives 31, with red 255,
     * green about 180 and blue about 116, giving #ffb474.
     */
    public static String getColorWhite(int temp) {
        double tmpCalc;
        temp = (temp + 3100) / 100;

        double dKalvinCalc = temp;

        // calculate red
        double dRed = 255;
        // At 66 or below, red stays at the full 255; above that, a falling power curve is used.
        if (dKalvinCalc > 66) {
            tmpCalc = dKalvinCalc - 60;
            tmpCalc = 329.698727446 * Math.pow(tmpCalc, -0.1332047592);
            dRed = tmpCalc;
            if (dRed < 0) {
                dRed = 0;
            }
            if (dRed > 255) {
                dRed = 255;
            }
        }

        // calculate green
        double dGreen;
        if (dKalvinCalc <= 66) {
            tmpCalc = dKalvinCalc;
            tmpCalc = 99.4708025861 * Math.log(tmpCalc) - 161.1195681661;
            dGreen = tmpCalc;
            if (dGreen < 0) {
                dGreen = 0;
            }
            if (dGreen > 255) {
                dGreen = 255;
            }
        } else {
            tmpCalc = dKalvinCalc - 60;
            tmpCalc = 288.1221695283 * Math.pow(
                    tmpCalc,
                    -0.0755148492);
            dGreen = tmpCalc;
            if (dGreen < 0) {
                dGreen = 0;
            }
            if (dGreen > 255) {
                dGreen = 255;
            }
        }

        // calculate blue
        double dBlue;
        // Blue is full at 66 and above, zero at 19 and below, and follows a log curve only in
        // between.
        if (dKalvinCalc >= 66) {
            dBlue = 255;
        } else if (dKalvinCalc <= 19) {
            dBlue = 0;
        } else {
            tmpCalc = dKalvinCalc - 10;
            tmpCalc = 138.5177312231 * Math.log(tmpCalc) - 305.0447927307;
            dBlue = tmpCalc;
            if (dBlue < 0) {
                dBlue = 0;
            }
            if (dBlue > 255) {
                dBlue = 255;
            }
        }

        // Casting truncates the clamped doubles, and the hex digits here are lowercase, unlike the
        // uppercase output of getColorFromAvailableRange.
        return String.format("#%02x%02x%02x", (int)dRed, (int)dGreen, (int)dBlue);
    }
    
    public int getMaxWhiteValue() {
        return maxWhiteValue;
    }

    @Override    
    public synchronized int getMin() {
        return super.getMin();
    }
    
    public int getMinWhiteValue() {
        return minWhiteValue;
    }
    
    /**
     * Progress starts at zero, so adding the minimum restores the real value; with bounds 2700 and
     * 6500, a progress of 800 reads as 3500.
     */
    public int getTemperatureValue() {
        return getProgress() + minWhiteValue;
    }
    
    /**
     * Reads the current mode, so setMode must be called first; MODE_RGB and MODE_RGBW match no
     * case and leave thumb and track unchanged.
     */
    public void initThumbAndBackground() {
        switch (mode) {
            case MODE_CCT:
                setThumb(getResources().getDrawable(R.drawable.cct));
                makeGradientDrawable(cctColors);
                break;
            case MODE_R_VALUE:
                setThumb(getResources().getDrawable(R.drawable.r));
                makeGradientDrawable(redColors);
                break;
            case MODE_G_VALUE:
                setThumb(getResources().getDrawable(R.drawable.g));
                makeGradientDrawable(greenColors);
                break;
            case MODE_B_VALUE:
                setThumb(getResources().getDrawable(R.drawable.b));
                makeGradientDrawable(blueColors);
                break;
            case MODE_HUE:
                setThumb(getResources().getDrawable(R.drawable.hue));
                makeGradientDrawable(hueColors);
                break;
            case MODE_DIM:
                setThumb(getResources().getDrawable(R.drawable.dim));
                break;
            case MODE_WHITE:
            case MODE_W_VALUE:
                setThumb(getResources().getDrawable(R.drawable.w));
                makeGradientDrawable(whiteColors);
                break;
            case MODE_SATURATION:
                setThumb(getResources().getDrawable(R.drawable.sat));
               makeGradientDrawable(saturationColors);
               break;
        }
    }
    
    public void makeGradientDrawable(int[] seekBarColor) {
        Rect bounds = this.getProgressDrawable().getBounds(); //need to save the bounds
        
        // The gradient runs horizontally across the saved track width; null positions spread the
        // colours evenly, and CLAMP repeats the end colours beyond it.
        LinearGradient test = new LinearGradient(0f, 0f, bounds.width(), 0f,
                seekBarColor, null, Shader.TileMode.CLAMP);
        
        ShapeDrawable shape = new ShapeDrawable(new RectShape());
        shape.getPaint().setShader(test);
        shape.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);

        // Rounds the rectangle's corners with a 6dp radius, converted to pixels for the current
        // screen density.
        float radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,6,
                getResources().getDisplayMetrics());
        shape.getPaint().setPathEffect(new CornerPathEffect(radius));

        setProgressDrawable(shape);
        // A new ShapeDrawable starts with empty bounds, so the saved ones are reapplied to make it
        // cover the same area as the track it replaced.
        getProgressDrawable().setBounds(bounds);

        this.invalidate();        
    }
    
    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // Reserves one more slot so STATE_INACTIVE can be merged into the array the super call
        // returns.
        if (inactiveState) {
            final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
            mergeDrawableStates(drawableState, STATE_INACTIVE);
            return drawableState;
        } else {
            return super.onCreateDrawableState(extraSpace);
        }
    }
    
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (wrappedSeekbarChangeListener != null) {
            wrappedSeekbarChangeListener.onProgressChanged(seekBar, progress, fromUser);
        }
    }
    
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (wrappedSeekbarChangeListener != null) {
            wrappedSeekbarChangeListener.onStartTrackingTouch(seekBar);
        }
    }
    
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (wrappedSeekbarChangeListener != null) {
            wrappedSeekbarChangeListener.onStopTrackingTouch(seekBar);
        }
    }
    
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        enableState = enabled;
    }
    
    /**
     * Stores the flag read by onCreateDrawableState and, for the cct and single-channel modes
     * only, swaps in the matching inactive or active thumb; refreshDrawableState then rebuilds the
     * state so the extra state is applied or dropped.
     */
    public void setInactiveState(boolean isInActive) {
        inactiveState = isInActive;
        
        switch (mode) {
            case MODE_CCT:
                setThumb(getResources().getDrawable(isInActive ? R.drawable.cct_inactive :
                    R.drawable.cct));
                break;
            case MODE_R_VALUE:
                setThumb(getResources().getDrawable(isInActive ? R.drawable.r_inactive :
                    R.drawable.r));
                break;
            case MODE_G_VALUE:
                setThumb(getResources().getDrawable(isInActive ? R.drawable.g_inactive :
                    R.drawable.g));
                break;
            case MODE_B_VALUE:
                setThumb(getResources().getDrawable(isInActive ? R.drawable.b_inactive :
                    R.drawable.b));
                break;
        }
        refreshDrawableState();
    }
    
    public DIM_MODE getMode() {
        return mode;
    }

    /**
     * Only records the mode; thumb and track change when initThumbAndBackground or
     * setInactiveState runs next.
     */
    public void setMode(DIM_MODE customSeekBarMode) {
        mode = customSeekBarMode;
    }
    
    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        this.wrappedSeekbarChangeListener = listener;
    }
    
    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
    }
    
    /**
     * Sets the bar's max to the span of the range and keeps the minimum for getTemperatureValue,
     * e.g. bounds 2700 and 6500 give a max of 3800.
     */
    public void setTemperatureBounds(int minValue, int maxValue) {
        minWhiteValue = minValue;
        maxWhiteValue = maxValue;
        super.setMax(maxWhiteValue - minWhiteValue);
    }
}
