/*
 * Immutable sensor settings built through a nested builder. The builder collects a key,
 * sensitivity, dim level and a timer split into hours, minutes and seconds. build then hands the
 * builder to the private constructor, which copies every field. Fields never set on the builder
 * come out as zero.
 */
package com.alvafen.app.ble.response;

/**
 * Sensor settings read from a device: sensitivity, a dim level and a timer.
 */
public class SensorMessageResponse extends MessageResponse {
    private final int key;
    private final int sensitivity;
    private final int dimming;
    private final int hours;
    private final int minutes;
    private final int seconds;

    /**
     * Copies the builder's values at build time, so later changes to the builder do not alter a
     * built response, and one builder can build several.
     */
    private SensorMessageResponse(SensorMessageBuilder builder) {
        this.key = builder.key;
        this.sensitivity = builder.sensitivity;
        this.dimming = builder.dimming;
        this.hours = builder.hours;
        this.minutes = builder.minutes;
        this.seconds = builder.seconds;
    }

    public int getKey() {
        return key;
    }

    public int getSensitivity() {
        return sensitivity;
    }

    public int getDimming() {
        return dimming;
    }

    public int getHours() {
        return hours;
    }

    public int getMinutes() {
        return minutes;
    }

    public int getSeconds() {
        return seconds;
    }

    /**
     * Each setter returns the builder for chaining. For example, new
     * SensorMessageBuilder().key(1).timer(0, 5, 30).build() gives a 5-minute 30-second timer with
     * zero sensitivity and dimming.
     */
    public static class SensorMessageBuilder {
        private int key;
        private int sensitivity;
        private int dimming;
        private int hours;
        private int minutes;
        private int seconds;

        public SensorMessageBuilder() {
        }

        public SensorMessageBuilder key(int key) {
            this.key = key;
            return this;
        }

        public SensorMessageBuilder sensitivity(int sensitivity) {
            this.sensitivity = sensitivity;
            return this;
        }

        public SensorMessageBuilder dimming(int dimming) {
            this.dimming = dimming;
            return this;
        }

        /**
         * Sets the three timer parts together and stores them as given, with no carry, so 90
         * seconds stays 90 rather than becoming 1 minute 30.
         */
        public SensorMessageBuilder timer(int hours, int minutes, int seconds) {
            this.hours = hours;
            this.minutes = minutes;
            this.seconds = seconds;
            return this;
        }

        public SensorMessageResponse build() {
            return new SensorMessageResponse(this);
        }
    }
}
