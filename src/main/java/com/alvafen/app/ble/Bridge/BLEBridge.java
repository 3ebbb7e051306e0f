/*
 * Maintains the Bluetooth LE link state for a lighting mesh: it reacts to adapter on/off
 * broadcasts, schedules a connection timeout, and turns scan results into either a connection
 * attempt or decoded mesh messages. Scan results reach bleAviOnCallback or the sniffer callback
 * and go through isDeviceNearby and processMeshPackets. checkScan then drops repeated origins, and
 * decryptMessages verifies the HMAC and routes the payload to the CSR message manager, answering
 * stream parts with ACK advertisements. State changes run on one serial background queue and are
 * broadcast to listeners. afterInject runs first, initializeConfiguration must run before timeouts
 * and mesh decoding are used, and kill ends the instance.
 */
package com.alvafen.app.ble.Bridge;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import com.alvafen.app.AviOnApplication;
import com.alvafen.app.AviOnSession;
import com.alvafen.app.PermissionsManager;
import com.alvafen.app.ble.BLEAviOnCallback;
import com.alvafen.app.ble.BluetoothLeServiceAction;
import com.alvafen.app.ble.BluetoothLeServiceActionParam;
import com.alvafen.app.ble.BluetoothLeServiceGateway;
import com.alvafen.app.ble.GatewayConnectionStateListener;
import com.alvafen.app.ble.gateway.BlueetoothLeServiceGatewayFactory;
import com.alvafen.app.ble.gateway.csr.CSRMeshServiceGateway;
import com.alvafen.app.ble.gateway.csr.command.CSRMessageManager;
import com.alvafen.app.ble.gateway.csr.command.DataModelMessageSender;
import com.alvafen.app.ble.gateway.csr.command.Noun;
import com.alvafen.app.ble.gateway.csr.command.Verb;
import com.alvafen.app.ble.response.dimming.BLEPushMessageResponseListener;
import com.alvafen.app.common.ThrottledCommand;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.bus.BluetoothManagerEvent;
import com.alvafen.bus.ConnectionEvent;
import com.alvafen.domain.User;
import com.alvafen.event.EventManager;
import com.alvafen.nodeble.AdvertiserComponent;
import com.alvafen.nodeble.DataBlockGenerator;
import com.alvafen.nodeble.MessageData;
import com.alvafen.persistence.UserManager;
import com.alvafen.radar.ConnectionRadarEvent;
import com.alvafen.radar.TrackEventExecutor;
import com.alvafen.util.DataUtils;
import com.alvafen.util.PermissionsHelper;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;

import com.google.common.primitives.Shorts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.concurrent.TimeUnit;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

/**
 * Subclasses supply startScan, stopScan and connect, and this class decides when to call them.
 * NODE and SAFE treat nearby mesh traffic as the connection itself. The other logic types connect
 * to a gateway device picked by deviceSelector and unload it on disconnect.
 */
@EBean
public abstract class BLEBridge implements GatewayConnectionStateListener {
    private static final String TAG = "BLEBridge";
    @App
    protected AviOnApplication aviOnApplication;

    @Bean
    protected BLEIssuesSolver bleIssuesSolver;
    @Bean
    protected PermissionsManager permissionsManager;
    @Bean
    protected PermissionsHelper permissionsHelper;
    @Bean
    protected BLEApiResolver bleApiResolver;
    @Bean
    protected BLEApiResolver bleApiResolverForSniffer;
    @Bean
    protected BluetoothLeDeviceSelector deviceSelector;
    @Bean
    protected BLEPushMessageResponseListener pushMessageResponseListener;
    @Bean
    protected AviOnSession session;
    @Bean
    protected TrackEventExecutor trackEventExecutor;
    //Connection State
    private ConnectionState mConnectionState = ConnectionState.DISCONNECTED;
    //Throttles the handling of the BLE OFF state (300 ms)
    private ThrottledCommand bleOFFAlertCommand = ThrottledCommand.create(300);
    //Bus
    protected final EventManager eventManager = new EventManager();
    //Time measures
    protected Stopwatch scanStopwatch = Stopwatch.createUnstarted();
    /**
     * Timed by subclasses and read in sendConnectionEventAndStopStopWatch to report how long a
     * connection took.
     */
    protected Stopwatch connectedStopwatch = Stopwatch.createUnstarted();
    /**
     * Measures the time between two trims of stringListIndex in checkScan. It starts unstarted, so
     * the first logged frame is 0 ms.
     */
    protected Stopwatch meshFilterStopwatch = Stopwatch.createUnstarted();
    //Flags
    protected boolean isScanning = false;
    /**
     * Selects between the node-style paths (NODE, SAFE) and the bridge paths in the scan callback,
     * disconnect and onDisconnected. It is replaced by initializeConfiguration.
     */
    private LogicType logicType = LogicType.NODE; //Default is NODE
    /**
     * While true, neither the adapter-on broadcast nor onDisconnected restarts scanning. kill sets
     * it and initializeConfiguration clears it.
     */
    protected boolean avoidRestart = false;
    /**
     * Set only by isDeviceNearby, and only while safe mode is off. onDisconnected and afterInject
     * clear it. While it is true, node-style scan results mark the bridge connected.
     */
    protected boolean someDeviceNearby = false;

