package com.alvafen.radar;

import com.google.common.collect.Lists;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * What happened while the app connected to the mesh: one {@link BridgeAttempt} per bridge tried,
 * the last one being the current. The gateway and the bridge fill in the current attempt's
 * times and result; a ConnectionRadarEvent takes a copy when the connection ends.
 */
public class ConnectionInfo {

    @SerializedName("attempts")
    private final List<BridgeAttempt> attempts = Lists.newArrayList();

    public synchronized BridgeAttempt getCurrentBridgeAttempt() {
        if (attempts.isEmpty()) {
            attempts.add(new BridgeAttempt());
        }
        return attempts.get(attempts.size() - 1);
    }

    /**
     * Starts a new attempt (a new bridge is tried) and returns it.
     */
    public synchronized BridgeAttempt newBridgeAttempt() {
        BridgeAttempt attempt = new BridgeAttempt();
        attempts.add(attempt);
        return attempt;
    }

    public synchronized List<BridgeAttempt> getAttempts() {
        return Lists.newArrayList(attempts);
    }

    public void setCsrTime(long csrTime) {
        getCurrentBridgeAttempt().setCsrTime(csrTime);
    }

    public void setAvionTime(long avionTime) {
        getCurrentBridgeAttempt().setAvionTime(avionTime);
    }

    public void setResult(String result) {
        getCurrentBridgeAttempt().setResult(result);
    }

    public synchronized ConnectionInfo copy() {
        ConnectionInfo copy = new ConnectionInfo();
        for (BridgeAttempt attempt : attempts) {
            copy.attempts.add(attempt.copy());
        }
        return copy;
    }

    public static class BridgeAttempt {

        /** ms the mesh library took to connect. */
        @SerializedName("csr_time")
        private long csrTime;

        /** ms until the app had a usable bridge. */
        @SerializedName("avion_time")
        private long avionTime;

        /** One of the ConnectionRadarEvent.RESULT_* values, null while connecting. */
        @SerializedName("result")
        private String result;

        public long getCsrTime() {
            return csrTime;
        }

        public void setCsrTime(long csrTime) {
            this.csrTime = csrTime;
        }

        public long getAvionTime() {
            return avionTime;
        }

        public void setAvionTime(long avionTime) {
            this.avionTime = avionTime;
        }

        public String getResult() {
            return result;
        }

        public void setResult(String result) {
            this.result = result;
        }

        BridgeAttempt copy() {
            BridgeAttempt copy = new BridgeAttempt();
            copy.csrTime = csrTime;
            copy.avionTime = avionTime;
            copy.result = result;
            return copy;
        }
    }
}
