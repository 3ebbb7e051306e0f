package com.alvafen.app.ble.response;

/**
 * The IP address of a remote-access bridge.
 */
public class RabIPMessageResponse extends MessageResponse {
    private final String ip;

    public RabIPMessageResponse(String ip) {
        this.ip = ip;
    }

    public String getIp() {
        return ip;
    }
}
