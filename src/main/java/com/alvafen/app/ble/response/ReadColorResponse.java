/*
 * Describes a colour read back from a device, tagged with the ColorMode it was set in. The private
 * constructor fixes the mode, and each static factory fills only the fields that mode uses, so the
 * other fields stay zero. For example, a WHITE reading has red, green and blue of 0, and an RGB
 * reading has a cct of 0. Check getColorMode before relying on any getter.
 */
package com.alvafen.app.ble.response;

import android.graphics.Color;

import com.alvafen.app.ble.gateway.csr.command.ColorMode;

/**
 * The colour a device shows, in the colour mode it was set in.
 */
public class ReadColorResponse extends MessageResponse {
    private final ColorMode colorMode;
    private int red;
    private int green;
    private int blue;
    private int white;
    private int cct;
    private int hue;
    private int saturation;

    /**
     * Private, so instances come only from the factories, which keeps the mode and the filled
     * fields matching.
     */
    private ReadColorResponse(ColorMode colorMode) {
        this.colorMode = colorMode;
    }

    public static ReadColorResponse createCCT(int cct) {
        final ReadColorResponse response = new ReadColorResponse(ColorMode.WHITE);
        response.cct = cct;
        return response;
    }

    public static ReadColorResponse createRGB(int red, int green, int blue) {
        final ReadColorResponse response = new ReadColorResponse(ColorMode.RGB);
        response.red = red;
        response.green = green;
        response.blue = blue;
        return response;
    }

    public static ReadColorResponse createRGBW(int red, int green, int blue, int white) {
        final ReadColorResponse response = new ReadColorResponse(ColorMode.RGBW);
        response.red = red;
        response.green = green;
        response.blue = blue;
        response.white = white;
        return response;
    }

    public static ReadColorResponse createHSCCT(int hue, int saturation, int cct) {
        final ReadColorResponse response = new ReadColorResponse(ColorMode.HSLCCT);
        response.hue = hue;
        response.saturation = saturation;
        response.cct = cct;
        return response;
    }

    public ColorMode getColorMode() {
        return colorMode;
    }

    public int getRed() {
        return red;
    }

    public int getGreen() {
        return green;
    }

    public int getBlue() {
        return blue;
    }

    public int getWhite() {
        return white;
    }

    public int getCct() {
        return cct;
    }

    public int getHue() {
        return hue;
    }

    public int getSaturation() {
        return saturation;
    }

    /**
     * @return the RGB part as an opaque colour int (RGB and RGBW modes)
     */
    public int getColor() {
        // Masks each channel to its low byte before packing, so 256 becomes 0 and -1 becomes 255.
        // In WHITE or HSLCCT mode red, green and blue are zero, so this returns opaque black.
        return Color.rgb(red & 0xFF, green & 0xFF, blue & 0xFF);
    }
}
