package com.alvafen.utilities.misc;

import android.graphics.Color;

/**
 * Colour conversions for the hue slider and the RGB rows.
 */
public final class ColorsUtils {

    private ColorsUtils() {
    }

    /** The fully saturated, full-brightness colour of a hue in degrees (0-360). */
    public static Integer colorFromHue(int hue) {
        float h = ((hue % 360) + 360) % 360;
        return Color.HSVToColor(new float[]{h, 1f, 1f});
    }

    /** The hue in degrees (0-359) of a colour. */
    public static int hueFromColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        return Math.round(hsv[0]) % 360;
    }

    /** A colour from its alpha, red, green and blue components (0-255 each). */
    public static int rgbColor(int a, int r, int g, int b) {
        return Color.argb(a, r, g, b);
    }
}
