package com.alvafen.app.ble.Bridge;

import android.bluetooth.BluetoothDevice;

import com.google.common.base.Optional;

import java.util.LinkedHashMap;
import java.util.Map;

import org.androidannotations.annotations.EBean;

/**
 * The bridges a scan found, and which one to connect to: the strongest signal among those that
 * have not failed {@link #MAX_RETRIES} times in a row.
 */
@EBean
public class BluetoothLeDeviceSelector {
    public static final int MAX_RETRIES = 3;

    public static class BLEDevice {
        public final BluetoothDevice device;
        public int rssi;
        public int retryCounter;

        public BLEDevice(BluetoothDevice device, int rssi) {
            this.device = device;
            this.rssi = rssi;
        }

        public boolean isAvailable() {
            return retryCounter < MAX_RETRIES;
        }
    }

    private final Map<String, BLEDevice> devices = new LinkedHashMap<>();
    private BLEDevice candidate;
    private BLEDevice bridge;

    public synchronized void addDevice(BluetoothDevice device, int rssi) {
        if (device == null) {
            return;
        }
        final BLEDevice known = devices.get(device.getAddress());
        if (known != null) {
            known.rssi = rssi;
        } else {
            devices.put(device.getAddress(), new BLEDevice(device, rssi));
        }
    }

    /**
     * Picks the bridge to try next; it counts as one try.
     */
    public synchronized Optional<BLEDevice> getBestBridge() {
        BLEDevice best = null;
        for (BLEDevice device : devices.values()) {
            if (device.isAvailable() && (best == null || device.rssi > best.rssi)) {
                best = device;
            }
        }
        if (best != null) {
            best.retryCounter++;
        }
        candidate = best;
        return Optional.fromNullable(best);
    }

    /**
     * Follows the bridge connection: a connected candidate becomes the bridge (its tries are
     * forgiven); a lost bridge is forgotten.
     */
    public synchronized void changeBridgeState(BLEBridge.ConnectionState state) {
        if (state == null) {
            return;
        }
        switch (state) {
            case CONNECTED:
                if (candidate != null) {
                    bridge = candidate;
                    bridge.retryCounter = 0;
                }
                break;
            case DISCONNECTED:
            case CANCELLED:
                bridge = null;
                candidate = null;
                break;
            default:
                break;
        }
    }

    /**
     * @return the device of the connected bridge (or of the one being tried), null when none
     */
    public synchronized BluetoothDevice getBridge() {
        if (bridge != null) {
            return bridge.device;
        }
        return candidate != null ? candidate.device : null;
    }

    public synchronized int getDevicesCount() {
        return devices.size();
    }

    public synchronized boolean hasAnyAvailableDevice() {
        for (BLEDevice device : devices.values()) {
            if (device.isAvailable()) {
                return true;
            }
        }
        return false;
    }

    public synchronized void reset() {
        devices.clear();
        candidate = null;
        bridge = null;
    }
}
