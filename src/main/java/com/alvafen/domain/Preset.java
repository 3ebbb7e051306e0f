/*
 * Holds one preset's values, set once by the constructors and only read through getters, since no
 * method changes them afterwards. Every field carries @Expose, so a Gson instance built to skip
 * fields without that annotation still writes and reads all nine. Equality covers every field,
 * while the hash covers only some of them.
 */
package com.alvafen.domain;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * A stored light setting offered as a button: a colour (and its kelvins, white, saturation, hue)
 * with a dimming level. Custom presets are made by the user, the others come with the product.
 */
public class Preset implements Serializable {

    @Expose
    private boolean customPreset;
    @Expose
    private int order;
    @Expose
    private String name;
    @Expose
    private int color;
    @Expose
    private int kelvins;
    @Expose
    private int white;
    @Expose
    private int saturation;
    @Expose
    private int dimming;
    @Expose
    private int hue;

    /**
     * Presets built without a hue get a hue of 0.
     */
    public Preset(boolean customPreset, int order, String name, int color, int kelvins, int white, int saturation, int dimming) {
        this(customPreset, order, name, color, kelvins, white, saturation, dimming, 0);
    }

    public Preset(boolean customPreset, int order, String name, int color, int kelvins, int white, int saturation, int dimming, int hue) {
        this.customPreset = customPreset;
        this.order = order;
        this.name = name;
        this.color = color;
        this.kelvins = kelvins;
        this.white = white;
        this.saturation = saturation;
        this.dimming = dimming;
        this.hue = hue;
    }

    public boolean isCustomPreset() {
        return customPreset;
    }

    public int getOrder() {
        return order;
    }

    public String getName() {
        return name;
    }

    public int getColor() {
        return color;
    }

    public int getKelvins() {
        return kelvins;
    }

    public int getWhite() {
        return white;
    }

    public int getSaturation() {
        return saturation;
    }

    public int getDimming() {
        return dimming;
    }

    public int getHue() {
        return hue;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Preset)) return false;
        Preset preset = (Preset) o;
        // All nine fields must match, and name is compared null-safely, so two presets whose names
        // are both null can still be equal.
        return customPreset == preset.customPreset && order == preset.order && color == preset.color
                && kelvins == preset.kelvins && white == preset.white && saturation == preset.saturation
                && dimming == preset.dimming && hue == preset.hue
                && (name == null ? preset.name == null : name.equals(preset.name));
    }

    @Override
    public int hashCode() {
        // Only name, colour, kelvins and order are hashed. These are a subset of what equals
        // compares, so equal presets always hash alike, while presets that differ only in dimming,
        // white, saturation, hue or the custom flag collide.
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + color;
        result = 31 * result + kelvins;
        result = 31 * result + order;
        return result;
    }

    @Override
    public String toString() {
        // Only name, colour and kelvins are printed, so presets that differ in other fields look
        // the same here.
        return "Preset{" + name + ", color=" + color + ", kelvins=" + kelvins + '}';
    }
}
