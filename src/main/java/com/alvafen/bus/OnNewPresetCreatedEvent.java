package com.alvafen.bus;

/**
 * Posted when the user created a preset with the given title and colour.
 */
public class OnNewPresetCreatedEvent {

    private final String title;
    private final int color;

    public OnNewPresetCreatedEvent(String title, int color) {
        this.title = title;
        this.color = color;
    }

    public String getTitle() {
        return title;
    }

    public int getColor() {
        return color;
    }
}
