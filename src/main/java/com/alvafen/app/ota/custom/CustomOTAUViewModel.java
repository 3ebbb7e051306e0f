/*
 * Runs a firmware update of one device over a direct GATT link, as numbered steps kept in
 * currentStep. Step 1 checks that the mesh is active or the device reports DFU, loads the firmware
 * packages and asks the BLE service to switch the device into OTA mode. Step 2 pauses the mesh
 * service and connects over GATT, discovers the OTA service and asks for device info. Step 3
 * writes each package as a FLASH_DATA command, its data chunks and a FLUSH with the package
 * checksum, and ends with PROCESS_COMPLETED carrying a firmware checksum. Each write arms a
 * timeout, and replies on the notification characteristic go through checkData into successMessage
 * or failMessage, which pick the next write using lastSentCommand and the retry counters. Step 4
 * restores the mesh and turns OTA mode off, and step 5 marks the update finished.
 */
package com.alvafen.app.ota.custom;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.alvafen.app.ble.BluetoothLeServiceAction;
import com.alvafen.app.ble.BluetoothLeServiceActionParam;
import com.alvafen.app.ble.Bridge.BLEBridge;
import com.alvafen.app.ble.gateway.csr.MACAddressSanitizer;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.app.ota.OTAUBaseViewModel;
import com.alvafen.app.ota.OTAUViewContext;
import com.alvafen.domain.Firmware;
import com.alvafen.domain.HardwareDescriptorable;
import com.alvafen.domain.MeshStatus;
import com.alvafen.util.DataUtils;

import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EBean;
import org.androidannotations.api.BackgroundExecutor;

@EBean
public class CustomOTAUViewModel extends OTAUBaseViewModel {

    private static String TAG = "CustomOTAUViewModel";

    /**
     * The service UUID and three characteristic UUIDs are resolved in onServicesDiscovered:
     * commands go to the command characteristic, firmware chunks to the data characteristic, and
     * replies arrive on the notification characteristic.
     */
    private static String AVION_OTA_SERVICE = "999203de-2879-417c-bc0d-12470f0cb681";
    private static String COMMAND_REQUEST_CHARACTERISTIC = "bd3b092d-d5a3-4eeb-82fe-fde4371465fe";
    private static String DATA_CHARACTERISTIC = "9a524ceb-9f0f-4375-afea-43af63cce07a";
    private static String NOTIFICATION_CHARACTERISTIC = "d94a1e5d-d362-4532-a06a-cde33ba5e38a";
    /**
     * MAX_RETRIES bounds connection attempts and the currentRetries and flushRetries counters, and
     * MAX_REBOOT_RETRIES bounds rebootRetries, which is used while the device reboots or while an
     * upgrade is retried.
     */
    private static int MAX_RETRIES = 3;
    private static int MAX_REBOOT_RETRIES = 20;
    /**
     * Both timeouts are in milliseconds and go to Handler.postDelayed in startCommandTimeout and
     * startMeshConnectionTimeout.
     */
    private static int COMMAND_TIMEOUT = 2000;
    private static int MESH_CONNECTION_TIMEOUT = 35000;

    /**
     * Set by checkFinalReboot and cleared when writing starts; while true, COMMAND_INFO failures
     * count against rebootRetries and are retried through checkFinalReboot instead of requestInfo.
     */
    private boolean isRebooting = false;

    /**
     * Command sent to the device
     */
    public enum OTACommand {
        /**
         * Each command's ordinal is sent as the first two bytes of the command, and checkData maps
         * byte 0 of a reply back through values(), so the order of these constants must not
         * change. UNDEFINED holds index 0, which checkData rejects, and COMMANDS_COUNT is its
         * upper bound. COMMAND_INFO is 1, UPGRADE_MODE 2, FLASH_DATA 3, FLUSH 4 and
         * PROCESS_COMPLETED 5.
         */
        UNDEFINED,
        COMMAND_INFO,
        UPGRADE_MODE,
        FLASH_DATA,
        FLUSH,
        PROCESS_COMPLETED,
        COMMANDS_COUNT,
    }

