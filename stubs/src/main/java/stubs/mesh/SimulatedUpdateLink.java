package stubs.mesh;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the update (OTA) GATT server of a {@link SimulatedDevice}: what the phone reaches
 * over a direct Bluetooth link while the device is out of the mesh for a firmware update (after
 * the mesh OTA command). No radio: the test hands this link the phone's GATT connection to the
 * device's address (its services and the callback it answers through, see {@link #open}).
 * <p>
 * Application mode (service 0x1016): the update protocol version (characteristic 0x1011), the
 * configuration blocks (0x1018: the phone sets the block id and reads the block) and the
 * application to run (0x1013: 0 restarts the device in its boot-loader, for the next connection).
 * Boot-loader mode (service 0x1010): its version (0x1011), the transfer control (0x1015: 1 ready,
 * 2 in progress, 4 complete, 5 failed) and the image chunks (0x1014, at most 20 bytes each, taken
 * only while the transfer is in progress). When the phone marks the transfer complete the image
 * is checked: it must be the firmware of this device's product ("FW vendor-product x.y.z" at its
 * head). A good image makes the device restart with that version and come back to the mesh; a bad
 * one fails the transfer and the device stays in its boot-loader.
 * UUIDs and value layouts are those the app's OtaUpdateManager uses.
 */
public final class SimulatedUpdateLink {
    public static final UUID APPLICATION_SERVICE = uuid(0x1016);
    public static final UUID BOOT_LOADER_SERVICE = uuid(0x1010);
    public static final UUID VERSION = uuid(0x1011);
    public static final UUID CURRENT_APP = uuid(0x1013);
    public static final UUID DATA_TRANSFER = uuid(0x1014);
    public static final UUID TRANSFER_CONTROL = uuid(0x1015);
    public static final UUID KEY_BLOCK = uuid(0x1018);

    public static final int TRANSFER_READY = 1;
    public static final int TRANSFER_IN_PROGRESS = 2;
    public static final int TRANSFER_COMPLETE = 4;
    public static final int TRANSFER_FAILED = 5;

    private static final int PROTOCOL_VERSION = 6;
    private static final int BUILD_ID = 10;
    private static final int CRYSTAL_TRIM = 0x20;
    private static final int MAX_CHUNK = 20;
    private static final Pattern HEADER = Pattern.compile("FW (\\d+)-(\\d+) (\\d+)\\.(\\d+)\\.(\\d+)\n");

    private final SimulatedDevice device;
    private boolean bootLoader;
    private int transferControl = TRANSFER_READY;
    private int applicationToRun = 1;
    private int bootLoaderVersion = 0x50;
    private ByteArrayOutputStream image = new ByteArrayOutputStream();
    private int connections;

    SimulatedUpdateLink(SimulatedDevice device) {
        this.device = device;
    }

    private static UUID uuid(int shortId) {
        return UUID.fromString(String.format(Locale.US, "%08x-d102-11e1-9b23-00025b00a5a5", shortId));
    }

    // region state (for tests)

    public synchronized boolean isBootLoader() {
        return bootLoader;
    }

    public synchronized int getTransferControl() {
        return transferControl;
    }

    /**
     * @return the image bytes received in the current (or last) transfer
     */
    public synchronized int getReceivedBytes() {
        return image.size();
    }

    public synchronized void setBootLoaderVersion(int bootLoaderVersion) {
        this.bootLoaderVersion = bootLoaderVersion & 0xFF;
    }

    /**
     * @return how many GATT connections the phone opened to the device while it was updating
     */
    public synchronized int getConnections() {
        return connections;
    }

    // endregion

    /**
     * The services a connection made now finds: those of the current mode while the device is
     * updating, none otherwise.
     */
    public synchronized List<BluetoothGattService> getServices() {
        if (!device.isUpdating()) {
            return Collections.emptyList();
        }
        final List<BluetoothGattService> services = new ArrayList<>();
        if (bootLoader) {
            final BluetoothGattService service = new BluetoothGattService(BOOT_LOADER_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            service.addCharacteristic(characteristic(VERSION, bootLoaderVersion));
            service.addCharacteristic(characteristic(CURRENT_APP, applicationToRun));
            service.addCharacteristic(characteristic(TRANSFER_CONTROL, transferControl));
            service.addCharacteristic(characteristic(DATA_TRANSFER));
            services.add(service);
        } else {
            final BluetoothGattService service = new BluetoothGattService(APPLICATION_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            service.addCharacteristic(characteristic(VERSION, PROTOCOL_VERSION));
            service.addCharacteristic(characteristic(CURRENT_APP, 1));
            service.addCharacteristic(characteristic(KEY_BLOCK));
            services.add(service);
        }
        return services;
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid, int... value) {
        final BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        final byte[] bytes = new byte[value.length];
        for (int i = 0; i < value.length; i++) {
            bytes[i] = (byte) value[i];
        }
        characteristic.setValue(bytes);
        return characteristic;
    }

    /**
     * The phone opened a GATT connection to the device: while the device is updating it accepts
     * it (the phone hears it connected once its call returned).
     *
     * @param gatt the phone's connection
     * @param app  the callback the phone gave for it
     * @return the callback the connection must call instead: it runs the device's side of every
     * read and write, then tells the phone's callback
     */
    public BluetoothGattCallback open(BluetoothGatt gatt, BluetoothGattCallback app) {
        if (device.isUpdating()) {
            synchronized (this) {
                connections++;
            }
            new Handler(Looper.getMainLooper()).post(gatt::connect);
        }
        return new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
                final byte[] answer = read(characteristic.getUuid(), value);
                characteristic.setValue(answer);
                app.onCharacteristicRead(g, characteristic, answer, status);
            }

            @Override
            @SuppressWarnings("deprecation")
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                onCharacteristicRead(g, characteristic, characteristic.getValue(), status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                final boolean taken = write(characteristic.getUuid(), characteristic.getValue());
                app.onCharacteristicWrite(g, characteristic, taken ? status : BluetoothGatt.GATT_FAILURE);
            }
        };
    }

