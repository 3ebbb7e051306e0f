/*
 * Carries one configured level from the screen that set it to subscribers of the bus, as an
 * immutable value: all four fields are fixed in the constructor and only read back through
 * getters.
 */
package com.alvafen.bus;

import com.alvafen.app.device.details.LevelConfigActivity;

/**
 * Posted when a level (sensitivity, dimming) was configured; the value is given as a percentage and on the 0..255 scale.
 */
public class LevelConfiguredEvent {

    private final LevelConfigActivity.ConfigType configType;
    private final int valuePercentage;
    /**
     * The caller supplies both scales; the constructor neither derives one from the other nor
     * checks that they agree.
     */
    private final int valueFrom0to255;
    private final boolean fromDevice;

    public LevelConfiguredEvent(LevelConfigActivity.ConfigType configType, int valuePercentage, int valueFrom0to255, boolean fromDevice) {
        this.configType = configType;
        this.valuePercentage = valuePercentage;
        this.valueFrom0to255 = valueFrom0to255;
        this.fromDevice = fromDevice;
    }

    public LevelConfigActivity.ConfigType getConfigType() {
        return configType;
    }

    public int getValuePercentage() {
        return valuePercentage;
    }

    public int getValueFrom0to255() {
        return valueFrom0to255;
    }

    public boolean isFromDevice() {
        return fromDevice;
    }
}
