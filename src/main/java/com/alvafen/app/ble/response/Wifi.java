/*
 * Immutable description of one found network. It keeps the SSID both as text and as raw bytes, and
 * neither form is checked against the other.
 */
package com.alvafen.app.ble.response;

/**
 * A Wi-Fi network a remote-access bridge found.
 */
public class Wifi {
    /**
     * Boxed Integers, so a channel, signal or auth type can be held as null; callers that unbox
     * them must check for null first.
     */
    private final Integer channel;
    private final String ssid;
    private final byte[] ssidBytes;
    private final Integer signal;
    private final Integer authType;

    public Wifi(Integer channel, String ssid, byte[] ssidBytes, Integer signal, Integer authType) {
        this.channel = channel;
        this.ssid = ssid;
        this.ssidBytes = ssidBytes;
        this.signal = signal;
        this.authType = authType;
    }

    public Integer getChannel() {
        return channel;
    }

    public String getSsid() {
        return ssid;
    }

    public byte[] getSsidBytes() {
        return ssidBytes;
    }

    public Integer getSignal() {
        return signal;
    }

    public Integer getAuthType() {
        return authType;
    }
}
