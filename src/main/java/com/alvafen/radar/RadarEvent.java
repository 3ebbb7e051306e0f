package com.alvafen.radar;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * Something the app tracks for diagnostics and uploads to the radar server (RadarAPI.sendEvents).
 * Each kind says its {@link #getType() type}; the fields of the subclass are its payload.
 */
public abstract class RadarEvent {

    @SerializedName("type")
    private final String type;

    /**
     * When the event was created, in ms since the epoch.
     */
    @SerializedName("created_at")
    private final long createdAt;

    protected RadarEvent(String type) {
        this.type = type;
        this.createdAt = new Date().getTime();
    }

    public String getType() {
        return type;
    }

    public long getCreatedAt() {
        return createdAt;
    }
}
