package com.alvafen.bus;

/**
 * Posted when a RAB reported a new firmware version.
 */
public class NewRabFirmwareVersionEvent {

    private final long aviId;

    public NewRabFirmwareVersionEvent(long aviId) {
        this.aviId = aviId;
    }

    public long getAviId() {
        return aviId;
    }
}
