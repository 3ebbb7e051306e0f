package com.alvafen.app.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;

/**
 * Receives the advertisements a BLEApiResolver scan finds.
 */
public abstract class BLEAviOnCallback {

    public BLEAviOnCallback() {
    }

    /**
     * @param device     the advertiser
     * @param rssi       its signal strength
     * @param scanRecord the raw advertisement bytes
     * @param scanResult the platform result (may be null on the legacy scan path)
     */
    public abstract void onScanResult(BluetoothDevice device, int rssi, byte[] scanRecord, ScanResult scanResult);

    public abstract void onScanFail(int errorCode);
}
