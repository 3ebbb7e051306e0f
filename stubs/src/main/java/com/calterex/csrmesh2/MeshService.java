package com.calterex.csrmesh2;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.ParcelUuid;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.UUID;

import stubs.mesh.MeshNetwork;
import stubs.mesh.SimulatedDevice;

/**
 * Stand-in for the mesh library's MeshService (the library is not served; see
 * stubs/mesh/README.md). It does what the app asks of the library, over the plain device
 * stand-in {@link MeshNetwork} instead of a radio: it connects to a bridge device of the network,
 * delivers the app's data-model blocks to the devices they address and hands every answer, every
 * discovered unclaimed device and every state change to the app's Handler as the library would
 * ({@code Message.what} codes and Bundle keys as CSRMeshServiceGateway reads them).
 */
public class MeshService extends Service {
    public static final int MESSAGE_BRIDGE_CONNECTED = 1;
    public static final int MESSAGE_BRIDGE_DISCONNECTED = 2;
    public static final int MESSAGE_DISCONNECTED = 3;
    public static final int MESSAGE_CONNECT_TIMEOUT = 5;
    public static final int MESSAGE_DEVICE_DISCOVERED = 101;
    public static final int MESSAGE_DEVICE_ASSOCIATED = 102;
    public static final int MESSAGE_TIMEOUT = 201;
    public static final int MESSAGE_RECEIVE_STREAM_DATA = 213;
    public static final int MESSAGE_RECEIVE_BLOCK_DATA = 214;
    public static final int MESSAGE_RECEIVE_STREAM_DATA_END = 215;
    public static final int MESSAGE_PACKET_NOT_SENT = 226;

    public static final String EXTRA_DEVICE_ADDRESS = "DEVICEADDRESS";
    public static final String EXTRA_UUID = "UUID";
    public static final String EXTRA_DEVICE_ID = "DEVICEID";
    public static final String EXTRA_DATA = "DATA";
    public static final String EXTRA_DATA_SQN = "DATASQN";
    public static final String EXTRA_DATA_LENGTH = "DATALENGTH";
    public static final String EXTRA_EXPECTED_MESSAGE = "EXPECTEDMESSAGE";

    /**
     * Bytes of a data stream per chunk.
     */
    private static final int STREAM_CHUNK_SIZE = 8;
    /**
     * Answers up to this length go back as one block; longer ones as a data stream.
     */
    private static final int MAX_BLOCK_SIZE = 10;
    /**
     * A GATT connection is never instant: the bridge's answer comes after the radio's handshake.
     */
    private static final long GATT_HANDSHAKE_MILLIS = 100;

    private static volatile MeshService runningService;

    private final IBinder binder = new LocalBinder();
    private final MeshNetwork network = MeshNetwork.get();

    private Handler appHandler;
    private LeScanCallback leScanCallback;
    private volatile SimulatedDevice bridge;
    private String passPhrase;
    private byte ttl = 50;
    private long scanPeriod;
    private boolean bluetoothBearerEnabled;
    private boolean listeningMode;
    private boolean continuousScan;
    private boolean discovery;
    private int advertsProcessed;

    public class LocalBinder extends Binder {
        public MeshService getService() {
            return MeshService.this;
        }
    }

    /**
     * @return the created, not yet destroyed service, or null
     */
    public static MeshService getRunningService() {
        return runningService;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        runningService = this;
        network.attach(this);
    }

