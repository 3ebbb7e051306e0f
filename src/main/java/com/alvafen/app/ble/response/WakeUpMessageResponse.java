/*
 * Immutable wake-up report holding a status, a battery level and a firmware version, all stored as
 * given.
 */
package com.alvafen.app.ble.response;

/**
 * What a battery-powered device sends when it wakes up.
 */
public class WakeUpMessageResponse extends MessageResponse {
    private final int status;
    private final int batteryLevel;
    private final int major;
    private final int minor;
    private final int patch;

    public WakeUpMessageResponse(int status, int batteryLevel, int major, int minor, int patch) {
        this.status = status;
        this.batteryLevel = batteryLevel;
        this.major = major;
        this.minor = minor;
        this.patch = patch;
    }

    public int getStatus() {
        return status;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    /**
     * Joins the version parts with dots, so 1, 4 and 0 give "1.4.0"; the separate parts have no
     * getters of their own.
     */
    public String getVersion() {
        return major + "." + minor + "." + patch;
    }
}
