/*
 * Immutable event carrying a picked colour int and an accompanying number.
 */
package com.alvafen.app.ble.response.event;

/**
 * A backlight colour was picked on the palette.
 */
public class BacklightColorSelectedEvent {
    /**
     * Both are plain ints, stored as given with no range check.
     */
    private final int color;
    private final int number;

    public BacklightColorSelectedEvent(int color, int number) {
        this.color = color;
        this.number = number;
    }

    public int getColor() {
        return color;
    }

    public int getNumber() {
        return number;
    }
}
