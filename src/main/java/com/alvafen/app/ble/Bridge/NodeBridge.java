/*
 * Manages a mesh connection in which connect calls onConnected directly when a device is nearby,
 * instead of initializing a gateway. startScan makes the same adapter, foreground, authentication
 * and location-permission checks as the other bridges. On the first call it starts a connectable
 * mesh scan and restarts the scan, connected and mesh-filter stopwatches, and then it calls
 * connect. connect is serialized on BLE_CONNECTION and depends on the shared someDeviceNearby
 * flag. For large networks, connect replaces the connection scan with a mesh scan on the sniffer
 * resolver, and stopScan stops one scan or both depending on network size.
 */
package com.alvafen.app.ble.Bridge;

import com.alvafen.app.AviOnApplication;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.bus.UpdateMeshInfoEvent;
import com.alvafen.radar.ScanRadarEvent;
import com.alvafen.util.PermissionsHelper;
import com.google.common.base.Optional;

import java.util.concurrent.TimeUnit;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EBean;

@EBean
public class NodeBridge extends BLEBridge {

    private static final String TAG = NodeBridge.class.getSimpleName();

    /*=============
     * Node Bridge
     *============*/

    @Override
    @Background(serial = "BLE_CONNECTION")
    public void connect() {

        AviOnLogger.d(TAG, "connect()");

        // Unlike the other bridges, this guard also rejects a disabled adapter and does not check
        // avoidRestart.
        if (!session.isAuthenticated() || !session.isReady() || isBridgeConnecting() || isBridgeConnected() || mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            AviOnLogger.d(TAG, "Connection not available");
            return;
        }

        // When someDeviceNearby is false the call only logs and schedules nothing, so another
        // connect or startScan call is needed later.
        if (!isBridgeConnected() && someDeviceNearby) {

            // Small networks keep the connectable scan running. Large networks stop it and start
            // the sniffer's mesh scan. Because onConnected is a background task, it may run after
            // startMeshScan has already been called.
            if (session.isSmallNetwork()) {
                AviOnLogger.d(TAG, "small network");
                onConnected();
            } else {
                AviOnLogger.d(TAG, "large network");
                bleApiResolver.stopMeshConnectionScan();
                onConnected();
                bleApiResolverForSniffer.startMeshScan();
            }
        } else {
            AviOnLogger.d(TAG, "isBridgeConnected(): " + isBridgeConnected() + " someDeviceNearby: " + someDeviceNearby);
        }
    }

    private void initializeConnection() {
        final Optional<BluetoothLeDeviceSelector.BLEDevice> leDevice = deviceSelector.getBestBridge();
        if (leDevice.isPresent()) {
            final BluetoothLeDeviceSelector.BLEDevice optimalBLEDevice = leDevice.get();
            final String message = "Try to connect: " + optimalBLEDevice.device.getAddress() + " retry: " + optimalBLEDevice.retryCounter;
            AviOnLogger.d(TAG, message);
            if (getMeshGateway().initialize(optimalBLEDevice.device)) {
                checkConnection();
                eventManager.post(new UpdateMeshInfoEvent(message));
                connectedStopwatch.reset();
                connectedStopwatch.start();
            } else {
                connect();
            }
        } else {
            AviOnLogger.i(TAG, "No bridge available");
            bleIssuesSolver.fixCSRConnectionBug();
            connect();
        }
    }

    @Override
    @Background
    public void onConnected() {
        super.onConnected();
        try {
            // Unlike the other bridges, no scan is stopped and listen is not called here, so the
            // scans that connect leaves running keep going.
            cancelConnectionTimeOut();
            sendConnectionEventAndStopStopWatch();
        } catch (Exception e) {
            AviOnLogger.e(TAG, e.toString());
        }
    }

    @Override
    @Background(serial = "startConnectionScan")
    public void startScan() {

        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            AviOnLogger.i(TAG, "start Scan: BLE adapter is OFF");
            changeConnectionState(ConnectionState.DISCONNECTED);
            return;
        }

        AviOnLogger.i(TAG, "start connection Scan (NODE) | isBG: " + AviOnApplication.getInstance().isOnBackground() + " auth: " + session.isAuthenticated() + " connected: " + isBridgeConnected());

        // Unlike the other bridges, avoidRestart is not part of this check.
        if (AviOnApplication.getInstance().isOnBackground()
                || !session.isAuthenticated()
                || isBridgeConnected()) {
            return;
        }

        // Any state other than CONNECTED, CONNECTING or DISCONNECTED is reset to DISCONNECTED
        // before scanning.
        if (!ConnectionState.CONNECTED.equals(getConnectionState()) && !ConnectionState.CONNECTING.equals(getConnectionState()) && !ConnectionState.DISCONNECTED.equals(getConnectionState())) {
            changeConnectionState(ConnectionState.DISCONNECTED);
        }

        if (!PermissionsHelper.isLocationPermissionGranted(aviOnApplication)) {
            AviOnLogger.i(TAG, "startConnectionScan - cancelled because it requires Location permission");
            return;
        }

        AviOnLogger.i(TAG, "startConnectionScan - scan running: " + isScanning + " Conn. state: " + getConnectionState());
        // Only the first call of a scan session restarts the three stopwatches, so
        // connectedStopwatch and meshFilterStopwatch both count from the start of the scan.
        if (!isScanning) {
            scanStopwatch.reset();
            scanStopwatch.start();
            AviOnLogger.i(TAG, "START connection LE SCAN (NODE)");
            eventManager.post(new UpdateMeshInfoEvent("START SCAN"));
            bleApiResolver.startMeshConnectableScan();
            isScanning = true;

            connectedStopwatch.reset();
            connectedStopwatch.start();

            meshFilterStopwatch.reset();
            meshFilterStopwatch.start();
        }
        // connect is called on every pass, even when the scan was already running.
        connect();
    }

    @Override
    @Background
    public void stopScan() {

        try {
            if (isScanning) {
                if (scanStopwatch.isRunning()) {
                    scanStopwatch.stop();
                    // The elapsed scan milliseconds and the current device count are reported as a
                    // ScanRadarEvent.
                    trackEventExecutor.trackEvent(new ScanRadarEvent(String.valueOf(scanStopwatch.elapsed(TimeUnit.MILLISECONDS)), String.valueOf(deviceSelector.getDevicesCount())));
                }
                AviOnLogger.i(TAG, "STOP Node LE SCAN elapsed time: " + scanStopwatch.elapsed(TimeUnit.MILLISECONDS) + " ms");
                // Both branches stop the connection scan; large networks also stop the sniffer
                // mesh scan that connect starts for them.
                if (session.isSmallNetwork()) {
                    bleApiResolver.stopMeshConnectionScan();
                } else {
                    bleApiResolver.stopMeshConnectionScan();
                    bleApiResolverForSniffer.stopMeshScan();
                }
            }
        } catch (Exception e) {
            AviOnLogger.e(TAG, e.toString());
        } finally {
            // The finally block clears isScanning and cancels the connection timeout even when
            // stopping threw.
            isScanning = false;
            cancelConnectionTimeOut();
        }
    }
}
