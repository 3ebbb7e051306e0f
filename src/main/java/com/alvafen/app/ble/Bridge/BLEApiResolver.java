/*
 * Wraps one platform BluetoothLeScanner behind start/stop pairs that differ only in scan mode.
 * Each result, single or batched, goes through deliver() to the registered callback as device,
 * RSSI and raw advertisement bytes. scanner() fetches the adapter lazily by running init() on
 * first use, and yields null while Bluetooth is off. The scanning flag is the only record of
 * whether the shared scanCallback is registered: startScan sets it, while stopScan, a scan failure
 * and init() clear it. Every stop passes the same callback object the platform was given.
 */
package com.alvafen.app.ble.Bridge;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;

import com.alvafen.app.ble.BLEAviOnCallback;
import com.alvafen.app.logger.AviOnLogger;

import java.util.List;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

/**
 * Runs the Bluetooth LE scans of a bridge and hands every advertisement found to its
 * {@link BLEAviOnCallback}: the connection scan (bridges to connect to), the connectable mesh scan
 * (node mode) and the mesh scan (every mesh packet, for node mode on large networks and the
 * sniffer). One scan runs at a time per resolver.
 */
@EBean
public class BLEApiResolver {
    private static final String TAG = BLEApiResolver.class.getSimpleName();

    @RootContext
    protected Context context;

    private BluetoothAdapter adapter;
    private BLEAviOnCallback bleAviOnCallback;
    /**
     * Local view only: nothing asks the platform. It becomes true after startScan hands over the
     * callback, and false after stopScan, onScanFailed or init().
     */
    private boolean scanning = false;

    /**
     * Kept in a final field because stopScan must pass the very object given to startScan for the
     * platform to unregister it.
     */
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            deliver(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            if (results != null) {
                for (ScanResult result : results) {
                    deliver(result);
                }
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            AviOnLogger.i(TAG, "Scan failed: " + errorCode);
            // A failed scan is not running, so clearing the flag lets the next startScan begin
            // without stopping first.
            scanning = false;
            if (bleAviOnCallback != null) {
                bleAviOnCallback.onScanFail(errorCode);
            }
        }
    };

    /**
     * Fetches the adapter again (it may have changed while Bluetooth was off).
     */
    public void init() {
        final BluetoothManager manager = context != null
                ? (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE) : null;
        // Falls back to the default adapter when there is no context or no BluetoothManager.
        adapter = manager != null ? manager.getAdapter() : BluetoothAdapter.getDefaultAdapter();
        scanning = false;
    }

    public void setBleAviOnCallback(BLEAviOnCallback bleAviOnCallback) {
        this.bleAviOnCallback = bleAviOnCallback;
    }

    public void startConnectionScan() {
        startScan(ScanSettings.SCAN_MODE_LOW_LATENCY);
    }

    public void stopConnectionScan() {
        stopScan();
    }

    public void startMeshConnectableScan() {
        startScan(ScanSettings.SCAN_MODE_LOW_LATENCY);
    }

    public void stopMeshConnectionScan() {
        stopScan();
    }

    public void startMeshScan() {
        startScan(ScanSettings.SCAN_MODE_BALANCED);
    }

    public void stopMeshScan() {
        stopScan();
    }

    public boolean isScanning() {
        return scanning;
    }

    private void startScan(int scanMode) {
        final BluetoothLeScanner scanner = scanner();
        if (scanner == null) {
            AviOnLogger.i(TAG, "No scanner: Bluetooth is off");
            return;
        }
        // Stop before restarting so the same callback is never registered twice, which the
        // platform rejects as a scan already started.
        if (scanning) {
            scanner.stopScan(scanCallback);
        }
        final ScanSettings settings = new ScanSettings.Builder().setScanMode(scanMode).build();
        // A null filter list reports every advertisement in range; filtering is left to the
        // callback.
        scanner.startScan(null, settings, scanCallback);
        scanning = true;
    }

    private void stopScan() {
        final BluetoothLeScanner scanner = scanner();
        if (scanner != null && scanning) {
            scanner.stopScan(scanCallback);
        }
        scanning = false;
    }

    private BluetoothLeScanner scanner() {
        if (adapter == null) {
            init();
        }
        // Null while the adapter is disabled. A start then returns without touching the flag, and
        // a stop skips the platform call but still clears the flag.
        return adapter != null && adapter.isEnabled() ? adapter.getBluetoothLeScanner() : null;
    }

    private void deliver(ScanResult result) {
        if (result == null || bleAviOnCallback == null) {
            return;
        }
        final ScanRecord record = result.getScanRecord();
        // A missing scan record, or one without bytes, becomes an empty array, so the callback
        // never receives null bytes.
        final byte[] bytes = record != null && record.getBytes() != null ? record.getBytes() : new byte[0];
        bleAviOnCallback.onScanResult(result.getDevice(), result.getRssi(), bytes, result);
    }
}
