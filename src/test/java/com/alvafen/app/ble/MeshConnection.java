package com.alvafen.app.ble;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import com.alvafen.AppTestBase;
import com.alvafen.app.AviOnApplication;

import java.util.List;

import stubs.mesh.MeshNetwork;
import stubs.mesh.SimulatedDevice;

/** Test helper: lets the app's scan hear a bridge device, as the radio would. */
public final class MeshConnection {
    private MeshConnection() {
    }

    public static void allowScanning(AviOnApplication app) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
    }

    /** Hands the device's advertisement to every scan callback the app registered; returns how many. */
    public static int advertise(SimulatedDevice device) {
        List<ScanCallback> callbacks = AppTestBase.scanCallbacks();
        ScanResult result = MeshNetwork.scanResultFor(device, -50);
        for (ScanCallback callback : callbacks) {
            callback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        return callbacks.size();
    }
}
