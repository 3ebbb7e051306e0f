/*
 * Holds one firmware version reported for a single microcontroller, as three immutable numbers set
 * in the constructor and read through getters, with getVersion joining them into a display string.
 */
package com.alvafen.app.ble.response;

/**
 * The firmware version of one microcontroller of a device.
 */
public class FirmwareVersionMessageResponse extends MessageResponse {
    private final int major;
    private final int minor;
    private final int patch;
    private final int microcontrollerId;

    public FirmwareVersionMessageResponse(int major, int minor, int patch, int microcontrollerId) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
        this.microcontrollerId = microcontrollerId;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getPatch() {
        return patch;
    }

    public int getMicrocontrollerId() {
        return microcontrollerId;
    }

    public String getVersion() {
        // Joins the parts with dots and no padding, so major 2, minor 10 and patch 3 give
        // "2.10.3".
        return major + "." + minor + "." + patch;
    }
}
