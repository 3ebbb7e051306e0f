/*
 * Manages a BLE bridge connection with a time-limited scan cycle. startScan starts the connection
 * scan once and schedules a 6000 ms timeout that stops the scan and starts it again. connect is
 * delayed 500 ms and serialized on BLE_CONNECTION. It either passes the best device from the
 * selector to the mesh gateway or, when there are no devices, calls startScan. A failed attempt
 * goes back through startScanWithDelay, so each retry is a new scan 500 ms later. stopScan cancels
 * the pending timeout by its id, and the shared isScanning flag stops repeated startScan calls
 * from starting a second scan.
 */
package com.alvafen.app.ble.Bridge;

import com.alvafen.app.AviOnApplication;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.bus.UpdateMeshInfoEvent;
import com.alvafen.radar.ScanRadarEvent;
import com.google.common.base.Optional;

import java.util.concurrent.TimeUnit;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EBean;
import org.androidannotations.api.BackgroundExecutor;

@EBean
public class SamsungBridge extends BLEBridge {

    private static final String TAG = SamsungBridge.class.getSimpleName();

    /**
     * Delays in milliseconds: connect waits 500, and each started scan schedules its timeout 6000
     * after it starts.
     */
    private static final int START_CONNECTION_DELAY = 500;
    /**
     * The task id used by scheduleScanTimeout and by the cancelAll call in stopScan; the two must
     * match for the pending timeout to be cancelled.
     */
    private static final String BLE_SCAN_TIMEOUT = "BLE_SCAN_TIMEOUT";
    private static final int SCAN_TIMEOUT = 6000;
    /**
     * Wait in milliseconds before startScanWithDelay calls startScan again.
     */
    private static final int SCAN_DELAY = 500;

    @Override
    @Background(delay = START_CONNECTION_DELAY, serial = "BLE_CONNECTION")
    public void connect() {

        AviOnLogger.d(TAG, "connect() isBridgeConnected() " + isBridgeConnected() + " avoidRestart: " + avoidRestart);

        // Any single condition is enough to return; the adapter's enabled state is checked only in
        // startScan.
        if (!session.isAuthenticated() || !session.isReady() || isBridgeConnecting() || isBridgeConnected() || mBluetoothAdapter == null || avoidRestart) {
            AviOnLogger.d(TAG, "Connection not available");
            return;
        }

        // With no available device, connect starts a scan instead of only returning, so the
        // selector can be filled again.
        if (deviceSelector.hasAnyAvailableDevice()) {

            AviOnLogger.d(TAG, "has available devices");
            AviOnLogger.d(TAG, "ConnectionState: " + getConnectionState());

            if (isAbleToConnect() && !aviOnApplication.isInOTAUMode()) initializeConnection();
        } else {
            AviOnLogger.d(TAG, "No available devices");
            startScan();
        }
    }

    /**
     * The scan is stopped in both branches, which also cancels the pending scan timeout.
     */
    private void initializeConnection() {
        final Optional<BluetoothLeDeviceSelector.BLEDevice> leDevice = deviceSelector.getBestBridge();
        if (leDevice.isPresent()) {
            stopScan();
            final BluetoothLeDeviceSelector.BLEDevice optimalBLEDevice = leDevice.get();
            final String message = "Try to connect: " + optimalBLEDevice.device.getAddress() + " retry: " + optimalBLEDevice.retryCounter;
            AviOnLogger.d(TAG, message);
            if (getMeshGateway().initialize(optimalBLEDevice.device)) {
                checkConnection();
                eventManager.post(new UpdateMeshInfoEvent(message));
                connectedStopwatch.reset();
                connectedStopwatch.start();
            } else {
                // A failed gateway initialize and an empty selector both restart scanning after
                // SCAN_DELAY, instead of calling connect again directly.
                startScanWithDelay();
            }
        } else {
            AviOnLogger.i(TAG, "No bridge available");
            stopScan();
            bleIssuesSolver.fixCSRConnectionBug();
            startScanWithDelay();
        }
    }