    @Override
    public void onDestroy() {
        network.detach(this);
        if (runningService == this) {
            runningService = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (runningService == null) {
            runningService = this;
            network.attach(this);
        }
        return binder;
    }

    // region settings

    public void setHandler(Handler handler) {
        this.appHandler = handler;
    }

    public void setLeScanCallback(LeScanCallback callback) {
        this.leScanCallback = callback;
    }

    public void setBluetoothBearerEnabled() {
        this.bluetoothBearerEnabled = true;
    }

    public void setMeshListeningMode(boolean listening, boolean relay) {
        this.listeningMode = listening || relay;
    }

    public void setScanPeriod(long millis) {
        this.scanPeriod = millis;
    }

    public void setTTL(byte ttl) {
        this.ttl = ttl;
    }

    public byte getTTL() {
        return ttl;
    }

    public void setNetworkPassPhrase(String passPhrase) {
        this.passPhrase = passPhrase;
    }

    public String getNetworkPassPhrase() {
        return passPhrase;
    }

    public void setContinuousScanEnabled(boolean enabled) {
        this.continuousScan = enabled;
    }

    public boolean isContinuousScanEnabled() {
        return continuousScan;
    }

    /**
     * Discovery on: every unclaimed device in range is reported (and devices added later while
     * it is on).
     */
    public void setDeviceDiscoveryFilterEnabled(boolean enabled) {
        this.discovery = enabled;
        if (enabled) {
            for (SimulatedDevice device : network.getUnclaimedDevicesInRange()) {
                deviceDiscovered(device);
            }
        }
    }

    public boolean isDiscoveryEnabled() {
        return discovery;
    }

    // endregion

    // region bridge

    /**
     * Connects to the device with this address when it is in the network and in range.
     */
    public void connectBridge(BluetoothDevice device) {
        final SimulatedDevice found = device != null ? network.findByAddress(device.getAddress()) : null;
        if (found == null || !found.isInRange() || found.isUpdating()) {
            bridge = null;
            post(MESSAGE_CONNECT_TIMEOUT, new Bundle());
            return;
        }
        bridge = found;
        final Bundle data = new Bundle();
        data.putString(EXTRA_DEVICE_ADDRESS, device.getAddress());
        new Thread(() -> {
            try {
                Thread.sleep(GATT_HANDSHAKE_MILLIS);
            } catch (InterruptedException e) {
                return;
            }
            if (bridge == found) {
                post(MESSAGE_BRIDGE_CONNECTED, data);
            }
        }, "MeshService-gatt").start();
    }

    public void disconnectBridge() {
        bridge = null;
        post(MESSAGE_DISCONNECTED, new Bundle());
    }

    public boolean isBridgeConnected() {
        return bridge != null;
    }

    public SimulatedDevice getBridge() {
        return bridge;
    }

    /**
     * The network tells the service that the bridge device went away.
     */
    public void bridgeLost(SimulatedDevice device) {
        if (bridge != null && bridge == device) {
            bridge = null;
            final Bundle data = new Bundle();
            data.putString(EXTRA_DEVICE_ADDRESS, device.getBluetoothAddress());
            post(MESSAGE_BRIDGE_DISCONNECTED, data);
        }
    }

    // endregion

    // region claiming

    /**
     * The short hash the library identifies an unclaimed device by: the first four bytes of the
     * SHA-256 of its UUID, as a non-negative int.
     */
    public static int getDeviceHashFromUuid(UUID uuid) {
        try {
            final byte[] bytes = ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits())
                    .putLong(uuid.getLeastSignificantBits()).array();
            final byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
            return ByteBuffer.wrap(digest, 0, 4).getInt() & 0x7FFFFFFF;
        } catch (NoSuchAlgorithmException e) {
            return uuid.hashCode() & 0x7FFFFFFF;
        }
    }

    /**
     * Claims the unclaimed device with this hash under the device id; the app hears
     * {@link #MESSAGE_DEVICE_ASSOCIATED}, or {@link #MESSAGE_TIMEOUT} when no such device answers.
     */
    public void associateDevice(int deviceHash, int networkId, boolean authenticate, int deviceId) {
        final SimulatedDevice device = network.findUnclaimedByHash(deviceHash);
        if (device == null || !device.isInRange()) {
            final Bundle data = new Bundle();
            data.putInt(EXTRA_EXPECTED_MESSAGE, MESSAGE_DEVICE_ASSOCIATED);
            post(MESSAGE_TIMEOUT, data);
            return;
        }
        device.claim(deviceId, passPhrase);
        final Bundle data = new Bundle();
        data.putInt(EXTRA_DEVICE_ID, deviceId);
        post(MESSAGE_DEVICE_ASSOCIATED, data);
    }

