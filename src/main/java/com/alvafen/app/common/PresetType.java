package com.alvafen.app.common;

/**
 * The colour model of a preset: plain RGB, RGB plus white, hue/saturation with a white
 * temperature, or a white temperature only.
 */
public enum PresetType {
    RGB,
    RGBW,
    HSLCCT,
    CCT
}
