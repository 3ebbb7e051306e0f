/*
 * Immutable pair of fade times, a first and a second, stored as given with no range check.
 */
package com.alvafen.app.ble.response.dimming;

import com.alvafen.app.ble.response.MessageResponse;

/**
 * The fade times of a device, in milliseconds.
 */
public class FadeTimeMessageResponse extends MessageResponse {
    /**
     * Plain ints in milliseconds, so a 1.5-second fade is held as 1500.
     */
    private final int fadeTime;
    private final int secondFadeTime;

    public FadeTimeMessageResponse(int fadeTime, int secondFadeTime) {
        this.fadeTime = fadeTime;
        this.secondFadeTime = secondFadeTime;
    }

    public int getFadeTime() {
        return fadeTime;
    }

    public int getSecondFadeTime() {
        return secondFadeTime;
    }
}