    //Set to true when the adapter turns ON and to false when it turns OFF.
    //The connection timeout only reconnects while this flag is true.
    protected boolean bluetoothAdapterStateReady=true;

    // The broadcast receiver for BLE state : on|off|turning on|turning off
    private BroadcastReceiver mOnBluetoothConnectionStateChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // ERROR is the fallback when the intent carries no state extra, and it matches neither
            // branch below.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            AviOnLogger.d(TAG, "BLE state: " + state);
            // BLUETOOTH_STATE: 12 - ON
            if (state == BluetoothAdapter.STATE_ON) {
                // The enable event is posted even in OTAU mode; only the rescan is skipped there.
                eventManager.post(BluetoothManagerEvent.enable());
                if (!AviOnApplication.getInstance().isInOTAUMode()) {
                    // Before scanning, the adapter object is refetched, both resolvers are
                    // re-initialised and the selector forgets previously seen devices.
                    updateBluetoothAdapter();
                    deviceSelector.reset();
                    if (!avoidRestart) {
                        startScan();
                    } else {
                        AviOnLogger.d(TAG, "avoidRestart on mOnBluetoothConnectionStateChangeReceiver not startScan()");
                    }
                }

                // Set after the rescan is started, whatever the OTAU mode or avoidRestart.
                bluetoothAdapterStateReady=true;
            }
            // BLUETOOTH_STATE: 10 - OFF, 13 - TURNING OFF BLE
            if ((state == BluetoothAdapter.STATE_OFF || state == BluetoothAdapter.STATE_TURNING_OFF) && !AviOnApplication.getInstance().isOnBackground()) {
                // TURNING_OFF and OFF both pass through the same 300 ms throttle. The teardown is
                // skipped entirely while the app is in the background, so
                // bluetoothAdapterStateReady then stays true and an expiring timeout can still
                // call connect().
                bleOFFAlertCommand.post(() -> {
                    eventManager.post(BluetoothManagerEvent.disable());
                    stopScan();
                    cancelConnectionTimeOut();
                    disconnect();

                    // Cleared last, after disconnect has been requested, so later timeouts stop
                    // reconnecting until the adapter is on again.
                    bluetoothAdapterStateReady=false;

                });
            }
        }
    };
    /**
     * Default timeout in milliseconds (20 s), used when the user's stored timeout is not positive.
     */
    protected static final int CONNECTION_TIMEOUT = 20000;
    /**
     * Created without a Looper argument, so it binds to the looper of the thread that constructs
     * this bean, and the runnable runs there.
     */
    private final Handler mConnectionTimeoutHandler = new Handler();
    private final Runnable mConnectionTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Fires mConnectionTimeout ms after checkConnection. As long as the adapter is ready,
            // it calls connect() again whatever the state was.
            AviOnLogger.i(TAG, "Connection timeout has expired");
            // Only an attempt still CONNECTING is cancelled and recorded as a timeout. A bridge
            // already connected or disconnected goes straight to the retry.
            if (isBridgeConnecting()) {
                bleIssuesSolver.fixCSRConnectionBug();
                changeConnectionState(ConnectionState.CANCELLED);
                trackEventExecutor.getConnectionInfo().setResult(ConnectionRadarEvent.RESULT_TIMEOUT);
            }
            // Cleared before connect() so that connect can schedule a fresh timeout through
            // checkConnection.
            isCheckingConnection = false;

            if (bluetoothAdapterStateReady) {
                connect();
            }
        }
    };

    /**
     * Keeps at most one timeout pending through checkConnection. Both cancelConnectionTimeOut and
     * the runnable clear it.
     */
    private boolean isCheckingConnection = false;
    /**
     * Milliseconds. It stays 0 until initializeConfiguration runs, so a timeout scheduled before
     * that fires with no delay.
     */
    private int mConnectionTimeout;

    /**
     * Resets avoidRestart, so a bridge reused after kill may rescan. An authenticated user with a
     * stored timeout of 15000 gets 15000 ms. With 0 or a negative value the timeout stays 20000,
     * and 20000 is written back to the credentials and saved. Unauthenticated users keep 20000
     * with no write.
     */
    public void initializeConfiguration(LogicType logicType, BluetoothLeServiceGateway meshGateway) {
        avoidRestart = false;
        this.logicType = logicType;
        mConnectionTimeout = CONNECTION_TIMEOUT;
        User.getInstance();
        if (User.isAuthenticated()) {
            int connectionTimeout = User.getInstance().getCredentials().getConnectionTimeout();
            if (connectionTimeout > 0) {
                mConnectionTimeout = connectionTimeout;
            } else {
                User.getInstance().getCredentials().setConnectionTimeout(CONNECTION_TIMEOUT);
                UserManager.saveCurrentUser();
            }
        }

        // Only a CSR gateway supplies a message manager. With any other gateway cSRMessageManager
        // stays null, and decryptMessages and sendDataStreamReceived dereference it.
        if (meshGateway instanceof CSRMeshServiceGateway) {
            cSRMessageManager = ((CSRMeshServiceGateway) meshGateway).getMessageManager();
        }
    }

    public ConnectionState getConnectionState() {
        return mConnectionState;
    }

    public LogicType getLogicType() {
        return logicType;
    }

    /**
     * Order matters: avoidRestart is set before disconnect, so the resulting onDisconnected does
     * not restart scanning. Android throws IllegalArgumentException when unregistering a receiver
     * that is not registered, so kill must run once per afterInject.
     */
    public void kill() {
        AviOnLogger.v(TAG, "kill() previous bridge");
        cancelConnectionTimeOut();
        listen(false);
        avoidRestart = true;
        disconnect();
        stopScan();
        aviOnApplication.unregisterReceiver(mOnBluetoothConnectionStateChangeReceiver);
    }

    /**
     * Created in afterInject by the factory with this bridge as its connection-state listener. The
     * gateway reports back through onConnected, onConnecting, onDisconnected and onDisconnecting.
     */
    private BluetoothLeServiceGateway mMeshGateway;
    protected BluetoothAdapter mBluetoothAdapter;
    private BluetoothManager mBluetoothManager;
    /**
     * Bluetooth address of the bridge device selected at the latest onConnected. It is kept
     * unchanged when the selector has no bridge.
     */
    protected String lastConnectedDevice;
    /**
     * Keeps isDeviceNearby from starting pushMessageResponseListener more than once.
     */
    private boolean isListening = false;

    @AfterInject
    protected void afterInject() {
        // An existing gateway is kept; the factory runs only when none exists yet.
        if (getMeshGateway() == null) {
            mMeshGateway = BlueetoothLeServiceGatewayFactory.create(aviOnApplication, this);
        }

        updateBluetoothAdapter();

        //Register receiver to listen to adapter changes
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Registered on the application context and matched by the unregister call in kill.
        aviOnApplication.registerReceiver(mOnBluetoothConnectionStateChangeReceiver, filter);

        // Each resolver gets its own callback. The main one drives connection decisions, and the
        // sniffer one only decodes mesh packets.
        bleApiResolver.setBleAviOnCallback(bleAviOnCallback);

        someDeviceNearby = false;
        bleApiResolverForSniffer.setBleAviOnCallback(bleAviOnCallbackForSniffer);
    }

    protected BLEAviOnCallback bleAviOnCallback = new BLEAviOnCallback() {

        @Override
        public void onScanResult(BluetoothDevice device, int rssi, byte[] scanBytes, ScanResult scanResult) {
            String hexArray = bytesToHex(scanBytes);
            AviOnLogger.v(TAG, "onScanResult -> " + hexArray + " " + logicType + " someDeviceNearby: " + someDeviceNearby + " isBridgeConnected: " + isBridgeConnected());

            // The gateway judges validity from the device, signal strength and raw bytes. For NODE
            // and SAFE a valid result only marks the mesh as nearby. Other types queue the device
            // in the selector and start a connection if none is in progress or established.
            if (mMeshGateway.isValid(device, rssi, scanBytes)) {
                AviOnLogger.v(TAG, "onScanResult :: isValid for connection");  // Running in isValid
                if (LogicType.NODE.equals(logicType) || LogicType.SAFE.equals(logicType)) {
                    AviOnLogger.v(TAG, "onScanResult isValid call isDeviceNearby()");
                    isDeviceNearby();  // LogicType.NODE.equals(logicType)
                } else { //Bridge logic types
                    deviceSelector.addDevice(device, rssi);
                    if (!isBridgeConnecting() && !isBridgeConnected()) {
                        connect();
                    }
                }
            }

            // Node-style handling runs for every result, valid or not. The marker test here
            // searches anywhere in the hex text, while processMeshPackets requires it at a fixed
            // position.
            if (LogicType.NODE.equals(logicType) || LogicType.SAFE.equals(logicType)) {

                String scanResultBytes = bytesToHex(scanBytes);
                // Running in F1FE
                if (!someDeviceNearby && scanBytes.length >= 8 && scanResultBytes.contains("F1FE")) {
                    AviOnLogger.v(TAG, "onScanResult :: is F1FE packet ");
                    AviOnLogger.v(TAG, "onScanResult is F1FE  call isDeviceNearby()");
                    isDeviceNearby();
                }
                // In node-style modes a nearby mesh device counts as a connection. onConnected is
                // therefore called directly, with no gateway involved, and only in the foreground.
                if (someDeviceNearby && !isBridgeConnected() && !AviOnApplication.getInstance().isOnBackground()) {
                    AviOnLogger.d(TAG, "onScanResult :: reconnect");
                    onConnected();
                }

                // processMeshPackets also calls isDeviceNearby, so the nearby logic runs for every
                // node-style result that reaches this line.
                processMeshPackets(device, scanBytes, scanResult);
            }
        }

        @Override
        public void onScanFail(int errorCode) {
        }
    };

    protected BLEAviOnCallback bleAviOnCallbackForSniffer = new BLEAviOnCallback() {
        @Override
        public void onScanResult(BluetoothDevice scanDevice, int rssi, byte[] scanBytes, ScanResult scanResult) {
            // The sniffer path skips all connection logic except what processMeshPackets itself
            // triggers.
            processMeshPackets(scanDevice, scanBytes, scanResult);
        }

        @Override
        public void onScanFail(int errorCode) {
        }
    };

    //Scan
    public abstract void startScan();

    public abstract void stopScan();

    //Connection
    public abstract void connect();

    /**
     * Runs on a background thread. Only bridge logic types with a connection in progress or
     * established unload the gateway. NODE and SAFE are marked disconnected through
     * onDisconnected, and an idle bridge type does nothing.
     */
    @Background
    public void disconnect() {
        AviOnLogger.i(TAG, "disconnect");
        if ((isBridgeConnecting() || isBridgeConnected()) && !LogicType.NODE.equals(logicType) && !LogicType.SAFE.equals(logicType)) {
            getMeshGateway().unload();
        }
        if (LogicType.NODE.equals(logicType) || LogicType.SAFE.equals(logicType)) {
            onDisconnected();
        }
    }

    /**
     * Can be called with nothing scheduled; removeCallbacks then has no effect.
     */
    protected void cancelConnectionTimeOut() {
        AviOnLogger.i(TAG, "Cancelled previous connection timeout");
        isCheckingConnection = false;
        mConnectionTimeoutHandler.removeCallbacks(mConnectionTimeoutRunnable);
    }

    /**
     * Calling it again while a timeout is pending does not push the deadline back; the first
     * schedule stands.
     */
    protected void checkConnection() {
        if (!isCheckingConnection) {
            // Removes any stray callback before scheduling, so exactly one runnable is queued.
            cancelConnectionTimeOut();
            AviOnLogger.i(TAG, "Scheduled connection timeout");
            mConnectionTimeoutHandler.postDelayed(mConnectionTimeoutRunnable, mConnectionTimeout);
            isCheckingConnection = true;
        }
    }

    /**
     * Serial background execution applies transitions in call order, but asynchronously. A
     * getConnectionState call right after changeConnectionState may still return the previous
     * value.
     */
    @Background(serial = "changeConnectionState")
    protected void changeConnectionState(ConnectionState newConnectionState) {
        AviOnLogger.d(TAG, "Change state from " + mConnectionState + " to " + newConnectionState);
        mConnectionState = newConnectionState;
        Bundle data = new Bundle();
        data.putSerializable(BluetoothLeServiceActionParam.INSTANCE.getCONNECTION_STATE(), mConnectionState);
        BluetoothLeServiceAction.ON_CONNECTION_STATE_CHANGED.send(data);
        deviceSelector.changeBridgeState(newConnectionState);
        // Each time the state becomes connected within an authenticated session, the gateway
        // resyncs the network.
        if (session.isAuthenticated() && isBridgeConnected()) {
            getMeshGateway().syncNetwork();
        }
    }

    //Utils
    public Boolean isBridgeConnected() {
        return getConnectionState().isConnected();
    }

    public Boolean isAbleToConnect() {
        // True for CANCELLED, DISCONNECTED and DISCONNECTING; false while connecting or connected.
        return getConnectionState().isAbleToConnect();
    }

    protected Boolean isBridgeConnecting() {
        return getConnectionState().equals(ConnectionState.CONNECTING);
    }

    @Override
    @Background
    public void onConnected() {
        changeConnectionState(ConnectionState.CONNECTED);
        // In node-style modes the selector may hold no bridge, which leaves lastConnectedDevice
        // unchanged.
        BluetoothDevice device = deviceSelector.getBridge();
        if (device != null) {
            lastConnectedDevice = device.getAddress();
        }
    }

    @Override
    public void onConnecting() {
        // The state change is queued on the serial executor while the connecting event is posted
        // at once. Subscribers can therefore see the event before the state reads CONNECTING.
        changeConnectionState(ConnectionState.CONNECTING);
        eventManager.post(ConnectionEvent.connecting());
    }

    /**
     * Clears the nearby flag, so the next mesh packet runs isDeviceNearby and its connect() again.
     */
    @Override
    public void onDisconnected() {
        AviOnLogger.i(TAG, "onDisconnected");
        someDeviceNearby = false;
        cancelConnectionTimeOut();
        changeConnectionState(ConnectionState.DISCONNECTED);

        if (session.isAuthenticated() && !aviOnApplication.isOnBackground()) {
            // Reads mConnectionState, whose DISCONNECTED value is set on the serial background
            // queue. This check sees the earlier state only if that queued change has not run yet.
            if (isBridgeConnecting() || isBridgeConnected()) {
                trackEventExecutor.getConnectionInfo().setResult(ConnectionRadarEvent.RESULT_FAIL);
                AviOnLogger.d(TAG, "Connection failed");
            }
            eventManager.post(ConnectionEvent.disconnected());
        }
        // Node-style modes stop the phone's own advertiser and reset the duplicate filter. Bridge
        // modes instead restart scanning.
        if (LogicType.NODE.equals(logicType) || LogicType.SAFE.equals(logicType)) { //Stop advertisement
            AviOnLogger.d(TAG, "Stop advertising");
            if (cSRMessageManager != null) {
                ((DataModelMessageSender) cSRMessageManager.getMessageSender()).getAdvertiserComponent().stop();
            }
            // A fresh list means origins seen before the disconnect are decoded again afterwards.
            stringListIndex = Lists.newArrayList();
        } else {
            // Scanning is not restarted in the background, in OTAU mode, or after kill.
            if (!aviOnApplication.isOnBackground() && !aviOnApplication.isInOTAUMode() && !avoidRestart) {
                AviOnLogger.d(TAG, "Re-startScan");
                startScan();
            }
        }

    }

    @Override
    public void onDisconnecting() {
        changeConnectionState(ConnectionState.DISCONNECTING);
    }

    //Asociated Enums
    public enum ConnectionState {
        DISCONNECTING,
        DISCONNECTED,
        CONNECTING,
        CONNECTED,
        CANCELLED;

        public boolean isConnected() {
            return this.equals(CONNECTED);
        }

        public boolean isConnecting() {
            return this.equals(CONNECTING);
        }

        public boolean isDisconnected() {
            return this.equals(DISCONNECTED);
        }

        public boolean isCancelled() {
            return this.equals(CANCELLED);
        }

        /**
         * The connection timeout sets CANCELLED, so a timed-out attempt counts as ready for a new
         * connect.
         */
        public boolean isAbleToConnect() {
            return this.equals(CANCELLED) || this.equals(DISCONNECTED) || this.equals(DISCONNECTING);
        }
    }

    public enum LogicType {
        SAFE,
        NODE,
        GATT_BRIDGE,
        SAMSUNG,
        OTHER
    }

    /**
     * Each byte becomes two uppercase hex digits, high nibble first. Masking with 0xFF is needed
     * because Java bytes are signed: 0xF1 is -15, and unmasked it would give a negative index.
     * Example: {0x0A, 0xF1} gives v=10, so "0A", then v=241, with 241>>>4=15 'F' and 241&15=1 '1',
     * so "0AF1". An empty array yields "".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    final protected static char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Does nothing once someDeviceNearby is true. With safe mode enabled or no credentials the
     * flag stays false. This method then runs again on every matching packet and calls connect()
     * whenever the bridge is idle.
     */
    private void isDeviceNearby() {
        if (!someDeviceNearby) {
            AviOnLogger.v(TAG, "isDeviceNearby set");
            if (User.getInstance().getCredentials() != null && !User.getInstance().getCredentials().isSafeModeEnabled()) {
                someDeviceNearby = true;
            } else {
                AviOnLogger.d(TAG, "safe mode forced");
            }
            if (!isBridgeConnecting() && !isBridgeConnected()) {
                AviOnLogger.v(TAG, "isDeviceNearby connect()");
                connect();
            }
            // The push-response listener starts on the first nearby detection only.
            if (!isListening) {
                isListening = true;
                pushMessageResponseListener.start();
            }
        }
    }

    public boolean isSomeDeviceNearby() {
        return someDeviceNearby;
    }

    /* Handling Messages through the mesh   */

    private LinkedHashMap<String, Integer> messageIndex = new LinkedHashMap<>(500, 0.75f, false);

    private int timesReducedIndex = 0;
    private final int MAX_TIMES = 10;
    /**
     * Once the duplicate list reaches maxQueue entries, checkScan cuts it back to about keepSize
     * of the newest.
     */
    private final int maxQueue = 400;
    private final int keepSize = 200;
    private CSRMessageManager cSRMessageManager = null;
    /**
     * Newest origin first. An origin still found here is not decoded again.
     */
    private ArrayList<String> stringListIndex = Lists.newArrayList(); //Guarda los ultimos 400

    /**
     * Any scan result reaching this method counts as a nearby mesh device. In SAFE mode the
     * service is switched to node mode and the bridge is marked connected here.
     */
    protected void processMeshPackets(BluetoothDevice device, byte[] scanBytes, ScanResult scanResult) {
        final String hexArray = bytesToHex(scanBytes);

        AviOnLogger.v(TAG, "processMeshPackets call isDeviceNearby()");
        isDeviceNearby();  // "2804 15 000001 29ac 0100 43424166694f4e43" -> uuid "2804 AviOn"
        if (LogicType.SAFE.equals(logicType)) {
            AviOnLogger.i(TAG, "useNodeMode promoting from safe");
            session.getBluetoothLeService().useNodeMode();
            onConnected();
        }

        boolean someNearbyValid = false;
        // isConnectable exists only from Android 8.0 (API 26). On older versions someNearbyValid
        // stays false, so every packet passes the connectable test below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            someNearbyValid = scanResult.isConnectable();
            AviOnLogger.v(TAG, "onSnifferResult :: someNearby " + someDeviceNearby + " -> " + hexArray + " type: " + device.getType() + " connectable oreo: " + someNearbyValid);
        } else {
            AviOnLogger.v(TAG, "onSnifferResult :: someNearby -> " + hexArray + " type: " + device.getType() + " connectable flags: " + someNearbyValid);
        }

        // Check if the packet is part of the android mesh network logic
        if (!someNearbyValid && scanBytes.length >= 9 && hexArray.length() >= 18 && hexArray.startsWith("F1FE", 4)) { //Debe pasar por aca

            // A mesh packet must be a non-connectable advertisement of at least 9 bytes whose hex
            // text has the marker starting at character 4, which is byte 2.
            checkScan(scanBytes, hexArray);
        }

    }

    /**
     * synchronized keeps the list check, insert and trim together across the background threads
     * that call it.
     */
    @Background
    protected synchronized void checkScan(byte[] scanBytes, String hexArray) {
        // Repeats the bounds that processMeshPackets already tested, so direct callers with short
        // input are ignored.
        if (scanBytes == null || hexArray == null || scanBytes.length < 9 || hexArray.length() < 18) {
            return;
        }
        // Bytes 4 to 8 are the message origin. hexOrigin holds the same five bytes as hex
        // characters 8 to 17 and is the key for duplicate detection.
        byte[] origin = {scanBytes[4], scanBytes[5], scanBytes[6], scanBytes[7], scanBytes[8]};
        String hexOrigin = hexArray.substring(8, 18);

            //Used to avoid processing the same or repeated messages at the same time frame using stringListIndex (of size 400)
        if (!stringListIndex.contains(hexOrigin)) {
            // Decryption runs as a separate background task, so this method's lock does not cover
            // it.
            decryptMessages(scanBytes, origin, hexArray);
        } else {
            AviOnLogger.v(TAG, "filtered --> " + hexOrigin + " stringListIndex " + stringListIndex.size() + " hexString: " + hexArray);
        }

        // The origin goes in at the front even when it was a duplicate, so the list holds the
        // latest packets, not distinct origins.
        stringListIndex.add(0, hexOrigin);
        if (stringListIndex.size() >= maxQueue) {
            // At 400 entries, subList(200, 399) is cleared, removing indices 200 to 398. That
            // leaves 201 entries: the 200 newest plus the one at the end.
            stringListIndex.subList(keepSize, stringListIndex.size() - 1).clear();
            //Trim the index
            ++this.timesReducedIndex;
            AviOnLogger.v(TAG, "timesReducedIndex: --> " + this.timesReducedIndex);
            //Measure the time frame between two reductions
            AviOnLogger.i(TAG, "timesReducedIndex time-frame: " + meshFilterStopwatch.elapsed(TimeUnit.MILLISECONDS) + " ms");
            // Restarted after logging so the next trim reports the span since this one.
            meshFilterStopwatch.reset();
            meshFilterStopwatch.start();
        }
    }

    @Background
    protected void decryptMessages(byte[] scanBytes, byte[] origin, String hexArray) {

        // Packets whose hex text decodes to null or to fewer than 9 bytes are dropped.
        byte[] byteArray = DataBlockGenerator.getRealByteMessage(hexArray);
        if (byteArray == null || byteArray.length < 9) {
            return;
        }
        byte[] scanHMAC = new byte[8]; //hmac from scan

        // Takes the 8 bytes just before the final byte; for a 20-byte message that is bytes 11 to
        // 18.
        System.arraycopy(byteArray, (byteArray.length - 9), scanHMAC, 0, 8);
        // The expected HMAC comes from the origin, the encrypted command and the current
        // location's passphrase. Packets built with another passphrase do not match.
        byte[] networkHMAC = DataBlockGenerator.generateHMAC(origin, DataBlockGenerator.getEncriptedCommand(hexArray), session.getCurrentLocation().getPassphrase());
        AviOnLogger.v(TAG, "hmacFromScan --> " + bytesToHex(scanHMAC) + " ||| hmacFromNetwork --> " + bytesToHex(networkHMAC) + (bytesToHex(scanHMAC).equals(bytesToHex(networkHMAC))? " \uD83D\uDCAA " : " x "));

        // The comparison is on raw bytes; the hex form above is only logged. Packets carrying the
        // quoted marker at hex position 14 (byte 7) are skipped even when the HMAC matches.
        if (Arrays.equals(scanHMAC, networkHMAC) && !hexArray.startsWith("0080", 14)) { //0080 -> "00800000" or "00800001"

            String msg = DataBlockGenerator.convertToDataBlock(hexArray, session.getCurrentLocation().getPassphrase());

            // The two hex characters at position 8 (byte 4) choose how the decrypted block is
            // handled.
            if (!msg.startsWith("8000")) {
                if (msg.startsWith("73", 8)) {  //Respuesta de un comando de lectura   msg: 458B73120179090452D0
                    // Needs at least 8 hex characters (4 bytes) after position 10. The transaction
                    // id is the first two bytes read big-endian, and the payload starts at byte 5.
                    if (!msg.startsWith("0080") && msg.substring(10).length() >= 8) {
                        long txId = DataUtils.getDecimalFromHex(msg.substring(0, 4));
                        byte[] payload = DataUtils.hexToBytes(msg.substring(10).toCharArray());
                        this.cSRMessageManager.processResponse(txId, payload);
                        AviOnLogger.v(TAG, "cellphone (73) DECRYPTED --> " + msg + " ||| VERB: " + Verb.Companion.fromCode((int) DataUtils.getDecimalFromHex(msg.substring(10, 12)))
                                + " NOUN: " + Noun.Companion.fromCode((int) DataUtils.getDecimalFromHex(msg.substring(12, 14))));
                        //to change the light values of the nodes RECEIVES here
                    } else if (msg.startsWith("0080")) {
                        // In this layout the transaction id sits at hex 4 to 7 and the payload
                        // starts at hex 14 (byte 7).
                        long txId = DataUtils.getDecimalFromHex(msg.substring(4, 8));
                        byte[] payload = DataUtils.hexToBytes(msg.substring(14).toCharArray());

                        this.cSRMessageManager.processResponse(txId, payload);
                        AviOnLogger.v(TAG, "cellphone (0080) DECRYPTED --> " + msg);
                        //to change the light values of the nodes RECEIVES here
                    }

                } else if (msg.startsWith("70", 8)) {  // 25f8 7015 01 01 0011 0002f5445823 0048170547ff0000 0048 ad5a ad5aad5a ad5aad5a ad5aad5a ad5aad5a ad5aad5a ad5aad5a ad5aad5a

                    long txId = DataUtils.getDecimalFromHex(msg.substring(0, 4));
                    String streamSequenceString = msg.substring(10, 14); //2 bytes little endian
                    // Swapping the two byte pairs turns the little-endian value into the
                    // big-endian text that getDecimalFromHex parses: "3412" becomes "1234", which
                    // is 4660.
                    String stringValue = streamSequenceString.substring(2, 4) + streamSequenceString.substring(0, 2);
                    // The manager learns the stream is complete before the ACK advertisement is
                    // sent back with the final sequence number.
                    this.cSRMessageManager.dataStreamCompleted(txId);
                    sendDataStreamReceived(txId, DataUtils.getDecimalFromHex(stringValue));  //send ACK para decirle al nodo que ya recibi/procese la secuencia completa
                    AviOnLogger.v(TAG, "cellphone (70) completed stream DECRYPTED --> " + msg + " streamSequence: " + stringValue);

                } else if (msg.startsWith("71", 8)) { // 11af 7115 01 71 0011 0005f5445823 0048 170547ff0000 ...(25 by)rojo 0048 ...

                    long txId = DataUtils.getDecimalFromHex(msg.substring(0, 4));//TX ID
                    String sequence = msg.substring(10, 14); // SubMsg Sequence N
                    String sequenceIncrement = sequence.substring(2, 4) + sequence.substring(0, 2);
                    // This payload starts at byte 7, after the transaction id, two header bytes
                    // and the sequence.
                    byte[] payload = DataUtils.hexToBytes(msg.substring(14).toCharArray()); //Element payload (without the TxID, subMsg, Submsg Seq N)
                    this.cSRMessageManager.receiveDataStream(DataUtils.getDecimalFromHex(msg.substring(0, 4)), (int) DataUtils.getDecimalFromHex(sequenceIncrement), payload);
                    // Payload length in bytes is the message length minus 7. A 64-hex-char message
                    // is 32 bytes, which gives 25.
                    int byteStreamSize = (((msg.length() / 2) - 2 - 1 - 2) - 2);
                    // The ACK carries the next expected offset: sequence 0x0010 = 16 plus 25 bytes
                    // gives 41.
                    long sum = DataUtils.getDecimalFromHex(sequenceIncrement) + byteStreamSize;
                    sendDataStreamReceived(txId, sum);
                    AviOnLogger.v(TAG, "cellphone (71) partial stream  DECRYPTED --> " + msg + " streamSequence: " + sequenceIncrement + " sequenceSizeInBytes: " + byteStreamSize + " nextSequenceNumber: " + sum);
                } else {
                    AviOnLogger.v(TAG, "cellphone other DECRYPTED --> " + msg);
                }
            }
        }

    }
    /**
     * Needs cSRMessageManager with a DataModelMessageSender, which holds only after
     * initializeConfiguration received a CSR gateway. txId is narrowed to a short and written
     * big-endian in two bytes, which fits any id read from four hex digits.
     */
    public void sendDataStreamReceived(long txId, long sum) {
        AdvertiserComponent advertiserComponent = ((DataModelMessageSender) this.cSRMessageManager.getMessageSender()).getAdvertiserComponent();
        // Without an authenticated session the ACK uses an empty passphrase. Sequence, source and
        // TTL come from the session.
        MessageData ACK = new MessageData(Shorts.toByteArray((short) txId), (session.isAuthenticated()) ? session.getCurrentLocation().getPassphrase() : "", session.getSequence(), session.getSource(), session.getTtl(), MessageData.Type.STREAM_RECEIVED, sum);
        advertiserComponent.advertiseMessage(ACK);
    }

    public String getLastConnectedDevice() {
        return lastConnectedDevice;
    }

    /**
     * The connected event is posted from finally, so subscribers hear of the connection even if
     * recording the timing throws.
     */
    protected void sendConnectionEventAndStopStopWatch() {
        try {
            // Guava's Stopwatch throws when stop is called on a stopped watch, hence the check;
            // elapsed still returns the accumulated time.
            if (connectedStopwatch.isRunning()) {
                connectedStopwatch.stop();
            }
            AviOnLogger.i(TAG, "Connected :) on " + connectedStopwatch.elapsed(TimeUnit.MILLISECONDS) + "(ms)");
            trackEventExecutor.getConnectionInfo().setAvionTime(connectedStopwatch.elapsed(TimeUnit.MILLISECONDS));
            trackEventExecutor.getConnectionInfo().setResult(ConnectionRadarEvent.RESULT_SUCCESS);
        } catch (Exception e) {
            AviOnLogger.e(TAG, "connectedStopwatch error " + e.toString());
        } finally {
            eventManager.post(ConnectionEvent.connected());
        }
    }

    public BluetoothLeServiceGateway getMeshGateway() {
        return mMeshGateway;
    }

    /**
     * The manager is looked up once and cached, but the adapter is refetched on every call, and
     * then both scan resolvers are re-initialised.
     */
    public void updateBluetoothAdapter() {
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) aviOnApplication.getSystemService(Context.BLUETOOTH_SERVICE);
        }
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        bleApiResolver.init();
        bleApiResolverForSniffer.init();
    }

    /**
     * Switches the gateway's listening and the push-response listener together; kill calls it with
     * false.
     */
    protected void listen(boolean listen) {
        getMeshGateway().listen(listen);
        if (listen) {
            pushMessageResponseListener.start();
        } else {
            pushMessageResponseListener.stop();
        }
    }
}
