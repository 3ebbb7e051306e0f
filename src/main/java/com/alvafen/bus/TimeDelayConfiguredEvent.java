/*
 * Carries one configured time delay to bus subscribers as an immutable value set in the
 * constructor, with the config type telling which delay it is.
 */
package com.alvafen.bus;

import com.alvafen.app.device.details.TimeDelayConfigActivity;

/**
 * Posted when a time delay was configured.
 */
public class TimeDelayConfiguredEvent {

    private final TimeDelayConfigActivity.ConfigType configType;
    /**
     * Hour, minute and second are kept as given, with no range check or carry: 0, 90, 0 stays 90
     * minutes, and fullNight does not clear them.
     */
    private final int hour;
    private final int minute;
    private final int second;
    private final boolean fullNight;

    public TimeDelayConfiguredEvent(TimeDelayConfigActivity.ConfigType configType, int hour, int minute, int second, boolean fullNight) {
        this.configType = configType;
        this.hour = hour;
        this.minute = minute;
        this.second = second;
        this.fullNight = fullNight;
    }

    public TimeDelayConfigActivity.ConfigType getConfigType() {
        return configType;
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }

    public int getSecond() {
        return second;
    }

    public boolean isFullNight() {
        return fullNight;
    }
}
