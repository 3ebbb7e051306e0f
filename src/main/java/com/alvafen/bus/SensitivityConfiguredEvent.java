package com.alvafen.bus;

/**
 * Posted when the sensitivity of a motion sensor was configured.
 */
public class SensitivityConfiguredEvent {

    private final int value;
    private final boolean fromDevice;

    public SensitivityConfiguredEvent(int value, boolean fromDevice) {
        this.value = value;
        this.fromDevice = fromDevice;
    }

    public int getValue() {
        return value;
    }

    public boolean isFromDevice() {
        return fromDevice;
    }
}
