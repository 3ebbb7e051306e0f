package com.alvafen.radar;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;

/**
 * End of a wait for the mesh connection: when it ended (null if it never connected), how long the
 * user waited, the outcome, and the bridge attempts made meanwhile.
 */
public class ConnectionRadarEvent extends RadarEvent {

    public static final String RESULT_SUCCESS = "success";
    public static final String RESULT_ABORTED = "aborted";
    public static final String RESULT_BACKGROUND = "background";
    public static final String RESULT_TIMEOUT = "timeout";
    public static final String RESULT_FAIL = "fail";

    @SerializedName("connected_at")
    private final Long connectedAt;

    @SerializedName("elapsed_ms")
    private final long elapsedMs;

    @SerializedName("result")
    private final String result;

    @SerializedName("attempts")
    private final List<ConnectionInfo.BridgeAttempt> attempts;

    public ConnectionRadarEvent(Date at, long elapsedMs, String result, ConnectionInfo connectionInfo) {
        super("connection");
        this.connectedAt = at != null ? at.getTime() : null;
        this.elapsedMs = elapsedMs;
        this.result = result;
        this.attempts = connectionInfo != null ? connectionInfo.copy().getAttempts() : null;
    }

    public Long getConnectedAt() {
        return connectedAt;
    }

    public long getElapsedMs() {
        return elapsedMs;
    }

    public String getResult() {
        return result;
    }

    public List<ConnectionInfo.BridgeAttempt> getAttempts() {
        return attempts;
    }
}
