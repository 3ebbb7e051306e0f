/*
 * Each grid position maps to a 1-based number, and the number maps to a colour through getColor.
 * Numbers from 1 up to the one before BLACK_COLOR_NUMBER are stepped evenly between the two end
 * colours. getView draws each number as a round swatch, with a thicker, darker ring on
 * selectedNumber.
 */
package com.alvafen.app.device.details;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

/**
 * The backlight palette of a Cree controller: colour numbers 1 to {@link #COLOR_COUNT}. Numbers 1
 * to 5 run from {@link #FIRST_INITIAL_COLOR} to {@link #FIRST_FINAL_COLOR} (hue steps), number 6 is
 * black. Each cell shows its colour with its number.
 */
@EBean
public class PaletteAdapter extends BaseAdapter {

    public static final int FIRST_INITIAL_COLOR = 0xFFFF0000;
    public static final int FIRST_FINAL_COLOR = 0xFF0000FF;
    public static final int COLOR_COUNT = 6;
    public static final int BLACK_COLOR_NUMBER = 6;
    private static final int GRADIENT_STEPS = COLOR_COUNT - 1;

    @RootContext
    protected Context context;

    /**
     * 0 matches no palette number, so every swatch gets the thin light ring until a number is set.
     */
    protected int selectedNumber = 0;

    /**
     * The colour at {@code step} (0 = initial, GRADIENT_STEPS - 1 = final) of the hue run between two
     * colours.
     */
    public int interpolateColors(int initialColor, int finalColor, int step) {
        float[] from = new float[3];
        float[] to = new float[3];
        Color.colorToHSV(initialColor, from);
        Color.colorToHSV(finalColor, to);
        // With GRADIENT_STEPS 5 the divisor is 4. Step 2 gives 0.5, halfway between the two end
        // colours. Steps below 0 or above 4 are clamped to 0 or 1.
        float fraction = GRADIENT_STEPS <= 1 ? 0f : Math.max(0f, Math.min(1f, step / (float) (GRADIENT_STEPS - 1)));
        float[] hsv = new float[3];
        for (int i = 0; i < 3; i++) {
            // Hue, saturation and value are each blended linearly. Hue moves straight between its
            // two degree values and never wraps around 360.
            hsv[i] = from[i] + (to[i] - from[i]) * fraction;
        }
        return Color.HSVToColor(hsv);
    }

    /**
     * Colour of a palette number (1 based).
     */
    public int getColor(int number) {
        // Number 6 is checked first, because the blend would otherwise clamp it to the final
        // colour.
        if (number == BLACK_COLOR_NUMBER) {
            return Color.BLACK;
        }
        // Numbers 1 to 5 become steps 0 to 4. Out-of-range numbers such as 0 clamp to an end
        // colour.
        return interpolateColors(FIRST_INITIAL_COLOR, FIRST_FINAL_COLOR, number - 1);
    }

    public void setSelectedNumber(int number) {
        selectedNumber = number;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return COLOR_COUNT;
    }

    @Override
    public Integer getItem(int position) {
        return getColor(position + 1);
    }

    @Override
    public long getItemId(int position) {
        // The id is the 1-based palette number, not the grid position.
        return position + 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled cell is reused only if it is a TextView; its text, colour and ring are all
        // set again below.
        TextView cell = convertView instanceof TextView ? (TextView) convertView : new TextView(parent.getContext());
        int number = position + 1;
        // 56 density-independent pixels converted to screen pixels for the cell's minimum height.
        int size = (int) (56 * parent.getContext().getResources().getDisplayMetrics().density);
        cell.setMinimumHeight(size);
        cell.setGravity(android.view.Gravity.CENTER);
        cell.setText(String.valueOf(number));
        cell.setTextColor(Color.WHITE);
        GradientDrawable swatch = new GradientDrawable();
        swatch.setShape(GradientDrawable.OVAL);
        swatch.setColor(getColor(number));
        // The selected number gets an 8-pixel dark grey ring; every other number gets a 2-pixel
        // light grey ring.
        swatch.setStroke(number == selectedNumber ? 8 : 2, number == selectedNumber ? Color.DKGRAY : Color.LTGRAY);
        cell.setBackground(swatch);
        return cell;
    }
}
