/*
 * Carries a colour change to bus subscribers; only color is always set, while the three
 * constructors fill in progressively more of the mode, source flag, hue, saturation and colour
 * temperature.
 */
package com.alvafen.bus;

import com.alvafen.app.device.details.CompletePresetsView;

/**
 * Posted when the colour of the edited item changed.
 */
public class OnChangeColorEvent {

    private final int color;
    /**
     * There are no setters, so these keep Java defaults when a shorter constructor is used: new
     * OnChangeColorEvent(c) gives a null colour mode, false for isDevice and 0 for hue, saturation
     * and cct.
     */
    private CompletePresetsView.COLOR_MODE colorMode;
    private boolean device;
    private int hue;
    private int saturation;
    private int cct;

    public OnChangeColorEvent(int color) {
        this.color = color;
    }

    public OnChangeColorEvent(int color, CompletePresetsView.COLOR_MODE colorMode) {
        this.color = color;
        this.colorMode = colorMode;
    }

    public OnChangeColorEvent(int color, CompletePresetsView.COLOR_MODE colorMode, boolean device, int hue, int saturation, int cct) {
        this.color = color;
        this.colorMode = colorMode;
        this.device = device;
        this.hue = hue;
        this.saturation = saturation;
        this.cct = cct;
    }

    public int getColor() {
        return color;
    }

    public CompletePresetsView.COLOR_MODE getColorMode() {
        return colorMode;
    }

    public boolean isDevice() {
        return device;
    }

    public int getHue() {
        return hue;
    }

    public int getSaturation() {
        return saturation;
    }

    public int getCct() {
        return cct;
    }
}
