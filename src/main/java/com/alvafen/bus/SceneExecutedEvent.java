package com.alvafen.bus;

/**
 * Posted when a scene was executed, turning it on or off.
 */
public class SceneExecutedEvent {

    private final boolean on;

    public SceneExecutedEvent(boolean on) {
        this.on = on;
    }

    public boolean getOn() {
        return on;
    }
}
