/*
 * Drives a firmware update over one GATT connection, held by a single process-wide instance.
 * connect opens the link. The callback then discovers services and picks the update service or, if
 * only that is present, the boot-loader service. In the boot-loader case it reads transfer
 * control; otherwise it resets the configuration-block cursor in State and reads the protocol
 * version. Callers alternate setNextReadCsBlockState and readNextCsBlock until the cursor runs
 * out, which reports onOtauEnabled. An image armed by setImageData goes out in 20-byte writes,
 * each acknowledgement triggering the next, with a refused write retried on the next completion
 * and a final complete byte to transfer control.
 */
package com.alvafen.app.ota;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.alvafen.app.logger.AviOnLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The host side of an over-the-air firmware update through the device's update (boot-loader)
 * GATT service: connect, read the device's configuration blocks, switch the device to its
 * boot-loader, transfer the image in chunks and report every step to an
 * {@link IOtaMessageListener}.
 */
public class OtaUpdateManager {
    private static final String TAG = OtaUpdateManager.class.getSimpleName();

    /**
     * A key configuration on the device's storage, used instead of the bundled one when present.
     */
    public static final String USER_KEYS_CONFIGURATION = "/sdcard/userkey.properties";

    /**
     * Only the two service UUIDs are looked up on the device; each characteristic UUID is resolved
     * inside whichever of those services was found.
     */
    public static final UUID OTA_SERVICE = UUID.fromString("00001016-d102-11e1-9b23-00025b00a5a5");
    public static final UUID BOOT_LOADER_SERVICE = UUID.fromString("00001010-d102-11e1-9b23-00025b00a5a5");
    public static final UUID DATA_TRANSFER_CHARACTERISTIC = UUID.fromString("00001014-d102-11e1-9b23-00025b00a5a5");
    public static final UUID TRANSFER_CONTROL_CHARACTERISTIC = UUID.fromString("00001015-d102-11e1-9b23-00025b00a5a5");
    public static final UUID VERSION_CHARACTERISTIC = UUID.fromString("00001011-d102-11e1-9b23-00025b00a5a5");
    public static final UUID CURRENT_APP_CHARACTERISTIC = UUID.fromString("00001013-d102-11e1-9b23-00025b00a5a5");
    public static final UUID KEY_BLOCK_CHARACTERISTIC = UUID.fromString("00001018-d102-11e1-9b23-00025b00a5a5");

    /**
     * Bytes per image chunk (one GATT write).
     */
    public static final int CHUNK_SIZE = 20;
    /**
     * Single-byte values for the transfer-control characteristic: 2 from
     * setTransferControlInProgress, 4 once the last chunk has been sent.
     */
    private static final short TRANSFER_CONTROL_IN_PROGRESS = 2;
    private static final short TRANSFER_CONTROL_COMPLETE = 4;
    /**
     * Values passed to onConnectionStateUpdate; NOT_SUPPORTED means services were discovered but
     * neither update service exists.
     */
    private static final int CONNECTED = 2;
    private static final int DISCONNECTED = 3;
    private static final int NOT_SUPPORTED = -1;

    /**
     * Set only by initialize and cleared by destroy, so getInstance returns null before the first
     * initialize and after destroy.
     */
    private static OtaUpdateManager instance;

    private final Context context;
    private IOtaMessageListener listener;
    private BluetoothGatt gatt;
    private BluetoothGattService otaService;
    /**
     * True only when the update service is missing and the boot-loader service exists. It selects
     * how the version is formatted and what discovery reads first.
     */
    private boolean bootLoader;
    private boolean hostValidation;
    private int applicationOnChip = 1;
    private List<CskeyItem> cskeyList = new ArrayList<>();
    private final List<CskeyItem> mergedCskeyItems = new ArrayList<>();
    private byte[] image;
    /**
     * Index of the next image byte to send; a chunk whose write is refused is rolled back out of
     * it.
     */
    private int bytesSent;
    /**
     * transferInProgress gates every chunk send. chunkRefused means the last chunk write was not
     * accepted and that chunk must be sent again.
     */
    private boolean transferInProgress;
    private boolean chunkRefused;

    private OtaUpdateManager(Context context) {
        // Keeps the application context when there is one, so the long-lived instance does not
        // hold on to an Activity.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized void initialize(Context context) {
        // The first call wins; later calls, with any context, leave the existing instance in place
        // until destroy clears it.
        if (instance == null) {
            instance = new OtaUpdateManager(context);
        }
    }

    public static synchronized OtaUpdateManager getInstance() {
        return instance;
    }

