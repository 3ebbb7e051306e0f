package com.alvafen.utilities;

import android.content.Context;

/**
 * Converts between the device's 0-255 levels and the percentages the screens show.
 */
public final class ConversionUtils {

    private ConversionUtils() {
    }

    /** 0-100 % to 0-255, rounded to the nearest level and kept in range. */
    public static int convertPercentageToValue0to255(int percentage) {
        int value = Math.round(percentage * 255f / 100f);
        return Math.max(0, Math.min(255, value));
    }

    public static int convertPercentageToValue0to255(Integer percentage) {
        return convertPercentageToValue0to255(percentage == null ? 0 : percentage.intValue());
    }

    /** 0-255 to 0-100 %, rounded to the nearest percent and kept in range. */
    public static int convertValueFrom0to255toPercentage(int value) {
        int percentage = Math.round(value * 100f / 255f);
        return Math.max(0, Math.min(100, percentage));
    }

    /** The percentage of a 0-255 level as text, e.g. "50%". */
    public static String convertValueFrom0to255toPercentageString(Context context, int value) {
        return convertValueFrom0to255toPercentage(value) + "%";
    }
}