    /**
     * @param request the characteristic's value when the phone read it (a block id for KEY_BLOCK)
     */
    synchronized byte[] read(UUID characteristic, byte[] request) {
        if (VERSION.equals(characteristic)) {
            return new byte[]{(byte) (bootLoader ? bootLoaderVersion : PROTOCOL_VERSION)};
        }
        if (TRANSFER_CONTROL.equals(characteristic)) {
            return new byte[]{(byte) transferControl};
        }
        if (KEY_BLOCK.equals(characteristic) && !bootLoader && request != null && request.length > 0) {
            return configurationBlock(request[0] & 0xFF);
        }
        return new byte[0];
    }

    /**
     * The configuration block with this key id, as the device stores it (multi-byte numbers and
     * the address least significant byte first).
     */
    private byte[] configurationBlock(int keyId) {
        switch (keyId) {
            case 0:
                return new byte[]{BUILD_ID, 0};
            case 1: {
                final String mac = device.getMacAddress();
                final byte[] address = new byte[6];
                for (int i = 0; i < 6; i++) {
                    address[5 - i] = (byte) Integer.parseInt(mac.substring(2 * i, 2 * i + 2), 16);
                }
                return address;
            }
            case 2:
                return new byte[]{CRYSTAL_TRIM, 0};
            case 17:
            case 18: {
                final byte[] root = new byte[16];
                for (int i = 0; i < root.length; i++) {
                    root[i] = (byte) (keyId * 16 + i);
                }
                return root;
            }
            case 19:
                return new byte[]{(byte) bootLoaderVersion, 0};
            default:
                return new byte[0];
        }
    }

    /**
     * @return whether the device took the value
     */
    boolean write(UUID characteristic, byte[] value) {
        if (value == null || value.length == 0) {
            return false;
        }
        final int first = value[0] & 0xFF;
        synchronized (this) {
            if (CURRENT_APP.equals(characteristic)) {
                if (!bootLoader) {
                    // 0: restart in the boot-loader.
                    bootLoader = first == 0;
                } else {
                    applicationToRun = first;
                }
                return true;
            }
            if (!bootLoader) {
                return false;
            }
            if (DATA_TRANSFER.equals(characteristic)) {
                if (transferControl != TRANSFER_IN_PROGRESS || value.length > MAX_CHUNK) {
                    return false;
                }
                image.write(value, 0, value.length);
                return true;
            }
            if (!TRANSFER_CONTROL.equals(characteristic)) {
                return false;
            }
            if (first == TRANSFER_IN_PROGRESS) {
                image = new ByteArrayOutputStream();
                transferControl = TRANSFER_IN_PROGRESS;
                return true;
            }
            if (first != TRANSFER_COMPLETE || transferControl != TRANSFER_IN_PROGRESS) {
                return false;
            }
        }
        return finishTransfer();
    }

    /**
     * Checks the received image; a good one is installed and the device restarts with it.
     */
    private boolean finishTransfer() {
        final int[] version;
        synchronized (this) {
            version = versionOf(image.toByteArray());
            transferControl = version != null ? TRANSFER_COMPLETE : TRANSFER_FAILED;
            if (version == null) {
                return false;
            }
            bootLoader = false;
        }
        device.restartWithFirmware(version[0], version[1], version[2]);
        return true;
    }

    /**
     * @return the version of the image when it is a firmware of this device's product, else null
     */
    private int[] versionOf(byte[] data) {
        final String head = new String(data, 0, Math.min(data.length, 40), StandardCharsets.US_ASCII);
        final Matcher matcher = HEADER.matcher(head);
        if (!matcher.lookingAt() || Integer.parseInt(matcher.group(1)) != device.getVendor()
                || Integer.parseInt(matcher.group(2)) != device.getProduct()) {
            return null;
        }
        return new int[]{Integer.parseInt(matcher.group(3)), Integer.parseInt(matcher.group(4)),
                Integer.parseInt(matcher.group(5))};
    }
}
