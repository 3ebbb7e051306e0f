package stubs.mesh;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import com.calterex.csrmesh2.MeshService;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the physical mesh: the devices in radio range of the phone (see README.md). The
 * mesh library stand-in ({@link MeshService}) delivers the app's messages here; each device that
 * a message addresses handles it and may answer. Tests add devices, change them (range, power)
 * and read their state.
 */
public final class MeshNetwork {
    private static final MeshNetwork INSTANCE = new MeshNetwork();

    /**
     * A device's answer to a message.
     */
    public static final class Answer {
        public final int deviceId;
        public final byte[] data;

        Answer(int deviceId, byte[] data) {
            this.deviceId = deviceId;
            this.data = data;
        }
    }

    private final List<SimulatedDevice> devices = new ArrayList<>();
    private final List<byte[]> deliveredMessages = new ArrayList<>();
    private MeshService service;

    private MeshNetwork() {
    }

    public static MeshNetwork get() {
        return INSTANCE;
    }

    /**
     * Removes every device and forgets the traffic (between tests).
     */
    public synchronized void reset() {
        devices.clear();
        deliveredMessages.clear();
    }

    public synchronized void attach(MeshService meshService) {
        this.service = meshService;
    }

    public synchronized void detach(MeshService meshService) {
        if (this.service == meshService) {
            this.service = null;
        }
    }

    public synchronized MeshService getService() {
        return service;
    }

    // region devices

    public SimulatedDevice addDevice(SimulatedDevice device) {
        final MeshService meshService;
        synchronized (this) {
            devices.add(device);
            device.setNetwork(this);
            meshService = service;
        }
        if (meshService != null) {
            meshService.deviceAdded(device);
        }
        return device;
    }

    /**
     * Adds an unclaimed device, as it comes out of its box.
     */
    public SimulatedDevice addUnclaimedDevice(int vendor, int product, String macAddress) {
        return addDevice(new SimulatedDevice(vendor, product, macAddress));
    }

    /**
     * Adds a device already claimed under this id (accepting any network key).
     */
    public SimulatedDevice addClaimedDevice(int deviceId, int vendor, int product, String macAddress) {
        final SimulatedDevice device = new SimulatedDevice(vendor, product, macAddress);
        device.claim(deviceId, null);
        return addDevice(device);
    }

    public void removeDevice(SimulatedDevice device) {
        final MeshService meshService;
        synchronized (this) {
            devices.remove(device);
            meshService = service;
        }
        if (meshService != null) {
            meshService.bridgeLost(device);
        }
    }

    public synchronized List<SimulatedDevice> getDevices() {
        return new ArrayList<>(devices);
    }

    public synchronized SimulatedDevice findById(int deviceId) {
        for (SimulatedDevice device : devices) {
            if (device.isClaimed() && device.getDeviceId() == deviceId) {
                return device;
            }
        }
        return null;
    }

    public synchronized SimulatedDevice findByAddress(String address) {
        if (address == null) {
            return null;
        }
        final String wanted = address.replace(":", "").toUpperCase(Locale.US);
        for (SimulatedDevice device : devices) {
            if (device.getMacAddress().equals(wanted)) {
                return device;
            }
        }
        return null;
    }

    public synchronized SimulatedDevice findUnclaimedByHash(int hash) {
        for (SimulatedDevice device : devices) {
            if (!device.isClaimed() && MeshService.getDeviceHashFromUuid(device.getUuid()) == hash) {
                return device;
            }
        }
        return null;
    }

    public synchronized List<SimulatedDevice> getUnclaimedDevicesInRange() {
        final List<SimulatedDevice> result = new ArrayList<>();
        for (SimulatedDevice device : devices) {
            if (!device.isClaimed() && device.isInRange()) {
                result.add(device);
            }
        }
        return result;
    }

    // endregion

    // region radio

    /**
     * Switches the phone's Bluetooth on (under Robolectric the adapter starts off).
     */
    public static void switchBluetoothOn() {
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null && !adapter.isEnabled()) {
            adapter.enable();
        }
    }

    /**
     * The scan result the phone gets when it hears this device's advertisement, to hand to the
     * app's scan callback.
     */
    public static ScanResult scanResultFor(SimulatedDevice device, int rssi) {
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        final BluetoothDevice bluetoothDevice = adapter.getRemoteDevice(device.getBluetoothAddress());
        try {
            // ScanRecord.parseFromBytes is public in the platform but hidden from the SDK stubs.
            final Method parse = ScanRecord.class.getMethod("parseFromBytes", byte[].class);
            final ScanRecord record = (ScanRecord) parse.invoke(null, (Object) device.getAdvertisement());
            return new ScanResult(bluetoothDevice, record, rssi, System.nanoTime());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No ScanRecord parser", e);
        }
    }

    // endregion

    // region traffic

    /**
     * Every message body delivered so far, in order.
     */
    public synchronized List<byte[]> getDeliveredMessages() {
        return new ArrayList<>(deliveredMessages);
    }

    /**
     * Delivers a data-model message to every device in range that it addresses.
     *
     * @param target  a device id, a group id, a scene id or 0 (every device)
     * @param body    [verb, noun, group(2), message id, values...]
     * @param network the network key the message was sent under
     * @return the answers, in device order
     */
    public List<Answer> deliver(int target, byte[] body, String network) {
        final List<SimulatedDevice> receivers = new ArrayList<>();
        synchronized (this) {
            deliveredMessages.add(body.clone());
            for (SimulatedDevice device : devices) {
                if (device.isInRange() && !device.isUpdating() && device.understands(network) && device.isAddressedBy(target, body)) {
                    receivers.add(device);
                }
            }
        }
        final List<Answer> answers = new ArrayList<>();
        for (SimulatedDevice device : receivers) {
            for (byte[] data : device.handle(target, body)) {
                answers.add(new Answer(device.getDeviceId(), data));
            }
        }
        return answers;
    }

    /**
     * A device resets (leaves the network) when the reset reaches it.
     */
    public boolean resetDevice(int deviceId, String network) {
        final SimulatedDevice device = findById(deviceId);
        if (device == null || !device.isInRange() || !device.understands(network)) {
            return false;
        }
        device.reset();
        return true;
    }

    /**
     * A device sends a message nobody asked for (a pushed state, a wake-up).
     */
    void push(SimulatedDevice device, byte[] data) {
        final MeshService meshService = getService();
        if (meshService != null && meshService.isBridgeConnected() && device.isInRange()) {
            meshService.deliverToApp(device.getDeviceId(), data);
        }
    }

    // endregion
}
