package com.alvafen.app.ble.response;

/**
 * How many entries a device table holds, and how many it can hold.
 */
public class CountMessageResponse extends MessageResponse {
    private final int count;
    private final int max;

    public CountMessageResponse(int count, int max) {
        this.count = count;
        this.max = max;
    }

    public int getCount() {
        return count;
    }

    public int getMax() {
        return max;
    }
}
