package com.alvafen.app.ble.response.dimming;

import com.alvafen.app.ble.response.MessageResponse;

/**
 * The dim level a device is at (0 off, 255 full).
 */
public class ReadDimMessageResponse extends MessageResponse {
    private final int dimming;

    public ReadDimMessageResponse(int dimming) {
        this.dimming = dimming;
    }

    public int getDimming() {
        return dimming;
    }

    @Override
    public String toString() {
        return "dimming " + dimming;
    }
}
