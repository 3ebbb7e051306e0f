package com.alvafen.app.ble.response;

/**
 * The MAC address a device reports (configuration register 46).
 */
public class MacAddressMessageResponse extends MessageResponse {
    private final String macAddress;

    public MacAddressMessageResponse(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getMacAddress() {
        return macAddress;
    }
}
