/*
 * Manages a BLE bridge connection by scanning for mesh devices and connecting to the best
 * candidate that the device selector offers. startScan checks the adapter, foreground state,
 * authentication and location permission. It then starts the connection scan once, using the
 * shared isScanning flag and scanStopwatch, and calls connect. connect runs on the BLE_CONNECTION
 * serial executor, so calls run one at a time, and initializeConnection stops the scan before it
 * passes the chosen device to the mesh gateway. Failed or empty attempts go back through
 * connectWithDelay, so connect is retried every second until a connection starts or a guard in
 * connect returns early.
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
public class CustomBridge extends BLEBridge {

    private static final String TAG = CustomBridge.class.getSimpleName();

    /**
     * Delay in milliseconds before connectWithDelay calls connect again, so a run of failing
     * attempts retries once per second.
     */
    private static final int CONNECTION_DELAY = 1000;

    //Connection / bridges
    @Override
    @Background(serial = "BLE_CONNECTION")
    public void connect() {

        AviOnLogger.d(TAG, "connect() isBridgeConnected() " + isBridgeConnected() + " avoidRestart: " + avoidRestart);

        // Any single condition is enough to return, for example a bridge that is already
        // connecting, a missing adapter, or avoidRestart being set. Unlike startScan, this guard
        // does not check whether the adapter is enabled.
        if (!session.isAuthenticated() || !session.isReady() || isBridgeConnecting() || isBridgeConnected() || mBluetoothAdapter == null || avoidRestart) {
            AviOnLogger.d(TAG, "Connection not available");
            return;
        }

        if (deviceSelector.hasAnyAvailableDevice()) {

            AviOnLogger.d(TAG, "has available devices");
            AviOnLogger.d(TAG, "ConnectionState: " + getConnectionState());

            // While the application is in OTAU mode no connection starts, and this path schedules
            // no retry, so the next attempt must come from another connect or startScan call.
            if (isAbleToConnect() && !aviOnApplication.isInOTAUMode()) {
                initializeConnection();
            }
        } else {
            AviOnLogger.d(TAG, "No available devices");
        }
    }

    /**
     * Both branches stop the scan first; the present branch then asks the mesh gateway to
     * initialize the selected device.
     */
    private void initializeConnection() {
        final Optional<BluetoothLeDeviceSelector.BLEDevice> leDevice = deviceSelector.getBestBridge();
        if (leDevice.isPresent()) {
            stopScan();
            final BluetoothLeDeviceSelector.BLEDevice optimalBLEDevice = leDevice.get();
            final String message = "Try to connect: " + optimalBLEDevice.device.getAddress() + " retry: " + optimalBLEDevice.retryCounter;
            AviOnLogger.d(TAG, message);
            // On success checkConnection is called and connectedStopwatch is restarted, so it
            // measures time from this attempt; on failure the whole connect path runs again after
            // CONNECTION_DELAY.
            if (getMeshGateway().initialize(optimalBLEDevice.device)) {
                checkConnection();
                eventManager.post(new UpdateMeshInfoEvent(message));
                connectedStopwatch.reset();
                connectedStopwatch.start();
            } else {
                connectWithDelay();
            }
        } else {
            AviOnLogger.i(TAG, "No bridge available");
            stopScan();
            // With no bridge, the workaround runs before the retry; connect checks
            // hasAnyAvailableDevice again, so the retry loop ends once the selector reports no
            // devices.
            bleIssuesSolver.fixCSRConnectionBug();
            connectWithDelay();
        }
    }

    /**
     * Runs after 1000 ms on a background thread; the connect it calls then queues on the
     * BLE_CONNECTION serial executor.
     */
    @Background(delay = CONNECTION_DELAY)
    protected void connectWithDelay() {
        AviOnLogger.d(TAG, "connectWithDelay()");
        connect();
    }

    @Override
    @Background
    public void onConnected() {
        // The base handling runs first. The later steps are wrapped so that an exception is logged
        // and the remaining steps are skipped, instead of the exception reaching the background
        // executor.
        super.onConnected();
        try {
            cancelConnectionTimeOut();
            if (mBluetoothAdapter != null) stopScan();
            listen(true);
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
            changeConnectionState(BLEBridge.ConnectionState.DISCONNECTED);
            return;
        }

        AviOnLogger.i(TAG, "start Scan");

        if (AviOnApplication.getInstance().isOnBackground()
                || !session.isAuthenticated()
                || isBridgeConnected()
                || avoidRestart) {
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
        // The isScanning flag means repeated calls start the hardware scan and its stopwatch only
        // once, while connect is still called every time.
        if (!isScanning) {
            isScanning = true;
            AviOnLogger.i(TAG, "START Custom LE SCAN");
            bleApiResolver.startConnectionScan();
            eventManager.post(new UpdateMeshInfoEvent("START SCAN"));
            scanStopwatch.reset();
            scanStopwatch.start();
        }
        connect();
    }

    @Override
    @Background
    public void stopScan() {

        try {
            // Only an active scan is stopped; its elapsed milliseconds and the current device
            // count are reported as a ScanRadarEvent.
            if (isScanning) {
                if (scanStopwatch.isRunning()) {
                    scanStopwatch.stop();
                    trackEventExecutor.trackEvent(new ScanRadarEvent(String.valueOf(scanStopwatch.elapsed(TimeUnit.MILLISECONDS)), String.valueOf(deviceSelector.getDevicesCount())));
                }
                AviOnLogger.i(TAG, "STOP Custom LE SCAN elapsed time: " + scanStopwatch.elapsed(TimeUnit.MILLISECONDS) + " ms");
                bleApiResolver.stopConnectionScan();
            }
        } catch (Exception e) {
            AviOnLogger.e(TAG, e.toString());
        } finally {
            // The finally block clears isScanning and cancels the connection timeout even when
            // stopping threw, so a later startScan can begin a new scan.
            isScanning = false;
            cancelConnectionTimeOut();
        }
    }
}