    void deviceDiscovered(SimulatedDevice device) {
        final Bundle data = new Bundle();
        data.putParcelable(EXTRA_UUID, new ParcelUuid(device.getUuid()));
        post(MESSAGE_DEVICE_DISCOVERED, data);
    }

    /**
     * The network tells the service a device was added.
     */
    public void deviceAdded(SimulatedDevice device) {
        if (discovery && !device.isClaimed() && device.isInRange()) {
            deviceDiscovered(device);
        }
    }

    boolean resetDevice(int deviceId) {
        if (bridge == null) {
            post(MESSAGE_PACKET_NOT_SENT, new Bundle());
            return false;
        }
        return network.resetDevice(deviceId, passPhrase);
    }

    // endregion

    // region data

    /**
     * Feeds an advertisement the app scanned to the mesh (the stand-in has no radio: devices are
     * reached through the network).
     */
    public void processMeshAdvert(BluetoothDevice device, byte[] scanRecord, int rssi) {
        advertsProcessed++;
    }

    public int getAdvertsProcessed() {
        return advertsProcessed;
    }

    /**
     * Delivers a data-model block to the devices it addresses and hands their answers to the app.
     */
    boolean sendData(int deviceId, byte[] body, boolean stream) {
        if (bridge == null) {
            post(MESSAGE_PACKET_NOT_SENT, new Bundle());
            return false;
        }
        final List<MeshNetwork.Answer> answers = network.deliver(deviceId, body, passPhrase);
        for (MeshNetwork.Answer answer : answers) {
            deliverToApp(answer.deviceId, answer.data);
        }
        return true;
    }

    /**
     * Hands a device's message to the app: one block, or a data stream when it is long.
     */
    public void deliverToApp(int deviceId, byte[] data) {
        if (data.length <= MAX_BLOCK_SIZE) {
            final Bundle bundle = new Bundle();
            bundle.putInt(EXTRA_DEVICE_ID, deviceId);
            bundle.putByteArray(EXTRA_DATA, data);
            post(MESSAGE_RECEIVE_BLOCK_DATA, bundle);
            return;
        }
        // The head goes as a block (it opens the stream), the rest as numbered chunks.
        final byte[] head = new byte[MAX_BLOCK_SIZE];
        System.arraycopy(data, 0, head, 0, MAX_BLOCK_SIZE);
        final Bundle headBundle = new Bundle();
        headBundle.putInt(EXTRA_DEVICE_ID, deviceId);
        headBundle.putByteArray(EXTRA_DATA, head);
        post(MESSAGE_RECEIVE_BLOCK_DATA, headBundle);
        int sequence = 0;
        for (int offset = MAX_BLOCK_SIZE; offset < data.length; offset += STREAM_CHUNK_SIZE) {
            final int length = Math.min(STREAM_CHUNK_SIZE, data.length - offset);
            final byte[] chunk = new byte[length];
            System.arraycopy(data, offset, chunk, 0, length);
            sequence += 1;
            final Bundle chunkBundle = new Bundle();
            chunkBundle.putInt(EXTRA_DEVICE_ID, deviceId);
            chunkBundle.putInt(EXTRA_DATA_SQN, sequence);
            chunkBundle.putByteArray(EXTRA_DATA, chunk);
            post(MESSAGE_RECEIVE_STREAM_DATA, chunkBundle);
        }
        final Bundle end = new Bundle();
        end.putInt(EXTRA_DEVICE_ID, deviceId);
        end.putInt(EXTRA_DATA_LENGTH, data.length);
        post(MESSAGE_RECEIVE_STREAM_DATA_END, end);
    }

    // endregion

    private void post(int what, Bundle data) {
        final Handler handler = appHandler;
        if (handler == null) {
            return;
        }
        final Message message = handler.obtainMessage(what);
        message.setData(data);
        handler.sendMessage(message);
    }

    public boolean isBluetoothBearerEnabled() {
        return bluetoothBearerEnabled;
    }

    public boolean isListeningMode() {
        return listeningMode;
    }

    public long getScanPeriod() {
        return scanPeriod;
    }
}