    @Override
    @Background
    public void onConnected() {
        super.onConnected();
        try {
            cancelConnectionTimeOut();
            // The scan is not stopped here; initializeConnection stops it before it calls
            // initialize.
            listen(true);
            sendConnectionEventAndStopStopWatch();
        } catch (Exception e) {
            AviOnLogger.e(TAG, e.toString());
        }
    }

    /*============
     * Functions
     *===========*/

    @Background(delay = SCAN_TIMEOUT, id = BLE_SCAN_TIMEOUT)
    protected void scheduleScanTimeout() {
        AviOnLogger.i(TAG, "Scan timeout");
        stopScan();
        startScanWithDelay();
    }

    @Override
    @Background(serial = "startscan")
    public void startScan() {

        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            AviOnLogger.i(TAG, "start Scan: BLE adapter is OFF");
            changeConnectionState(ConnectionState.DISCONNECTED);
            return;
        }

        // Returns early while connected or connecting, so timeouts and delayed restarts that
        // arrive after a connection has started do nothing.
        if (isBridgeConnected() || isBridgeConnecting()) return;

        AviOnLogger.i(TAG, "start Scan");

        if (!AviOnApplication.getInstance().isOnBackground()
                && session.isAuthenticated()
                && !isBridgeConnected()
                && !avoidRestart) {

            // Any state other than CONNECTED, CONNECTING or DISCONNECTED is reset to DISCONNECTED.
            if (!ConnectionState.CONNECTED.equals(getConnectionState()) && !ConnectionState.CONNECTING.equals(getConnectionState()) && !ConnectionState.DISCONNECTED.equals(getConnectionState()))
                changeConnectionState(ConnectionState.DISCONNECTED);

            AviOnLogger.i(TAG, "startConnectionScan - scan running: " + isScanning + " Conn. state: " + getConnectionState());

            // Only a call made while no scan is running starts the scan and its timeout; unlike
            // the other bridges, startScan never calls connect.
            if (!isScanning) {
                isScanning = true;

                scanStopwatch.reset();
                scanStopwatch.start();

                AviOnLogger.i(TAG, "START Samsung LE SCAN");
                eventManager.post(new UpdateMeshInfoEvent("START SCAN"));
                bleApiResolver.startConnectionScan();
                scheduleScanTimeout();
            }
        }
    }

    @Background(delay = SCAN_DELAY)
    protected void startScanWithDelay() {
        AviOnLogger.i(TAG, "startScanWithDelay");
        startScan();
    }

    @Background
    @Override
    public void stopScan() {

        try {
            if (isScanning) {
                if (scanStopwatch.isRunning()) {
                    scanStopwatch.stop();
                    // The elapsed scan milliseconds and the current device count are reported as a
                    // ScanRadarEvent.
                    trackEventExecutor.trackEvent(new ScanRadarEvent(String.valueOf(scanStopwatch.elapsed(TimeUnit.MILLISECONDS)), String.valueOf(deviceSelector.getDevicesCount())));
                }
                AviOnLogger.i(TAG, "STOP Samsung LE SCAN elapsed time: " + scanStopwatch.elapsed(TimeUnit.MILLISECONDS) + " ms");
                bleApiResolver.stopConnectionScan();

                AviOnLogger.i(TAG, "cancelled scan timeout");
                // Removes the pending scheduleScanTimeout by id without interrupting it if it is
                // already running; a timeout that is already executing still restarts the scan.
                BackgroundExecutor.cancelAll(BLE_SCAN_TIMEOUT, false);
            }
        } catch (Exception e) {
            AviOnLogger.e(TAG, e.toString());
        } finally {
            // Unlike the other bridges, the finally block only clears isScanning and does not
            // cancel the connection timeout.
            isScanning = false;
        }
    }
}