    /**
     * Android runs these callbacks on a Bluetooth binder thread, not the main thread. listener is
     * copied to a local first, so a concurrent destroy cannot null it between the check and the
     * call.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt bluetoothGatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                notifyConnection(CONNECTED);
                // Discovery starts on any connected state; the status argument is not checked.
                bluetoothGatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                notifyConnection(DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt bluetoothGatt, int status) {
            otaService = bluetoothGatt.getService(OTA_SERVICE);
            // Example: a device with both services counts as the application (bootLoader false).
            // One with only the boot-loader service gets bootLoader true, and one with neither
            // leaves otaService null.
            bootLoader = otaService == null && bluetoothGatt.getService(BOOT_LOADER_SERVICE) != null;
            if (bootLoader) {
                otaService = bluetoothGatt.getService(BOOT_LOADER_SERVICE);
            }
            final IOtaMessageListener current = listener;
            if (current == null) {
                return;
            }
            if (otaService == null) {
                current.onConnectionStateUpdate(NOT_SUPPORTED);
            } else if (bootLoader) {
                // The boot-loader tells whether it is ready for an image.
                read(TRANSFER_CONTROL_CHARACTERISTIC);
            } else {
                // The application: its update protocol version, then its configuration blocks
                // (from the build id on); once they are read it can go to its boot-loader.
                State.setReadCsBlockState(null);
                // After the reset to null, this puts the cursor on the first block, BUILD_ID, so
                // every discovery restarts the block reads from the beginning.
                setNextReadCsBlockState();
                read(VERSION_CHARACTERISTIC);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic, int status) {
            // Any read completion retries a refused chunk, even a failed read or one with no
            // listener, since the operation that blocked the write has ended.
            if (transferInProgress && chunkRefused) {
                sendNextImageChunk();
            }
            final IOtaMessageListener current = listener;
            if (current == null || status != BluetoothGatt.GATT_SUCCESS) {
                return;
            }
            if (KEY_BLOCK_CHARACTERISTIC.equals(characteristic.getUuid())) {
                current.onCsBlockData(characteristic.getValue());
            } else if (VERSION_CHARACTERISTIC.equals(characteristic.getUuid()) && bootLoader) {
                // The boot-loader version becomes two uppercase hex digits of the first byte, e.g.
                // 26 gives "1A"; the application's version is the same byte in decimal, "26".
                current.onBootloaderVersionUpdate(String.format("%02X", characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0)));
            } else if (VERSION_CHARACTERISTIC.equals(characteristic.getUuid())) {
                current.onCsrOtaVersionUpdate(String.valueOf(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0)));
            } else if (TRANSFER_CONTROL_CHARACTERISTIC.equals(characteristic.getUuid())) {
                current.onOtaTransferControlStatus(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0).shortValue());
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic, int status) {
            // Status is not checked. A data-transfer acknowledgement sends the next chunk, and
            // while a chunk is refused any write acknowledgement, such as one for the current-app
            // characteristic, resends it.
            if ((DATA_TRANSFER_CHARACTERISTIC.equals(characteristic.getUuid()) || chunkRefused) && transferInProgress) {
                sendNextImageChunk();
            }
        }
    };

    private void notifyConnection(int state) {
        final IOtaMessageListener current = listener;
        if (current != null) {
            current.onConnectionStateUpdate(state);
        }
    }

    // region connection

    public void connect(BluetoothDevice device, IOtaMessageListener listener) {
        // Stored before the device check, so even a null device gets its DISCONNECTED report.
        this.listener = listener;
        if (device == null) {
            notifyConnection(DISCONNECTED);
            return;
        }
        AviOnLogger.i(TAG, "connect " + device.getAddress());
        // autoConnect false requests a direct connection attempt; its outcome arrives through
        // gattCallback.
        gatt = device.connectGatt(context, false, gattCallback);
        if (gatt == null) {
            notifyConnection(DISCONNECTED);
        }
    }

    public void disconnect() {
        // Cleared first, so write acknowledgements that still arrive no longer send chunks.
        transferInProgress = false;
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
        // With otaService null, every characteristic lookup returns null and all reads and writes
        // become no-ops until services are discovered again.
        otaService = null;
    }

    public void destroy(Context context) {
        disconnect();
        listener = null;
        synchronized (OtaUpdateManager.class) {
            // Clears the singleton only while it still points here, so destroying a stale manager
            // leaves a newer one registered.
            if (instance == this) {
                instance = null;
            }
        }
    }

    // endregion

    // region settings

    public void setHostValidation(boolean hostValidation) {
        this.hostValidation = hostValidation;
    }

    public boolean isHostValidation() {
        return hostValidation;
    }

    public void setApplicationOnChip(int application) {
        this.applicationOnChip = application;
        // Recorded even without a connection. The byte written keeps only the low 8 bits, so 257
        // would be sent as 1.
        final BluetoothGattCharacteristic characteristic = characteristic(CURRENT_APP_CHARACTERISTIC);
        if (characteristic != null && gatt != null) {
            characteristic.setValue(new byte[]{(byte) application});
            gatt.writeCharacteristic(characteristic);
        }
        // Reported whether or not the write was issued.
        notifyState(State.OtaState.STATE_OTA_SET_CURRENT_APP);
    }

    public int getApplicationOnChip() {
        return applicationOnChip;
    }

    public List<CskeyItem> getCskeyList() {
        return cskeyList;
    }

    public void setCskeyList(ArrayList<CskeyItem> cskeyList) {
        // A null argument becomes an empty list, so getCskeyList never returns null.
        this.cskeyList = cskeyList != null ? cskeyList : new ArrayList<>();
    }

    public void addMergedCskeyItem(CskeyItem item) {
        mergedCskeyItems.add(item);
    }

    /**
     * Returns the live list, not a copy, so later additions show through.
     */
    public List<CskeyItem> getMergedCskeyItems() {
        return mergedCskeyItems;
    }

