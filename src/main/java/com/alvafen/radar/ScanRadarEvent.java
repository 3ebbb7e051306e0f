package com.alvafen.radar;

import com.google.gson.annotations.SerializedName;

/**
 * A finished BLE scan of a bridge: how long it took and how many devices it saw.
 */
public class ScanRadarEvent extends RadarEvent {

    @SerializedName("duration_ms")
    private final String durationMs;

    @SerializedName("device_count")
    private final String deviceCount;

    public ScanRadarEvent(String durationMs, String deviceCount) {
        super("scan");
        this.durationMs = durationMs;
        this.deviceCount = deviceCount;
    }

    public String getDurationMs() {
        return durationMs;
    }

    public String getDeviceCount() {
        return deviceCount;
    }
}
