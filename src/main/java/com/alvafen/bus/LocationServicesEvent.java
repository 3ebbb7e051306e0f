package com.alvafen.bus;

/**
 * Posted when the location services of the phone were turned on or off.
 */
public class LocationServicesEvent {

    private final boolean enabled;

    public LocationServicesEvent(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
