package com.alvafen.app.ble.Bridge;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.alvafen.app.ble.AviOnBluetoothCallback;
import com.alvafen.app.logger.AviOnLogger;

import java.lang.reflect.Method;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

/**
 * Works around Android Bluetooth stack faults seen with mesh bridges: a GATT cache that keeps a
 * dead bridge's services after it dropped, and connections that never complete. The remedy is to
 * refresh the cached services of the bridge device.
 */
@EBean(scope = EBean.Scope.Singleton)
public class BLEIssuesSolver {
    private static final String TAG = BLEIssuesSolver.class.getSimpleName();

    @RootContext
    protected Context context;

    private String currentBridgeAddress;
    private String lastBridgeAddress;

    /**
     * @param address the address of the bridge just connected, or null once it is gone
     */
    public synchronized void setCSRBridge(String address) {
        currentBridgeAddress = address;
        if (address != null) {
            lastBridgeAddress = address;
        }
    }

    public synchronized String getCSRBridge() {
        return currentBridgeAddress;
    }

    /**
     * The bridge dropped (or a packet could not be sent): refresh the cache of the bridge
     * device, the one given or else the last one connected.
     */
    public void fixCSRDisconnect(String address) {
        final String target = address != null ? address : lastBridgeAddress;
        AviOnLogger.i(TAG, "fixCSRDisconnect " + target);
        final BluetoothDevice device = remoteDevice(target);
        if (device != null) {
            refreshBLEDeviceCache(device);
        }
    }

    /**
     * A connection did not complete: refresh the cache of the last bridge.
     */
    public void fixCSRConnectionBug() {
        AviOnLogger.i(TAG, "fixCSRConnectionBug " + lastBridgeAddress);
        final BluetoothDevice device = remoteDevice(lastBridgeAddress);
        if (device != null) {
            refreshBLEDeviceCache(device);
        }
    }

    /**
     * Drops the GATT services Android cached for the device (the hidden BluetoothGatt.refresh()).
     */
    public void refreshBLEDeviceCache(BluetoothDevice device) {
        if (device == null || context == null) {
            return;
        }
        BluetoothGatt gatt = null;
        try {
            gatt = device.connectGatt(context, false, new AviOnBluetoothCallback());
            if (gatt != null) {
                final Method refresh = gatt.getClass().getMethod("refresh");
                final Object refreshed = refresh.invoke(gatt);
                AviOnLogger.i(TAG, "Refreshed cache of " + device.getAddress() + ": " + refreshed);
            }
        } catch (Exception e) {
            AviOnLogger.i(TAG, "Cache of " + device.getAddress() + " not refreshed: " + e);
        } finally {
            if (gatt != null) {
                gatt.close();
            }
        }
    }

    private BluetoothDevice remoteDevice(String address) {
        if (address == null || context == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            return null;
        }
        final BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        final BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;
        return adapter != null ? adapter.getRemoteDevice(address) : null;
    }
}
