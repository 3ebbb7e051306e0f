package com.alvafen.app.ble.response;

import java.util.List;

/**
 * The Wi-Fi networks found so far, and whether the scan is over.
 */
public class WifiScanMessageResponse extends MessageResponse {
    private final List<Wifi> wifiList;
    private final boolean completed;

    public WifiScanMessageResponse(List<Wifi> wifiList, boolean completed) {
        this.wifiList = wifiList;
        this.completed = completed;
    }

    public List<Wifi> getWifiList() {
        return wifiList;
    }

    public boolean isCompleted() {
        return completed;
    }
}