    private BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            AviOnLogger.i(TAG, "onCharacteristicChanged");
            bluetoothGatt = gatt;
            if(notificationCharacteristic.equals(characteristic)) {
                // Bytes 0 and 1 are logged as signed values: the command index and the failure
                // flag that checkData reads.
                AviOnLogger.i(TAG, "Notification Response ack " + characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT8,0) + " value: " + characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT8,1));
                checkData(characteristic.getValue());
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            ((OTAUViewContext) view).showMessageLog("onConnectionStateChange status: " + status + " newState:" + newState);
            // Once cancelProcess has run, connection changes are only logged, so no retry or
            // failure step follows.
            if (!processCancelled) {
                AviOnLogger.i(TAG, "Status " + status + " newstate " + newState);
                if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothGatt.STATE_CONNECTED) {
                    AviOnLogger.i(TAG, "Connected via gatt - Now discover gatt services: " + gatt.toString());
                    ((OTAUViewContext) view).showMessageLog("Connected via gatt - Now discover gatt services");
                    gatt.discoverServices();
                } else if (currentStep == 2) {
                    gatt.close();
                    connectionRetryCount++;
                    if (connectionRetryCount < MAX_RETRIES) {
                        AviOnLogger.i(TAG, "Retry connection " + connectionRetryCount);
                        connectToTarget();
                    } else {
                        AviOnLogger.i(TAG, "Connection Fails");
                        ((OTAUViewContext) view).showMessageLog("gatt Connection Fails");
                        ((OTAUViewContext) view).failStep2();
                    }
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            AviOnLogger.d(TAG, "onServicesDiscovered status: " + status);
            AviOnLogger.d(TAG, "services count: " + gatt.getServices().size());
            AviOnLogger.d(TAG, "services: " + gatt.getServices().toString());

            ((OTAUViewContext) view).showMessageLog("onServicesDiscovered - services count: " + gatt.getServices().size());

            // The characteristic fields are set only when the OTA service is present. requestInfo
            // then sends COMMAND_INFO, and its reply is handled by processInfo.
            otaService = gatt.getService(UUID.fromString(AVION_OTA_SERVICE));
            if (otaService != null) {
                bluetoothGatt = gatt;
                commandCharacteristic = otaService.getCharacteristic(UUID.fromString(COMMAND_REQUEST_CHARACTERISTIC));
                dataCharacteristic = otaService.getCharacteristic(UUID.fromString(DATA_CHARACTERISTIC));
                notificationCharacteristic = otaService.getCharacteristic(UUID.fromString(NOTIFICATION_CHARACTERISTIC));
                if (notificationCharacteristic != null) bluetoothGatt.setCharacteristicNotification(notificationCharacteristic, false);
                AviOnLogger.i(TAG, "REGISTERED TO LISTEN NOTIFICATIONS");
                bluetoothGatt.setCharacteristicNotification(notificationCharacteristic, true);
                requestInfo();
            } else {
                AviOnLogger.e(TAG, "otaService can't be found");
                ((OTAUViewContext) view).showMessageLog("otaService can't be found");
                // currentStep is still 2 here, so processFailWithError reports failStep2.
                processFailWithError();
            }
        }
    };

    /**
     * Notifications are switched off before the link is dropped. The bluetoothGatt field keeps its
     * reference, and connectToTarget closes it again before making a new connection.
     */
    private void disconnectGatt() {
        view.showMessageLog("disconnectGatt");
        if (bluetoothGatt != null) {
            if (notificationCharacteristic != null) {
                bluetoothGatt.setCharacteristicNotification(notificationCharacteristic, false);
            }
            bluetoothGatt.disconnect();
            bluetoothGatt.close();
        }
    }

    /**
     * Set lazily in startProcess. While it is null, configureOTAMode fails step 1 and writeCommand
     * returns without writing.
     */
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt bluetoothGatt;
    private BluetoothDevice bleDevice;
    private BluetoothGattService otaService;
    private BluetoothGattCharacteristic commandCharacteristic;
    private BluetoothGattCharacteristic dataCharacteristic;
    private BluetoothGattCharacteristic notificationCharacteristic;

    /**
     * Loaded from OTAUFileManager in startProcess. The iterator is recreated by
     * startToWriteFirmware and advanced only by moveToNextPackage.
     */
    private List<OTAUPackage> packages;
    private Iterator<OTAUPackage> packagesIterator;
    private OTAUPackage currentPackage;
    /**
     * Index in currentPackage of the chunk awaiting an acknowledgement; retryMessage resends this
     * same index.
     */
    private int sentChunks;
    private boolean processCancelled;
    /**
     * Counts packages started, not finished, and feeds updateProgress.
     */
    private int sentPackages;
    /**
     * Both are filled from a COMMAND_INFO reply in processInfo; a short reply leaves the earlier
     * values in place.
     */
    private boolean appMode;
    private String appVersion = "";
    /**
     * currentRetries counts general command failures, connectionRetryCount counts GATT connection
     * failures in step 2, and rebootRetries counts COMMAND_INFO failures while rebooting and
     * UPGRADE_MODE failures while retrying the upgrade.
     */
    private int currentRetries = 0;
    private int connectionRetryCount = 0;
    private int rebootRetries = 0;

    /**
     * Set before each write. It decides which retry counter a failure uses and which recovery path
     * replies and timeouts take.
     */
    private OTACommand lastSentCommand;
    private int flushRetries;

    /**
     * Registered by step2 and restartMesh, and it listens to the mesh service's connection state.
     * After a cancel, a DISCONNECTED state restarts the service and a CONNECTED state unregisters
     * the receiver and calls cancelOTAMode, which can now switch OTA mode off.
     */
    private BroadcastReceiver mConnectionStateChangedReceived = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AviOnLogger.d(TAG, "Connection state: " + intent.getExtras().get(BluetoothLeServiceActionParam.INSTANCE.getCONNECTION_STATE()));
            ((OTAUViewContext) view).showMessageLog("Connection state: " + intent.getExtras().get(BluetoothLeServiceActionParam.INSTANCE.getCONNECTION_STATE()));

            if (processCancelled) {
                if (BLEBridge.ConnectionState.DISCONNECTED.equals(intent.getExtras().get(BluetoothLeServiceActionParam.INSTANCE.getCONNECTION_STATE()))) {
                    getBLEService().restart();
                } else if (BLEBridge.ConnectionState.CONNECTED.equals(intent.getExtras().get(BluetoothLeServiceActionParam.INSTANCE.getCONNECTION_STATE()))
                ) {
                    BluetoothLeServiceAction.ON_CONNECTION_STATE_CHANGED.unregister(context, mConnectionStateChangedReceived);
                    cancelOTAMode();
                }
            } else if (BLEBridge.ConnectionState.CONNECTED.equals(intent.getExtras().get(BluetoothLeServiceActionParam.INSTANCE.getCONNECTION_STATE()))) {
                // A CONNECTED state in step 1 starts the process again, as after restartProcess.
                // In step 4 it stops the mesh timeout and switches OTA mode off. In every case the
                // receiver then unregisters.
                switch (currentStep) {
                    case 1:
                        startProcess();
                        break;
                    case 2:
                        break;
                    case 4:
                        cancelMeshConnectionTimeout();
                        disableOtaService();
                        break;
                }
                BluetoothLeServiceAction.ON_CONNECTION_STATE_CHANGED.unregister(context, mConnectionStateChangedReceived);
            } else if (currentStep == 2) {
                BluetoothLeServiceAction.ON_CONNECTION_STATE_CHANGED.unregister(context, mConnectionStateChangedReceived);
                connectToTarget();
            }
        }
    };
    /**
     * Main-looper handler, created lazily in connectToTarget and replaced each time
     * startCommandTimeout runs; cancelCommandTimeout removes callbacks through it.
     */
    private Handler mHandler;
    private Runnable commandTimeout;
    /**
     * Calls backToMeshTimeout 35 s after restartMesh unless a CONNECTED state or cancelOTAMode
     * removes the callback first.
     */
    private Handler meshConnectionHandlerTimeout = new Handler(Looper.getMainLooper());
    private Runnable meshConnectionRunnableTimeout = () -> backToMeshTimeout();
    /**
     * Set by retryUpgrade and cleared by startToWriteFirmware. While true, UPGRADE_MODE failures
     * count against rebootRetries (up to 20) and are answered by resending UPGRADE_MODE.
     */
    private boolean isRetryingUpgrade = false;

    @Override
    public void initialConfiguration(Firmware firmware) {
        super.initialConfiguration(firmware);
    }

    /**
     * @return true if the hardware descriptor reports DFU status
     */
    public boolean isOnDFUStatus() {
        return getHardwareDescriptor().isOnDFUStatus();
    }

    /**
     * Starts the OTA process once the mesh is active or the device is in DFU status
     */
    public void startProcess() {
        AviOnLogger.i(TAG, "startProcess");
        view.showMessageLog("startProcess");

        // When neither holds, the view waits for the mesh. The receiver is not registered here, so
        // startProcess has to be called again.
        if (getBLEService().isMeshActive() || isOnDFUStatus()) {
            currentStep = 1;
            view.step1();

            // The adapter is fetched once and kept for later runs.
            if (mBluetoothAdapter == null) {
                BluetoothManager manager = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
                if (manager != null) mBluetoothAdapter = manager.getAdapter();
            }

            // Packages are loaded again on every call, so a restart picks up the current firmware.
            packages = OTAUFileManager.getPackagesForFirmware(firmware);
            if (packages != null) {
                view.showMessageLog("firmware checksum: " + OTAUECOParser.checksumForPackages(packages));
            }

            // A battery-powered device that is not in DFU goes through the view's wake-up flow.
            // Otherwise OTA mode is configured at once.
            if (isBatteryPowered() && !isOnDFUStatus()) {
                view.wakeUpForStart();
            } else configureOTAMode();

        } else {
            view.waitingForMesh();
        }
    }

    //region step 1

    public void configureOTAMode() {
        AviOnLogger.d(TAG, "configureOTAMode");
        view.showMessageLog("configureOTAMode");

        // Step 1 fails when there is no adapter or no package, so nothing is sent to the device.
        if (mBluetoothAdapter == null || packages == null || packages.size() <= 0) view.failStep1();
        else {
            // A successful switch into OTA mode is followed by a forced disconnect of the mesh
            // link. Step 2 begins in that callback whatever its result.
            getBLEService().configureOTAMode(getAviId(), true, (response, code) -> {
                AviOnLogger.i(TAG, "OTA ready " + (code.isSuccess() ? "YES" : "NO"));
                if (code.isSuccess()) {
                    getBLEService().forceDisconnect(getAviId(), (response1, code1) -> step2());
                } else {
                    ((OTAUViewContext) view).failStep1();
                }
            });
        }
    }

    //endregion

    //region step 2

    private void step2() {
        AviOnLogger.i(TAG, "step2");
        view.step2();
        currentStep = 2;
        app.setInOTAUMode(true);
        // The receiver is registered before pause() so that the state change pause() causes
        // reaches it.
        BluetoothLeServiceAction.ON_CONNECTION_STATE_CHANGED.register(app, mConnectionStateChangedReceived);
        getBLEService().pause();
    }

    private void connectToTarget() {
        if (mHandler == null) mHandler = new Handler(Looper.getMainLooper());
        mHandler.post(() -> {
            // The stored MAC goes through MACAddressSanitizer, and checkBluetoothAddress must
            // accept the result before getRemoteDevice is called. Otherwise the current step
            // fails.
            String Address = MACAddressSanitizer.changeOriginalFormat(getMacAddress());
            AviOnLogger.i(TAG, "Connecting to " + Address);
            if (mBluetoothAdapter != null && BluetoothAdapter.checkBluetoothAddress(Address)) {
                bleDevice = mBluetoothAdapter.getRemoteDevice(Address);
                if (bluetoothGatt != null) bluetoothGatt.close();
                // Any earlier GATT is closed before connectGatt is called with autoConnect off, so
                // only one client is held at a time.
                bluetoothGatt = bleDevice.connectGatt(app, false, bluetoothGattCallback);
            } else {
                AviOnLogger.e(TAG, "Not able to start connection process");
                processFailWithError();
            }
        });
    }

    //endregion

    //region step 3

    private void step3() {
        // Entered lazily from startWriteData the first time a package is sent.
        currentStep = 3;
        view.step3();
    }

    protected void requestInfo() {
        view.showMessageLog("requestInfo");
        writeCommand(OTACommand.COMMAND_INFO);
    }

    /**
     * Resets every counter used by the write loop and starts the first package. It also records
     * SMC_DFU as the mesh status. packages must already be loaded by startProcess.
     */
    public void startToWriteFirmware() {
        view.showMessageLog("startToWriteFirmware");
        isRetryingUpgrade = false;
        isRebooting = false;
        packagesIterator = packages.iterator();
        sentChunks = 0;

        currentRetries = 0;
        flushRetries = 0;

        sentPackages = 0;
        moveToNextPackage();
        getHardwareDescriptor().setMeshStatus(MeshStatus.SMC_DFU);
        saveStatusChange();
    }

    private void startUpgrade() {
        AviOnLogger.i(TAG, "startUpgrade");
        writeCommand(OTACommand.UPGRADE_MODE);
    }

    /**
     * Runs 400 ms after the PROCESS_COMPLETED acknowledgement and asks for info as a reboot check.
     * A reply in app mode during step 3 ends the update with step4, and each failure or timeout
     * comes back here until rebootRetries reaches 20.
     */
    @Background(delay = 400)
    protected void checkFinalReboot() {
        view.showMessageLog("checkFinalReboot");
        isRebooting = true;
        requestInfo();
    }

    private void moveToNextPackage() {
        AviOnLogger.i(TAG, "moveToNextPackage");

        // When the iterator is exhausted, the firmware checksum is sent. Cancelling pending
        // startWriteData tasks by id keeps only one FLASH_DATA for the new package.
        if (packagesIterator.hasNext()) {
            currentPackage = packagesIterator.next();
            sentPackages++;
            updateProgress();
            BackgroundExecutor.cancelAll("startWriteData", true);
            startWriteData();
        } else {
            endUpgrade();
        }
    }

    /**
     * Sends six bytes: the FLASH_DATA ordinal twice, then the start address with the high byte
     * first. For address 0x00012340 the value is 03 03 00 01 23 40.
     */
    @Background(delay = 100, id = "startWriteData")
    protected void startWriteData() {
        if (currentStep != 3) step3();
        lastSentCommand = OTACommand.FLASH_DATA;

        long address = currentPackage.getInitialMemoryAddress();
        AviOnLogger.i(TAG, "Sending command " + OTACommand.FLASH_DATA + " address " + address);

        byte[] value = new byte[6];
        byte a0 = (byte) (address & 0xFF);
        byte a1 = (byte) ((address >> 8) & 0xFF);
        byte a2 = (byte) ((address >> 16) & 0xFF);
        byte a3 = (byte) ((address >> 24) & 0xFF);
        value[0] = (byte)OTACommand.FLASH_DATA.ordinal();
        value[1] = (byte)OTACommand.FLASH_DATA.ordinal();
        value[2] = a3;
        value[3] = a2;
        value[4] = a1;
        value[5] = a0;

        view.showMessageLog("Sending FLASH: " + DataUtils.bytesToHex(new byte[]{a3, a2, a1, a0}));

        commandCharacteristic.setValue(value);
        boolean success = bluetoothGatt.writeCharacteristic(commandCharacteristic);
        // A failed write counts against currentRetries and tries again through a new background
        // call. When retries run out, failMessage finds them spent and ends in
        // writeRetriesCompleted.
        if (!success) {
            AviOnLogger.e(TAG, "Failed to write " + OTACommand.FLASH_DATA);
            incrementCommandFails();
            if (shouldRetryCommand()) {
                startWriteData();
            } else {
                failMessage(OTACommand.FLASH_DATA);
            }
        }
        else {
            // The first chunk follows 500 ms after a successful command write without waiting for
            // a reply. No timeout is armed until writeMessage runs.
            startWriteMessage();
        }
    }

    @Background(delay = 200)
    protected void commitPackage() {
        lastSentCommand = OTACommand.FLUSH;
        startCommandTimeout();

        AviOnLogger.i(TAG, "Sending command FLUSH CS " + currentPackage.getChecksum());
        byte[] value = new byte[4];
        byte a0 = (byte) ((currentPackage.getChecksum() & 0xFF));
        byte a1 = (byte) ((currentPackage.getChecksum() >> 8) & 0xFF);
        value[0] = (byte)OTACommand.FLUSH.ordinal();
        value[1] = (byte)OTACommand.FLUSH.ordinal();
        value[2] = a1;
        value[3] = a0;

        view.showMessageLog("Sending FLUSH: " + DataUtils.bytesToHex(new byte[]{a1, a0}));

        commandCharacteristic.setValue(value);
        boolean success = bluetoothGatt.writeCharacteristic(commandCharacteristic);
        if (!success) {
            AviOnLogger.e(TAG, "Failed to write FLUSH");
        }
    }

    @Background(delay = 500)
    protected void endUpgrade() {
        lastSentCommand = OTACommand.PROCESS_COMPLETED;
        startCommandTimeout();

        int fwChecksum = OTAUFileManager.getChecksum(firmware, packages);
        AviOnLogger.i(TAG, "Sending command Firmware CS " + fwChecksum);

        view.showMessageLog("PROCESS_COMPLETED checksum: " + fwChecksum);

        byte[] value = new byte[4];
        byte a1 = (byte) ((fwChecksum >> 8) & 0xFF);
        byte a0 = (byte) ((fwChecksum) & 0xFF);

        value[0] = (byte)OTACommand.PROCESS_COMPLETED.ordinal();
        value[1] = (byte)OTACommand.PROCESS_COMPLETED.ordinal();
        value[2] = a1;
        value[3] = a0;

        view.showMessageLog("Sending PROCESS_COMPLETED: " + DataUtils.bytesToHex(value));

        commandCharacteristic.setValue(value);
        boolean success = bluetoothGatt.writeCharacteristic(commandCharacteristic);
        if (!success) {
            AviOnLogger.e(TAG, "Failed to write PROCESS_COMPLETED");
        }
    }

    @Background(delay = 500)
    protected void startWriteMessage() {
        // Restarting at chunk 0 means a package resent by retryPackage goes out whole.
        sentChunks = 0;
        byte[] chunk = currentPackage.getChunk(0);
        writeMessage(chunk);
    }

    @Background(delay = 100)
    protected void writeMessage(byte[] value) {
        view.showMessageLog("writeMessage " + DataUtils.bytesToHex(value));
        // The timeout is armed before the write, so a chunk that is never acknowledged is retried
        // through failMessage and retryMessage.
        startCommandTimeout();
        dataCharacteristic.setValue(value);
        boolean success = bluetoothGatt.writeCharacteristic(dataCharacteristic);
        if (!success) {
            AviOnLogger.e(TAG, "Failed to write data characteristic failed");
        }
    }
    @Background(delay = 100)
    protected void writeCommand(OTACommand command) {
        AviOnLogger.i(TAG, "Sending Command " + command);
        // lastSentCommand is updated even when the guards below return without writing.
        lastSentCommand = command;
        if (mBluetoothAdapter == null || bluetoothGatt == null) {
            AviOnLogger.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        if (otaService == null) {
            AviOnLogger.w(TAG, "Custom BLE Service not found");
            return;
        }
        if (commandCharacteristic == null) {
            AviOnLogger.w(TAG, "Custom BLE characteristic not found");
            return;
        }
        startCommandTimeout();

        // A plain command is its ordinal sent twice, for example 01 01 for COMMAND_INFO.
        byte[] value = new byte[2];
        value[0] =  (byte)command.ordinal();
        value[1] =  (byte)command.ordinal();
        commandCharacteristic.setValue(value);
        boolean success = bluetoothGatt.writeCharacteristic(commandCharacteristic);
        if(!success){
            AviOnLogger.e(TAG, "Failed to write command characteristic " + command);
        }
    }

    //endregion

    //region step 4

    public void step4() {
        view.showMessageLog("step 4");
        currentStep = 4;

        view.step4();

        // The device is marked AVAILABLE before the mesh is checked. When the mesh is down, the
        // receiver switches OTA mode off after it reconnects in step 4.
        getHardwareDescriptor().setMeshStatus(MeshStatus.AVAILABLE);
        saveStatusChange();

        if (!getBLEService().isMeshActive()) {
            view.showMessageLog("mesh not active -> restarting it");
            restartMesh();
        } else {
            view.showMessageLog("mesh is active -> disable ota service now");
            disableOtaService();
        }
    }

    /**
     * Clears the app's OTA flag. An active mesh starts the process again from step 1. Otherwise it
     * registers the receiver, arms the 35 s timeout and restarts the BLE service.
     */
    private void restartMesh() {
        view.showMessageLog("restartMesh");
        app.setInOTAUMode(false);
        if (getBLEService().isMeshActive()) {
            startProcess();
        } else {
            BluetoothLeServiceAction.ON_CONNECTION_STATE_CHANGED.register(app, mConnectionStateChangedReceived);
            startMeshConnectionTimeout();
            getBLEService().restart();
        }
    }

    private void disableOtaService() {
        view.showMessageLog("disableOtaService");
        // The update completes after the OTA mode switch and the version read answer, whether or
        // not either succeeded.
        getBLEService().configureOTAMode(getAviId(), false, (response, success) -> {
            ((OTAUViewContext)view).showMessageLog("configureOTAMode ok: " + success.isSuccess());
            getBLEService().readAllMicrocontrollersVersion(((HardwareDescriptorable) getItem()), (response1, code) -> {
                ((OTAUViewContext)view).showMessageLog("readAllMicrocontrollersVersion ok: " + success.isSuccess());
                updateCompleted();
            });
        });
    }

    //endregion

    //region step 5

    private void updateCompleted() {
        view.showMessageLog("step 5: just finish");
        // Step 5 resolves the OTA notification and tells the view the update is finished.
        currentStep = 5;
        markAsResolvedOtaNotification();
        view.stepFinished();
    }

    private void processInfo(byte[] data) {
        // Byte 2 equal to 1 means app mode, and bytes 3 to 5 are read as signed numbers joined
        // with dots. For example, 01 00 01 02 05 07 gives app mode and version "2.5.7".
        if (data.length > 2) appMode = data[2] == 1;
        if (data.length > 5) appVersion = ((int)data[3]) + "." + ((int)data[4]) + "." + ((int)data[5]);
        view.showMessageLog("processData.Info  - AppVersion: " + appVersion + " data: " + DataUtils.bytesToHex(data));
        AviOnLogger.i(TAG, "SMC in" + (appMode ? " APP " : " BOOT ") + "mode");
        if (appMode) {
            // In step 2 an app-mode device is upgraded only when the firmware is newer than the
            // version it reports. Otherwise the GATT link is dropped and the flow goes to step 4.
            if (currentStep == 2) {
                if (firmware.isNewerThanVersion(appVersion)) {
                    AviOnLogger.i(TAG, "Upgrading from " + appVersion + " to " + firmware.getVersion());
                    view.showMessageLog("Upgrading from " + appVersion + " to " + firmware.getVersion());
                    startUpgrade();
                } else {
                    AviOnLogger.i(TAG, "Upgrade not needed");
                    disconnectGatt();
                    step4();
                }
            } else if (currentStep == 3) {
                view.showMessageLog("Upgrade complete confirmed -> disconnect gatt now");
                AviOnLogger.i(TAG, "Upgrade completed");
                disconnectGatt();
                step4();
            }
        } else {
            // A device that is not in app mode is treated as already in upgrade mode.
            // lastSentCommand is COMMAND_INFO here, so successMessage starts writing the firmware.
            successMessage(CustomOTAUViewModel.OTACommand.UPGRADE_MODE, null);
        }
    }

    public void cancelProcess() {
        AviOnLogger.i(TAG, "Cancel OTA Process");
        // The flag sends both the GATT callback and the receiver down their cancel paths.
        processCancelled = true;
        disconnectGatt();
        cancelOTAMode();
    }

    private void processFailWithError() {
        view.showMessageLog("processFailWithError - step: " + currentStep);
        // Step 3 also drops the GATT link. Step 5, and step 0 before anything has started, report
        // nothing.
        switch (currentStep) {
            case 1: view.failStep1(); break;
            case 2: view.failStep2(); break;
            case 3: disconnectGatt(); view.failStep3(); break;
            case 4: view.failStep4(); break;
        }
    }

    public void restartProcess() {
        // currentStep is set after restartMesh, so when the receiver later sees the mesh CONNECTED
        // in step 1 it calls startProcess.
        connectionRetryCount = 0;
        currentRetries = 0;
        restartMesh();
        view.step1();
        currentStep = 1;
    }

    public void retryUpgrade() {
        // With this flag set, UPGRADE_MODE failures are retried up to MAX_REBOOT_RETRIES instead
        // of being treated as success.
        isRetryingUpgrade = true;
        restartProcess();
    }

    private void cancelOTAMode() {
        view.showMessageLog("cancelOTAMode");
        // With the mesh down, restartMesh brings it back. Because processCancelled is set, the
        // receiver's CONNECTED branch calls this method again, and that second call switches OTA
        // mode off and reports the cancellation.
        if (!getBLEService().isMeshActive())  restartMesh();
        else {
            cancelMeshConnectionTimeout();
            getBLEService().configureOTAMode(getAviId(), false, (response, code) -> ((OTAUViewContext) view).cancelledProcess());
        }
    }

    //endregion

    //region Message response

    // Byte 0 is the command, byte 1 is non-zero when the command failed
    private void checkData(byte[] data) {
        // The timeout is cancelled before the reply is checked, so a reply with an index outside 1
        // to 5 is dropped with no timeout left running. For example, 03 00 is a FLASH_DATA success
        // and 04 01 is a FLUSH failure.
        cancelCommandTimeout();
        AviOnLogger.i(TAG, "Notification Characteristic checkData: " + DataUtils.bytesToHex(data));
        view.showMessageLog("Notification Characteristic checkData: " + DataUtils.bytesToHex(data));
        byte commandIndex = data[0];
        if (commandIndex > 0 && commandIndex < OTACommand.COMMANDS_COUNT.ordinal()) {
            boolean failed = data[1] != 0;
            OTACommand command = OTACommand.values()[commandIndex];
            if (!failed) {
                successMessage(command, data);
            } else {
                incrementCommandFails();
                failMessage(command);
            }
        }
    }

    private void successMessage(OTACommand command, byte[] data) {
        if (data != null) view.showMessageLog("successMessage: " + command.name() + " value: " + DataUtils.bytesToHex(data));
        else view.showMessageLog("successMessage: " + command.name() + " value: null");

        // Any success resets the retry counters before the command is handled.
        resetRetries();

        switch (command) {
            case COMMAND_INFO:
                // A COMMAND_INFO reply is handled only while COMMAND_INFO is the last command
                // sent, and UPGRADE_MODE only after COMMAND_INFO or UPGRADE_MODE, so late replies
                // do not start a second pass.
                if (lastSentCommand.equals(OTACommand.COMMAND_INFO)) processInfo(data);
                break;
            case UPGRADE_MODE:
                if (OTACommand.COMMAND_INFO.equals(lastSentCommand) || OTACommand.UPGRADE_MODE.equals(lastSentCommand)) {
                    startToWriteFirmware();
                }
                break;
            case FLASH_DATA:
                // Each FLASH_DATA acknowledgement, for the address command or for a chunk, moves
                // on to the next chunk.
                sendNextMessage();
                break;
            case FLUSH:
                moveToNextPackage();
                break;
            case PROCESS_COMPLETED:
                view.showMessageLog("PROCESS_COMPLETED");
                checkFinalReboot();
                break;
            default:
                AviOnLogger.e(TAG, "response unknown command " + command);
                break;
        }
    }

    private void failMessage(OTACommand command) {
        AviOnLogger.e(TAG, "failMessage " + command);
        view.showMessageLog("failMessage - OTAcommand: " + command);

        // When retries remain, a failed chunk is resent. A FLASH_DATA failure while FLUSH was the
        // last command resends the FLUSH. A FLUSH failure resends the whole package, and a
        // COMMAND_INFO failure resends the info or reboot check. An UPGRADE_MODE failure is
        // treated as success unless the upgrade is being retried.
        if(shouldRetryCommand()) {
            AviOnLogger.i(TAG, "failMessage shouldRetryCommand()" + command);
            switch (command) {
                case UPGRADE_MODE:
                    if (isRetryingUpgrade) startUpgrade();
                    else successMessage(OTACommand.UPGRADE_MODE, null);
                    break;
                case FLASH_DATA:
                    if (OTACommand.FLUSH.equals(lastSentCommand)) commitPackage();
                    else retryMessage();
                    break;
                case FLUSH:
                    retryPackage();
                    break;
                case PROCESS_COMPLETED:
                    endUpgrade();
                    break;
                case COMMAND_INFO:
                    if (isRebooting) checkFinalReboot();
                    else requestInfo();
                    break;
                default:
                    AviOnLogger.e(TAG, "failed unknwon command " + command);
                    break;
            }
        } else {
            // Once retries are spent, a FLASH_DATA failure fails the write, a FLUSH failure still
            // sends PROCESS_COMPLETED, and any other command fails the current step.
            AviOnLogger.i(TAG, "failMessage NOT shouldRetryCommand(), lastSentCommand: " + lastSentCommand);
            if (OTACommand.FLASH_DATA.equals(lastSentCommand)) {
                AviOnLogger.e(TAG,"CANCELLED BY FailMessage FLASH_DATA");
                writeRetriesCompleted();
            }
            else if (OTACommand.FLUSH.equals(lastSentCommand)) endUpgrade();
            else commandRetriesCompleted();
        }
    }
    //endregion

    //region IO actions

    @Background(delay = 500)
    protected void retryMessage() {
        AviOnLogger.e(TAG, "RetryMessage");
        // Runs 500 ms later and checks the counter again before resending the chunk at sentChunks.
        if(shouldRetryCommand()) {
            writeMessage(currentPackage.getChunk(sentChunks));
        } else {
            AviOnLogger.e(TAG,"CANCELLED writeMessage");
            writeRetriesCompleted();
        }
    }

    private void sendNextMessage() {
        // The index is advanced first. For a package of three chunks, the acknowledgements after
        // chunks 0 and 1 send chunks 1 and 2, and the one after chunk 2 gives index 3, which does
        // not exist, so FLUSH is sent.
        sentChunks++;
        if (currentPackage.hasIndex(sentChunks)) {
            byte[] chunk = currentPackage.getChunk(sentChunks);
            writeMessage(chunk);
        } else {
            commitPackage();
        }
    }

    private void retryPackage() {
        AviOnLogger.i(TAG, "retryPackage");
        // The package is sent again from its FLASH_DATA address command.
        startWriteData();
    }

    //endregion

    //region Cancelation and retries

    private void backToMeshTimeout() {
        // Fires when the mesh has not reconnected within 35 s. Steps 1 and 2 fail, but step 4
        // still completes the update.
        view.showMessageLog("backToMeshTimeout check");
        BluetoothLeServiceAction.ON_CONNECTION_STATE_CHANGED.unregister(app, mConnectionStateChangedReceived);
        switch (currentStep) {
            case 1: view.failStep1(); break;
            case 2: view.failStep2(); break;
            case 4:
                updateCompleted(); break;
        }
    }

    private boolean shouldRetryCommand() {
        view.showMessageLog("shouldRetryCommand");
        // Picks the same counter that incrementCommandFails raised. With MAX_RETRIES of 3, the
        // check after the third increment returns false.
        if (OTACommand.FLUSH.equals(lastSentCommand)) {
            view.showMessageLog("flushRetries: " + flushRetries);
            return shouldRetry(flushRetries);
        } else if (OTACommand.COMMAND_INFO.equals(lastSentCommand) && isRebooting) {
            view.showMessageLog("isRebooting, rebootRetries: " + rebootRetries);
            return shouldRetryReboot();
        } else if (OTACommand.UPGRADE_MODE.equals(lastSentCommand) && isRetryingUpgrade) {
            view.showMessageLog("retry upgrade rebootRetries: " + rebootRetries);
            return shouldRetryReboot();
        } else {
            view.showMessageLog("currentRetries: " + currentRetries);
            return shouldRetry(currentRetries);
        }
    }

    private boolean shouldRetry(int retries) {
        return retries < MAX_RETRIES;
    }

    private boolean shouldRetryReboot() { return rebootRetries < MAX_REBOOT_RETRIES; }

    /**
     * Returns the new count, which the timeout only logs.
     */
    private int incrementCommandFails() {
        AviOnLogger.i(TAG, "incrementFails: flush." + flushRetries + " reboot." + isRebooting + " current." + currentRetries);
        view.showMessageLog("incrementCommandFails: flush." + flushRetries + " reboot." + isRebooting + " current." + currentRetries);
        if (lastSentCommand == OTACommand.FLUSH) {
            flushRetries++;
            AviOnLogger.i(TAG,"Flush fails count " + flushRetries);
            return flushRetries;
        } else if ((OTACommand.COMMAND_INFO.equals(lastSentCommand) && isRebooting)
                || (OTACommand.UPGRADE_MODE.equals(lastSentCommand) && isRetryingUpgrade)) {
            return ++rebootRetries;
        } else return ++currentRetries;
    }

    private void commandRetriesCompleted() {
        AviOnLogger.i(TAG, "Command " + lastSentCommand + " failed, reached max number of retries");
        processFailWithError();
    }

    private void writeRetriesCompleted() {
        AviOnLogger.e(TAG,"Write data failed, reached max number of retries");
        processFailWithError();
    }

    private void resetRetries() {
        // rebootRetries and currentRetries always go back to zero, but flushRetries does so only
        // when FLUSH was the last command. A FLASH_DATA success after a FLUSH retry therefore
        // keeps its count.
        rebootRetries = 0;
        if (currentRetries > 0) {
            AviOnLogger.i(TAG,"Reset Command retries");
            currentRetries = 0;
        }
        if (lastSentCommand.equals(OTACommand.FLUSH) && flushRetries > 0) {
            AviOnLogger.i(TAG,"Reset Flush retries");
            flushRetries =0;
        }
    }

    //endregion

    //region timeouts and progress

    private void startMeshConnectionTimeout() {
        view.showMessageLog("startMeshConnectionTimeout: " + MESH_CONNECTION_TIMEOUT);
        // The same Runnable instance is posted and removed, so the cancel matches it.
        meshConnectionHandlerTimeout.postDelayed(meshConnectionRunnableTimeout, MESH_CONNECTION_TIMEOUT);
    }

    private void cancelMeshConnectionTimeout() {
        meshConnectionHandlerTimeout.removeCallbacks(meshConnectionRunnableTimeout);
    }

    private void updateProgress() {
        if (packages.size() > 0) {
            // Progress counts started packages with integer division: with three packages,
            // starting the first shows 33 and starting the third shows 100.
            int progress = (sentPackages * 100) / packages.size();
            view.onOtaProgressUpdate(Math.min(progress, 100));
        }
    }

    /**
     * Only one command timeout is pending at a time: the old one is cancelled and a new handler
     * posts this Runnable 2 s later.
     */
    private void startCommandTimeout() {
        cancelCommandTimeout();
        mHandler = new Handler(Looper.getMainLooper());
        commandTimeout = () -> {
            int fails = incrementCommandFails();
            AviOnLogger.e(TAG,"Command " + lastSentCommand + " timeout " + fails+ " times");
            ((OTAUViewContext) view).showMessageLog("Command " + lastSentCommand + " timeout " + fails+ " times");

            // The timeout counts as a failure. Spent COMMAND_INFO retries outside a reboot force
            // UPGRADE_MODE. A PROCESS_COMPLETED with no outstanding FLUSH failures is taken as
            // success. A FLASH_DATA fails the write, and anything else fails the step.
            if (shouldRetryCommand()){
                failMessage(lastSentCommand); //checkReboot or resend current package
            } else if (OTACommand.COMMAND_INFO.equals(lastSentCommand) && !isRebooting) {
                resetRetries();
                startUpgrade(); //force upgrade mode when no confirmation from app
            } else if (flushRetries == 0 && OTACommand.PROCESS_COMPLETED.equals(lastSentCommand)){
                successMessage(CustomOTAUViewModel.OTACommand.PROCESS_COMPLETED, null);
            } else if (OTACommand.FLASH_DATA.equals(lastSentCommand)) {
                AviOnLogger.e(TAG,"CANCELLED BY TIMEOUT FLASH_DATA");
                writeRetriesCompleted();
            } else {
                commandRetriesCompleted();
            }
        };
        mHandler.postDelayed(commandTimeout, COMMAND_TIMEOUT);
    }

    private void cancelCommandTimeout() {
        // The Runnable is set to null so a second cancel, or a reply that arrives after the
        // timeout has fired, does nothing.
        if (commandTimeout != null) {
            mHandler.removeCallbacks(commandTimeout);
            commandTimeout = null;
            AviOnLogger.i(TAG,"CANCELLED COMMAND Timeout ");
        }
    }

    //endregion
}
