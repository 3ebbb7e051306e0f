package com.calterex.csrmesh2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

/**
 * Stand-in for the mesh library's scan callback (the library is not served; see
 * stubs/mesh/README.md). The service calls {@link #onLeScan} for each advertisement it scans; the
 * app overrides it and feeds the record back to {@link MeshService#processMeshAdvert}.
 */
public class LeScanCallback implements BluetoothAdapter.LeScanCallback {
    private int advertisementsSeen = 0;

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        advertisementsSeen++;
    }

    public int getAdvertisementsSeen() {
        return advertisementsSeen;
    }
}
