package com.alvafen.domain.operation;

import com.alvafen.app.ble.gateway.csr.command.ColorMode;
import com.alvafen.domain.OperableItem;

/**
 * The colour of an item, in one of its colour modes. The value is the colour (ARGB) in RGB and
 * RGBW modes, the colour temperature in kelvins in WHITE mode and the hue in degrees (0..359) in
 * HSLCCT mode; RGBW adds a white channel (0..255), HSLCCT a saturation (0..255) and a colour
 * temperature.
 */
public class ColorOperation extends BoundedOperation {

    private ColorMode colorMode;
    private int whiteRGBWValue;
    private int cct;
    private int saturationValue;

    public ColorOperation(OperableItem operableItem, ColorMode colorMode) {
        super(operableItem);
        this.colorMode = colorMode;
    }

    @Override
    public OperationType getType() {
        return OperationType.COLOR;
    }

    @Override
    public int getMin() {
        return isColorModeRGB() || isColorModeRGBW() ? Integer.MIN_VALUE : 0;
    }

    @Override
    public int getMax() {
        return isColorModeHSCCT() ? 359 : Integer.MAX_VALUE;
    }

    public ColorMode getColorMode() {
        return colorMode;
    }

    public void setColorMode(ColorMode colorMode) {
        this.colorMode = colorMode;
        changed(false);
    }

    public boolean isColorModeRGB() {
        return ColorMode.RGB.equals(colorMode);
    }

    public boolean isColorModeRGBW() {
        return ColorMode.RGBW.equals(colorMode);
    }

    public boolean isColorModeHSCCT() {
        return ColorMode.HSLCCT.equals(colorMode);
    }

    public boolean isColorModeWhite() {
        return ColorMode.WHITE.equals(colorMode);
    }

    /**
     * In WHITE mode the value is the colour temperature, which setCCT sets as well.
     */
    @Override
    public void set(int value, boolean syncPendings) {
        if (isColorModeWhite()) {
            cct = value;
        }
        super.set(value, syncPendings);
    }

    public void setValue(int value) {
        set(value);
    }

    public int getWhiteRGBWValue() {
        return whiteRGBWValue;
    }

    public void setWhiteRGBWValue(int whiteRGBWValue) {
        this.whiteRGBWValue = whiteRGBWValue;
        changed(true);
    }

    public int getCCT() {
        return cct;
    }

    public void setCCT(int cct) {
        this.cct = cct;
        if (isColorModeWhite()) {
            super.set(cct, true);
        } else {
            changed(true);
        }
    }

    public int getSaturationValue() {
        return saturationValue;
    }

    public void setSaturationValue(int saturationValue) {
        this.saturationValue = saturationValue;
        changed(true);
    }

    /**
     * Takes a colour read from a device in HSLCCT mode: hue and saturation on 0..255, the colour
     * temperature in kelvins. The hue is kept in degrees.
     */
    public void updateHSCCTFromResponse(int hue, int saturation, int cct) {
        this.colorMode = ColorMode.HSLCCT;
        this.saturationValue = saturation;
        this.cct = cct;
        super.set((int) Math.round(hue / 255.0D * 359.0D), true);
    }
}
