/*
 * Holds a raw speaker mode number and maps it to MASTER or SATELLITE when asked.
 */
package com.alvafen.app.ble.response;

/**
 * The Bluetooth speaker mode of a device (configuration registers 57 and 58).
 */
public class SpeakerModeMessageResponse extends MessageResponse {

    public enum SpeakerMode {
        MASTER,
        SATELLITE;

        public static SpeakerMode fromValue(int value) {
            // Only 1 means SATELLITE; 0 and every other value fall back to MASTER.
            return value == 1 ? SATELLITE : MASTER;
        }
    }

    private final int mode;

    /**
     * The byte is widened with its sign, so (byte) 0xFF is stored as -1 and reads as MASTER.
     */
    public SpeakerModeMessageResponse(byte mode) {
        this.mode = mode;
    }

    public SpeakerModeMessageResponse(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }

    public SpeakerMode getSpeakerMode() {
        return SpeakerMode.fromValue(mode);
    }
}