    // endregion

    // region configuration blocks

    /**
     * Moves to the next configuration block to read (the first one when none was read yet).
     */
    public void setNextReadCsBlockState() {
        final State.ReadCsBlockState current = State.getReadCsBlockState();
        // Example order: null, BUILD_ID(0), BT_ADDRESS(1), XLST(2), IDENTITY_ROOT(17),
        // ENCRYPTION_ROOT(18), BOOTLOADER_VERSION(19), then null. readNextCsBlock does not advance
        // the cursor, so this must be called between reads.
        State.setReadCsBlockState(current == null ? State.ReadCsBlockState.READ_CS_BLOCK_BUILD_ID : current.next());
    }

    /**
     * Reads the current configuration block; the listener gets it through onCsBlockData.
     */
    public void readNextCsBlock() {
        final State.ReadCsBlockState state = State.getReadCsBlockState();
        if (state == null) {
            // Every block is read: the application can be switched to its boot-loader.
            if (otaService != null && !bootLoader && listener != null) {
                listener.onOtauEnabled(true);
            }
            return;
        }
        notifyState(State.OtaState.STATE_OTA_READ_CS_BLOCK);
        final BluetoothGattCharacteristic characteristic = characteristic(KEY_BLOCK_CHARACTERISTIC);
        if (characteristic != null && gatt != null) {
            // The block's key id goes in as one byte, e.g. 17 for IDENTITY_ROOT; the block data
            // arrives through onCsBlockData.
            characteristic.setValue(new byte[]{(byte) state.valueOf()});
            gatt.readCharacteristic(characteristic);
        }
    }

    public boolean getReadCskeyFromBootloader() {
        // True when the connected service, application or boot-loader, has the key-block
        // characteristic.
        return otaService != null && characteristic(KEY_BLOCK_CHARACTERISTIC) != null;
    }

    public void readCSKeysFromBootloaderService(int keyId, int length) {
        final BluetoothGattCharacteristic characteristic = characteristic(KEY_BLOCK_CHARACTERISTIC);
        if (characteristic != null && gatt != null) {
            // Two bytes, key id then length, each cut to its low 8 bits.
            characteristic.setValue(new byte[]{(byte) keyId, (byte) length});
            gatt.writeCharacteristic(characteristic);
        }
    }

    // endregion

    // region boot-loader

    /**
     * Switches the device to its boot-loader (it restarts, and must be connected again).
     */
    public void enableOTAMode() {
        // Writes current-app value 0 without updating applicationOnChip, unlike
        // setApplicationOnChip.
        write(CURRENT_APP_CHARACTERISTIC, 0);
        notifyState(State.OtaState.STATE_OTA_SET_MODE);
    }

    public boolean getBootloaderSoftwareVersionSupported() {
        // True whenever either update service was found.
        return otaService != null;
    }

    public void readDataTransferCharacteristic() {
        final BluetoothGattCharacteristic characteristic = characteristic(DATA_TRANSFER_CHARACTERISTIC);
        if (characteristic != null && gatt != null) {
            gatt.readCharacteristic(characteristic);
        }
    }

    public void registerBootloaderTransferControlNotifiocation() {
        final BluetoothGattCharacteristic characteristic = characteristic(TRANSFER_CONTROL_CHARACTERISTIC);
        if (characteristic != null && gatt != null) {
            gatt.setCharacteristicNotification(characteristic, true);
        }
    }

    public void readBootloadVersion() {
        final BluetoothGattCharacteristic characteristic = characteristic(VERSION_CHARACTERISTIC);
        if (characteristic != null && gatt != null) {
            gatt.readCharacteristic(characteristic);
        }
    }

    public void readBootloaderSoftwareVersion() {
        readBootloadVersion();
    }

    /**
     * The device is ready to receive the image.
     */
    public void setTransferControlInProgress() {
        final BluetoothGattCharacteristic characteristic = characteristic(TRANSFER_CONTROL_CHARACTERISTIC);
        if (characteristic != null && gatt != null) {
            characteristic.setValue(new byte[]{(byte) TRANSFER_CONTROL_IN_PROGRESS});
            gatt.writeCharacteristic(characteristic);
        }
        notifyState(State.OtaState.STATE_OTA_SET_TRANSFER_CTRL);
    }

    // endregion

    // region image transfer

    /**
     * @return whether the image is usable (not empty)
     */
    public boolean setImageData(byte[] imageData, String btAddress, int crystalTrim, String identityRoot,
                                String encryptionRoot, String bootloaderVersion) {
        if (imageData == null || imageData.length == 0) {
            return false;
        }
        // Copied, so later changes to the caller's array cannot alter the image during the
        // transfer.
        this.image = imageData.clone();
        this.bytesSent = 0;
        this.chunkRefused = false;
        // Arms the transfer without sending; the first chunk goes out only on a sendNextImageChunk
        // call. A null or empty image returns false before touching the previous state.
        this.transferInProgress = true;
        AviOnLogger.i(TAG, "Image of " + image.length + " bytes for " + btAddress);
        return true;
    }

    /**
     * Sends the next chunk of the image; after the last one the transfer is complete.
     */
    public void sendNextImageChunk() {
        final IOtaMessageListener current = listener;
        if (image == null || !transferInProgress) {
            return;
        }
        // Example with a 45-byte image: chunks of 20, 20 and 5 bytes. The acknowledgement of the
        // third finds bytesSent at 45, so it writes the complete byte 4 and stops the transfer.
        if (bytesSent >= image.length) {
            transferInProgress = false;
            write(TRANSFER_CONTROL_CHARACTERISTIC, TRANSFER_CONTROL_COMPLETE);
            notifyState(State.OtaState.STATE_OTA_SET_TRANSFER_COMPLETE);
            return;
        }
        final int length = Math.min(CHUNK_SIZE, image.length - bytesSent);
        final byte[] chunk = new byte[length];
        System.arraycopy(image, bytesSent, chunk, 0, length);
        // Counted before the write: its acknowledgement may come (and send the next chunk) before
        // writeCharacteristic returns.
        bytesSent += length;
        chunkRefused = false;
        final BluetoothGattCharacteristic characteristic = characteristic(DATA_TRANSFER_CHARACTERISTIC);
        boolean written = false;
        if (characteristic != null && gatt != null) {
            characteristic.setValue(chunk);
            written = gatt.writeCharacteristic(characteristic);
        }
        // A write is refused while another GATT operation is pending, or without a connection or
        // characteristic. Rolling back keeps the same bytes for the retry.
        if (!written) {
            // No write acknowledgement will come: the same chunk is sent again once a pending operation completes.
            bytesSent -= length;
            chunkRefused = true;
            return;
        }
        if (current != null) {
            // For the 45-byte image, the first chunk reports 20 * 100 / 45 = 44 percent, with 20
            // bytes sent and 25 remaining.
            current.onOtaProgressUpdate(bytesSent * 100 / image.length, bytesSent, image.length - bytesSent);
        }
    }

    public int getBytesSent() {
        return bytesSent;
    }

    // endregion

    private void read(UUID uuid) {
        final BluetoothGattCharacteristic characteristic = characteristic(uuid);
        if (characteristic != null && gatt != null) {
            gatt.readCharacteristic(characteristic);
        }
    }

    /**
     * Only the low 8 bits of value are sent.
     */
    private void write(UUID uuid, int value) {
        final BluetoothGattCharacteristic characteristic = characteristic(uuid);
        if (characteristic != null && gatt != null) {
            characteristic.setValue(new byte[]{(byte) value});
            gatt.writeCharacteristic(characteristic);
        }
    }

    private BluetoothGattCharacteristic characteristic(UUID uuid) {
        return otaService != null ? otaService.getCharacteristic(uuid) : null;
    }

    private void notifyState(State.OtaState state) {
        final IOtaMessageListener current = listener;
        if (current != null) {
            current.onOtaStateUpdate(state);
        }
    }
}
