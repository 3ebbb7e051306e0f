/*
 * Holds one device's identity (vendor, product, a MAC address normalised to twelve upper-case hex
 * digits, and a UUID built from them) and the state that mesh messages change. MeshNetwork picks
 * receivers with understands and isAddressedBy, then calls handle, which records the body,
 * dispatches on its verb and returns answers only when the message id is non-zero. Table nouns
 * keep an entry's rows under key, key + 32 and key + 64; capacity counts entries by key modulo 32,
 * and a per-noun cursor lets a key-0 read return the next row. setInRange and the pushes call the
 * network after releasing the device lock.
 */
package stubs.mesh;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Stand-in for one mesh device (light, sensor, controller or remote-access bridge; see
 * README.md). It keeps the state the app's commands set and answers from that state.
 * <p>
 * Messages: [0] verb, [1] noun, [2..3] group, [4] message id, [5...] values. A message with a
 * non-zero id is answered with [verb, noun, id, values...]: writes, inserts, deletes and
 * truncates with a result code (0 success, 1 fail, 3 duplicate, 4 out of memory), reads with the
 * stored values, counts with [count, capacity], pings with
 * [major, minor, patch, flags, vendor (2, big-endian), product].
 */
public class SimulatedDevice {
    // verbs
    public static final int WRITE = 0;
    public static final int READ = 1;
    public static final int INSERT = 2;
    public static final int TRUNCATE = 3;
    public static final int COUNT = 4;
    public static final int DELETE = 5;
    public static final int PING = 6;
    public static final int SYNC = 7;
    public static final int OTA = 8;
    public static final int PUSH = 11;
    public static final int SCAN_WIFI = 12;
    public static final int CANCEL_DATASTREAM = 13;
    public static final int UPDATE = 16;
    public static final int DISCONNECT_OTA = 18;
    // nouns
    public static final int GROUPS = 0x03;
    public static final int SUNRISE_SUNSET = 0x06;
    public static final int SCHEDULE = 0x07;
    public static final int COUNTDOWN = 0x09;
    public static final int DIMMING = 0x0A;
    public static final int DIMMING_TABLE = 0x11;
    public static final int DATE = 0x15;
    public static final int TIME = 0x16;
    public static final int FADE_TIME = 0x19;
    public static final int ASSOCIATION = 0x1B;
    public static final int WAKE_STATUS = 0x1C;
    public static final int COLOR = 0x1D;
    public static final int CONFIG = 0x1E;
    public static final int ASSOCIATED_WIFI_NETWORK = 0x20;
    public static final int ASSOCIATED_WIFI_NETWORK_STATUS = 0x21;
    public static final int SCENES = 0x22;
    public static final int SCHEDULE_2 = 0x23;
    public static final int RAB_IP = 0x24;
    public static final int RAB_ENV = 0x25;
    public static final int FIRMWARE_VERSION = 0x28;
    public static final int ASSOCIATION_2 = 0x30;
    public static final int NONE = 0xFF;
    // result codes
    public static final int SUCCESS = 0;
    public static final int FAIL = 1;
    public static final int DUPLICATE = 3;
    public static final int OUT_OF_MEMORY = 4;
    // configuration registers with a meaning of their own
    public static final int CONFIG_MAC_ADDRESS = 46;
    public static final int CONFIG_OTA_MODE = 0x11;
    /**
     * Table rows of one entry: the entry's key, key + 32 and key + 64.
     */
    private static final int ROW_STEP = 32;
    private static final int ALL_MICROCONTROLLERS = 8;

    private final int vendor;
    private final int product;
    private final String macAddress;
    private final UUID uuid;

    private MeshNetwork network;
    private int deviceId;
    private boolean claimed;
    private String networkKey;
    private boolean inRange = true;

    private int dimLevel;
    private int lastOnLevel = 255;
    private byte[] color = {0, 0, 0, 0, 0};
    private int fadeTime;
    private int[] countdown;
    private boolean otaMode;
    private boolean updating;
    private SimulatedUpdateLink updateLink;
    private long clockOffsetMillis;
    private boolean dateSet;
    private boolean timeSet;
    private final Map<Integer, byte[]> configuration = new TreeMap<>();
    private final Map<Integer, int[]> firmware = new TreeMap<>();
    private final Set<Integer> groups = new LinkedHashSet<>();
    private final Map<Integer, Map<Integer, int[]>> tables = new HashMap<>();
    private final List<int[]> legacySchedules = new ArrayList<>();
    private final Map<Integer, int[]> legacyAssociations = new TreeMap<>();
    private final Map<Integer, int[]> sunriseSunset = new TreeMap<>();
    private final List<int[]> dimmingTable = new ArrayList<>();
    private final Map<Integer, Integer> readCursors = new HashMap<>();
    private final Map<Integer, Integer> capacities = new HashMap<>();
    private final List<byte[]> received = new ArrayList<>();
    private String ipAddress = "0.0.0.0";
    private final Map<String, int[]> wifiNetworks = new LinkedHashMap<>();

    /**
     * @param vendor     the vendor code (2 bytes)
     * @param product    the product code (1 byte)
     * @param macAddress the Bluetooth address, with or without colons
     */
    public SimulatedDevice(int vendor, int product, String macAddress) {
        this.vendor = vendor & 0xFFFF;
        this.product = product & 0xFF;
        this.macAddress = macAddress.replace(":", "").toUpperCase(Locale.US);
        if (!this.macAddress.matches("[0-9A-F]{12}")) {
            throw new IllegalArgumentException("Not a MAC address: " + macAddress);
        }
        this.uuid = buildUuid(this.vendor, this.product, this.macAddress);
        firmware.put(0, new int[]{1, 0, 0});
        capacities.put(SCENES, 32);
        capacities.put(SCHEDULE_2, 16);
        capacities.put(ASSOCIATION_2, 16);
        capacities.put(GROUPS, 16);
        capacities.put(SCHEDULE, 16);
    }

    /**
     * The UUID a device advertises: the product code at byte 6 of the most significant half; the
     * vendor code and the MAC address as the least significant half.
     */
    private static UUID buildUuid(int vendor, int product, String mac) {
        final ByteBuffer msb = ByteBuffer.allocate(8);
        msb.putInt(0xA1F0_0000 | product);
        msb.putShort((short) 0x4000);
        msb.put((byte) product);
        msb.put((byte) 0x01);
        final ByteBuffer lsb = ByteBuffer.allocate(8);
        lsb.putShort((short) vendor);
        for (int i = 0; i < 12; i += 2) {
            lsb.put((byte) Integer.parseInt(mac.substring(i, i + 2), 16));
        }
        msb.flip();
        lsb.flip();
        return new UUID(msb.getLong(), lsb.getLong());
    }

    void setNetwork(MeshNetwork network) {
        this.network = network;
    }

    // region identity and presence

    public UUID getUuid() {
        return uuid;
    }

    public int getVendor() {
        return vendor;
    }

    public int getProduct() {
        return product;
    }

    /**
     * @return twelve upper-case hex digits
     */
    public String getMacAddress() {
        return macAddress;
    }

    /**
     * @return "AA:BB:CC:DD:EE:FF"
     */
    public String getBluetoothAddress() {
        final StringBuilder builder = new StringBuilder();
        for (int i = 0; i < 12; i += 2) {
            if (i > 0) {
                builder.append(':');
            }
            builder.append(macAddress, i, i + 2);
        }
        return builder.toString();
    }

    /**
     * The advertisement of a device that can act as a bridge: the flags, the mesh service UUID
     * 0xFEF1 and the manufacturer tag 0x01C9.
     */
    public byte[] getAdvertisement() {
        return new byte[]{2, 0x01, 0x06, 3, 0x03, (byte) 0xF1, (byte) 0xFE, 3, (byte) 0xFF, 0x01, (byte) 0xC9, 0};
    }

    public synchronized int getDeviceId() {
        return deviceId;
    }

    public synchronized boolean isClaimed() {
        return claimed;
    }

    public synchronized String getNetworkKey() {
        return networkKey;
    }

    public synchronized void claim(int deviceId, String networkKey) {
        this.deviceId = deviceId;
        this.networkKey = networkKey;
        this.claimed = true;
    }

    /**
     * Back to factory state: unclaimed, no groups, scenes, schedules or associations.
     */
    public synchronized void reset() {
        claimed = false;
        deviceId = 0;
        networkKey = null;
        groups.clear();
        tables.clear();
        legacySchedules.clear();
        legacyAssociations.clear();
        sunriseSunset.clear();
        dimmingTable.clear();
        readCursors.clear();
        countdown = null;
    }

    public synchronized boolean isInRange() {
        return inRange;
    }

    public void setInRange(boolean inRange) {
        synchronized (this) {
            this.inRange = inRange;
        }
        if (!inRange && network != null && network.getService() != null) {
            network.getService().bridgeLost(this);
        }
    }

    synchronized boolean understands(String key) {
        return claimed && (networkKey == null || key == null || networkKey.equals(key));
    }

    /**
     * Whether a message to this target reaches this device: its id, 0 (everybody), a group it
     * belongs to, or (for a scene command) a scene it stores.
     */
    synchronized boolean isAddressedBy(int target, byte[] body) {
        if (target == 0 || target == deviceId || groups.contains(target)) {
            return true;
        }
        final int noun = body.length > 1 ? body[1] & 0xFF : NONE;
        return noun == SCENES && table(SCENES).containsKey(target & 0xFF);
    }

    // endregion

    // region state (for tests)

    public synchronized int getDimLevel() {
        return dimLevel;
    }

    public synchronized boolean isOn() {
        return dimLevel > 0;
    }

    public synchronized void setDimLevel(int level) {
        this.dimLevel = level & 0xFF;
        if (dimLevel > 0) {
            lastOnLevel = dimLevel;
        }
    }

    /**
     * @return [mode, values...] as last written
     */
    public synchronized byte[] getColor() {
        return color.clone();
    }

    public synchronized int getFadeTime() {
        return fadeTime;
    }

    /**
     * @return [hours, minutes, action] of the running countdown, or null
     */
    public synchronized int[] getCountdown() {
        return countdown != null ? countdown.clone() : null;
    }

    /**
     * Lets the running countdown end now (as when its time ran out): action 0 switches the light
     * off, 1 on (to its last level), 2 flashes it (it ends as it was).
     *
     * @return whether a countdown was running
     */
    public synchronized boolean finishCountdown() {
        if (countdown == null) {
            return false;
        }
        final int action = countdown[2];
        countdown = null;
        if (action == 0) {
            setDimLevel(0);
        } else if (action == 1) {
            setDimLevel(lastOnLevel);
        }
        return true;
    }

    public synchronized boolean isOtaMode() {
        return otaMode;
    }

    /**
     * Whether the device is out of the mesh for a firmware update of its main microcontroller
     * (after the mesh OTA command): it answers no mesh message and is no bridge; the phone reaches
     * it through its update link only.
     */
    public synchronized boolean isUpdating() {
        return updating;
    }

    /**
     * The device's update link (its GATT update service), open while it is updating.
     */
    public synchronized SimulatedUpdateLink getUpdateLink() {
        if (updateLink == null) {
            updateLink = new SimulatedUpdateLink(this);
        }
        return updateLink;
    }

    /**
     * The update ended with a new image: the device restarts with this main firmware and is back
     * in the mesh.
     */
    synchronized void restartWithFirmware(int major, int minor, int patch) {
        firmware.put(0, new int[]{major, minor, patch});
        updating = false;
        otaMode = false;
    }

    public synchronized byte[] getConfiguration(int register) {
        final byte[] value = configuration.get(register);
        return value != null ? value.clone() : null;
    }

    public synchronized void setConfiguration(int register, byte... value) {
        configuration.put(register, value.clone());
    }

    public synchronized Set<Integer> getGroups() {
        return new LinkedHashSet<>(groups);
    }

    /**
     * @return the rows of a table (SCENES, SCHEDULE_2, ASSOCIATION_2) by row key
     */
    public synchronized Map<Integer, int[]> getTable(int noun) {
        return new TreeMap<>(table(noun));
    }

    /**
     * @return the scene ids the device stores
     */
    public synchronized Set<Integer> getScenes() {
        return entryKeys(SCENES);
    }

    public synchronized Set<Integer> getSchedules() {
        return entryKeys(SCHEDULE_2);
    }

    public synchronized Set<Integer> getAssociations() {
        return entryKeys(ASSOCIATION_2);
    }

    public synchronized List<int[]> getLegacySchedules() {
        return new ArrayList<>(legacySchedules);
    }

    public synchronized Map<Integer, int[]> getLegacyAssociations() {
        return new TreeMap<>(legacyAssociations);
    }

    public synchronized Map<Integer, int[]> getSunriseSunset() {
        return new TreeMap<>(sunriseSunset);
    }

    public synchronized List<int[]> getDimmingTable() {
        return new ArrayList<>(dimmingTable);
    }

    public synchronized void setCapacity(int noun, int capacity) {
        capacities.put(noun, capacity);
    }

    /**
     * @param microcontroller 0 for the main one
     */
    public synchronized void setFirmwareVersion(int microcontroller, int major, int minor, int patch) {
        firmware.put(microcontroller, new int[]{major, minor, patch});
    }

    public synchronized String getFirmwareVersion() {
        final int[] version = firmware.get(0);
        return version[0] + "." + version[1] + "." + version[2];
    }

    public synchronized boolean isDateTimeSet() {
        return dateSet && timeSet;
    }

    /**
     * @return the device's clock now
     */
    public synchronized Calendar getClock() {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis() + clockOffsetMillis);
        return calendar;
    }

    public synchronized void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public synchronized void addWifiNetwork(String ssid, int channel, int signal, int authType) {
        wifiNetworks.put(ssid, new int[]{channel, signal, authType});
    }

    /**
     * @return every message body this device handled, in order
     */
    public synchronized List<byte[]> getReceivedMessages() {
        return new ArrayList<>(received);
    }

    // endregion

    // region pushes

    /**
     * Sends the device's dim level unasked (as when a switch changed it).
     */
    public void pushDimLevel() {
        final byte[] data;
        synchronized (this) {
            data = new byte[]{PUSH, DIMMING, 0, (byte) dimLevel};
        }
        push(data);
    }

    /**
     * Sends a wake-up (battery-powered devices): status, battery level, firmware version.
     */
    public void pushWakeUp(int status, int batteryLevel) {
        final byte[] data;
        synchronized (this) {
            final int[] version = firmware.get(0);
            data = new byte[]{PUSH, WAKE_STATUS, 0, (byte) status, (byte) batteryLevel, (byte) version[0], (byte) version[1],
                    (byte) version[2]};
        }
        push(data);
    }

    private void push(byte[] data) {
        if (network != null) {
            network.push(this, data);
        }
    }

    // endregion

    // region message handling

    /**
     * Handles a message addressed to this device.
     *
     * @return the answers (none when the message asks for none)
     */
    synchronized List<byte[]> handle(int target, byte[] body) {
        received.add(body.clone());
        if (body.length < 5) {
            return Collections.emptyList();
        }
        final int verb = body[0] & 0xFF;
        final int noun = body[1] & 0xFF;
        final byte messageId = body[4];
        final byte[] values = Arrays.copyOfRange(body, 5, Math.max(5, body.length));
        final List<byte[]> answers = new ArrayList<>();

        switch (verb) {
            case WRITE:
                addAck(answers, verb, noun, messageId, write(target, noun, values));
                break;
            case READ:
                read(noun, values, messageId, answers);
                break;
            case INSERT:
                addAck(answers, verb, noun, messageId, insert(noun, values));
                break;
            case DELETE:
                addAck(answers, verb, noun, messageId, delete(noun, values));
                break;
            case TRUNCATE:
                addAck(answers, verb, noun, messageId, truncate(noun));
                break;
            case UPDATE:
                addAck(answers, verb, noun, messageId, update(noun, values));
                break;
            case COUNT:
                answers.add(answer(verb, noun, messageId, count(noun), capacity(noun)));
                break;
            case PING:
                answers.add(ping(messageId));
                break;
            case SYNC:
                break;
            case OTA:
                otaMode = true;
                updating = true;
                if (network != null && network.getService() != null) {
                    network.getService().bridgeLost(this);
                }
                break;
            case DISCONNECT_OTA:
                otaMode = false;
                addAck(answers, verb, noun, messageId, SUCCESS);
                break;
            case SCAN_WIFI:
                answers.add(wifiScan(messageId));
                break;
            default:
                addAck(answers, verb, noun, messageId, FAIL);
                break;
        }
        if (messageId == 0) {
            return Collections.emptyList();
        }
        return answers;
    }

    private void addAck(List<byte[]> answers, int verb, int noun, byte messageId, int code) {
        answers.add(answer(verb, noun, messageId, code));
    }

    private static byte[] answer(int verb, int noun, byte messageId, int... values) {
        final byte[] data = new byte[3 + values.length];
        data[0] = (byte) verb;
        data[1] = (byte) noun;
        data[2] = messageId;
        for (int i = 0; i < values.length; i++) {
            data[3 + i] = (byte) values[i];
        }
        return data;
    }

    private static int unsignedAt(byte[] values, int index) {
        return index < values.length ? values[index] & 0xFF : 0;
    }

    private int write(int target, int noun, byte[] values) {
        switch (noun) {
            case DIMMING:
                setDimLevel(unsignedAt(values, 0));
                return SUCCESS;
            case COLOR:
                color = Arrays.copyOf(values, 5);
                return SUCCESS;
            case FADE_TIME:
                fadeTime = unsignedAt(values, 0);
                return SUCCESS;
            case COUNTDOWN:
                countdown = unsignedAt(values, 0) == 0 && unsignedAt(values, 1) == 0 ? null
                        : new int[]{unsignedAt(values, 0), unsignedAt(values, 1), unsignedAt(values, 2)};
                return SUCCESS;
            case DATE:
                setClockDate(unsignedAt(values, 0), unsignedAt(values, 1), unsignedAt(values, 2));
                return SUCCESS;
            case TIME:
                setClockTime(unsignedAt(values, 0), unsignedAt(values, 1), unsignedAt(values, 2));
                return SUCCESS;
            case CONFIG:
                if (values.length == 0) {
                    return FAIL;
                }
                final int register = unsignedAt(values, 0);
                final byte[] value = trimmed(Arrays.copyOfRange(values, 1, values.length));
                configuration.put(register, value);
                if (register == CONFIG_OTA_MODE) {
                    otaMode = unsignedAt(value, 0) == 1;
                }
                return SUCCESS;
            case SCENES:
                return applyScene(unsignedAt(values, 0), unsignedAt(values, 1));
            case ASSOCIATION:
                legacyAssociations.put(unsignedAt(values, 3), new int[]{(unsignedAt(values, 0) << 8) | unsignedAt(values, 1), unsignedAt(values, 2)});
                return SUCCESS;
            case ASSOCIATED_WIFI_NETWORK:
            case RAB_ENV:
                configuration.put(0x100 + noun, values.clone());
                return SUCCESS;
            default:
                return FAIL;
        }
    }

    /**
     * WRITE SCENES [scene, action]: action 1 recalls the stored scene, 0 leaves the light as it is.
     */
    private int applyScene(int sceneId, int action) {
        final Map<Integer, int[]> scenes = table(SCENES);
        final int[] colorRow = scenes.get(sceneId);
        final int[] levelRow = scenes.get(sceneId + ROW_STEP);
        if (colorRow == null && levelRow == null) {
            return FAIL;
        }
        if (action == 1) {
            if (levelRow != null) {
                setDimLevel(levelRow[0]);
            }
            if (colorRow != null && colorRow[0] != 0) {
                color = sceneColor(colorRow, scenes.get(sceneId + 2 * ROW_STEP));
            }
        }
        return SUCCESS;
    }

    /**
     * The colour a scene stores, as WRITE COLOR would set it. Scene modes: 1 RGB, 2 white (colour
     * temperature as a big-endian short), 4 RGBW (white in the third row), 5 hue, saturation and
     * colour temperature (low byte in the third row).
     */
    private static byte[] sceneColor(int[] colorRow, int[] extraRow) {
        final int extra = extraRow != null ? extraRow[0] : 0;
        switch (colorRow[0]) {
            case 2:
                return new byte[]{1, (byte) colorRow[1], (byte) colorRow[2], 0, 0};
            case 4:
                return new byte[]{3, (byte) colorRow[1], (byte) colorRow[2], (byte) colorRow[3], (byte) extra};
            case 5:
                return new byte[]{4, (byte) colorRow[1], (byte) colorRow[2], (byte) colorRow[3], (byte) extra};
            case 1:
            default:
                return new byte[]{0, (byte) colorRow[1], (byte) colorRow[2], (byte) colorRow[3], 0};
        }
    }

    private static byte[] trimmed(byte[] value) {
        int length = value.length;
        while (length > 1 && value[length - 1] == 0) {
            length--;
        }
        return Arrays.copyOf(value, length);
    }

    private void setClockDate(int yearsAfter2000, int month, int day) {
        final Calendar clock = getClock();
        clock.set(2000 + yearsAfter2000, month - 1, day);
        clockOffsetMillis = clock.getTimeInMillis() - System.currentTimeMillis();
        dateSet = true;
    }

    private void setClockTime(int hour, int minute, int second) {
        final Calendar clock = getClock();
        clock.set(Calendar.HOUR_OF_DAY, hour);
        clock.set(Calendar.MINUTE, minute);
        clock.set(Calendar.SECOND, second);
        clockOffsetMillis = clock.getTimeInMillis() - System.currentTimeMillis();
        timeSet = true;
    }

    private void read(int noun, byte[] values, byte messageId, List<byte[]> answers) {
        final int verb = READ;
        switch (noun) {
            case DIMMING:
                answers.add(answer(verb, noun, messageId, dimLevel));
                break;
            case COLOR:
                answers.add(answer(verb, noun, messageId, color[0], color[1], color[2], color[3], color[4]));
                break;
            case FADE_TIME:
                answers.add(answer(verb, noun, messageId, fadeTime, fadeTime));
                break;
            case DATE: {
                final Calendar clock = getClock();
                answers.add(answer(verb, noun, messageId, clock.get(Calendar.YEAR) - 2000, clock.get(Calendar.MONTH) + 1,
                        clock.get(Calendar.DAY_OF_MONTH)));
                break;
            }
            case TIME: {
                final Calendar clock = getClock();
                answers.add(answer(verb, noun, messageId, clock.get(Calendar.HOUR_OF_DAY), clock.get(Calendar.MINUTE),
                        clock.get(Calendar.SECOND), 0, 0));
                break;
            }
            case CONFIG:
                answers.add(readConfiguration(unsignedAt(values, 0), messageId));
                break;
            case SCENES:
            case SCHEDULE_2:
            case ASSOCIATION_2:
                answers.add(readRow(noun, values, messageId));
                break;
            case FIRMWARE_VERSION: {
                final int microcontroller = unsignedAt(values, 0);
                for (Map.Entry<Integer, int[]> entry : firmware.entrySet()) {
                    if (microcontroller == ALL_MICROCONTROLLERS || microcontroller == entry.getKey()) {
                        final int[] version = entry.getValue();
                        answers.add(answer(verb, noun, messageId, entry.getKey(), 0, version[0], version[1], version[2]));
                    }
                }
                if (answers.isEmpty()) {
                    answers.add(answer(verb, noun, messageId, microcontroller, 0, 0, 0, 0));
                }
                break;
            }
            case RAB_IP: {
                final String[] parts = ipAddress.split("\\.");
                final int[] ip = new int[4];
                for (int i = 0; i < 4 && i < parts.length; i++) {
                    ip[i] = Integer.parseInt(parts[i]);
                }
                answers.add(answer(verb, noun, messageId, ip[0], ip[1], ip[2], ip[3]));
                break;
            }
            case ASSOCIATED_WIFI_NETWORK_STATUS:
                answers.add(answer(verb, noun, messageId,
                        configuration.containsKey(0x100 + ASSOCIATED_WIFI_NETWORK) ? SUCCESS : FAIL));
                break;
            default:
                answers.add(answer(verb, noun, messageId, FAIL));
                break;
        }
    }

    /**
     * READ CONFIG [register]: [register, value...]; register 46 is the MAC address.
     */
    private byte[] readConfiguration(int register, byte messageId) {
        final byte[] value;
        if (register == CONFIG_MAC_ADDRESS) {
            value = new byte[6];
            for (int i = 0; i < 6; i++) {
                value[i] = (byte) Integer.parseInt(macAddress.substring(i * 2, i * 2 + 2), 16);
            }
        } else {
            final byte[] stored = configuration.get(register);
            value = stored != null ? stored : new byte[]{0, 0, 0};
        }
        final byte[] data = new byte[4 + value.length];
        data[0] = READ;
        data[1] = (byte) CONFIG;
        data[2] = messageId;
        data[3] = (byte) register;
        System.arraycopy(value, 0, data, 4, value.length);
        return data;
    }

    /**
     * READ of a table row: [key, v1..v4]. A read with a key opens an entry; a read without one
     * (key 0 right after a row of an open entry) reads the entry's next row. Missing rows read as
     * 0xFF (scenes, associations) or 0 (schedules).
     */
    private byte[] readRow(int noun, byte[] values, byte messageId) {
        final Map<Integer, int[]> rows = table(noun);
        int key = unsignedAt(values, 0);
        final Integer cursor = readCursors.remove(noun);
        if (key == 0 && cursor != null) {
            key = cursor;
        }
        final int[] row = rows.get(key);
        if (row != null && key / ROW_STEP < 2) {
            readCursors.put(noun, key + ROW_STEP);
        }
        final int empty = noun == SCHEDULE_2 ? 0 : 0xFF;
        final int[] v = row != null ? row : new int[]{empty, empty, empty, empty};
        return answer(READ, noun, messageId, key, v[0], v[1], v[2], v[3]);
    }

    private int insert(int noun, byte[] values) {
        switch (noun) {
            case SCENES:
            case SCHEDULE_2:
            case ASSOCIATION_2: {
                final int key = unsignedAt(values, 0);
                final Map<Integer, int[]> rows = table(noun);
                final int entry = key % ROW_STEP;
                if (!entryKeys(noun).contains(entry) && entryKeys(noun).size() >= capacity(noun)) {
                    return OUT_OF_MEMORY;
                }
                rows.put(key, new int[]{unsignedAt(values, 1), unsignedAt(values, 2), unsignedAt(values, 3), unsignedAt(values, 4)});
                return SUCCESS;
            }
            case GROUPS: {
                final int group = (unsignedAt(values, 0) << 8) | unsignedAt(values, 1);
                if (groups.contains(group)) {
                    return DUPLICATE;
                }
                if (groups.size() >= capacity(GROUPS)) {
                    return OUT_OF_MEMORY;
                }
                groups.add(group);
                return SUCCESS;
            }
            case SCHEDULE: {
                final int[] entry = {unsignedAt(values, 0), unsignedAt(values, 1), unsignedAt(values, 2), unsignedAt(values, 3)};
                for (int[] schedule : legacySchedules) {
                    if (Arrays.equals(schedule, entry)) {
                        return DUPLICATE;
                    }
                }
                if (legacySchedules.size() >= capacity(SCHEDULE)) {
                    return OUT_OF_MEMORY;
                }
                legacySchedules.add(entry);
                return SUCCESS;
            }
            case SUNRISE_SUNSET:
                sunriseSunset.put(unsignedAt(values, 0), new int[]{unsignedAt(values, 1), unsignedAt(values, 2), unsignedAt(values, 3), unsignedAt(values, 4)});
                return SUCCESS;
            case DIMMING_TABLE:
                dimmingTable.add(new int[]{unsignedAt(values, 0), unsignedAt(values, 1), unsignedAt(values, 2)});
                return SUCCESS;
            default:
                return FAIL;
        }
    }

    private int delete(int noun, byte[] values) {
        switch (noun) {
            case SCENES:
            case SCHEDULE_2:
            case ASSOCIATION_2: {
                final int entry = unsignedAt(values, 0) % ROW_STEP;
                final Map<Integer, int[]> rows = table(noun);
                boolean removed = false;
                for (int row = entry; row < 4 * ROW_STEP; row += ROW_STEP) {
                    removed |= rows.remove(row) != null;
                }
                return removed ? SUCCESS : FAIL;
            }
            case GROUPS: {
                final int group = (unsignedAt(values, 0) << 8) | unsignedAt(values, 1);
                return groups.remove(group) ? SUCCESS : FAIL;
            }
            case SCHEDULE: {
                final int[] entry = {unsignedAt(values, 0), unsignedAt(values, 1), unsignedAt(values, 2), unsignedAt(values, 3)};
                for (int i = 0; i < legacySchedules.size(); i++) {
                    if (Arrays.equals(legacySchedules.get(i), entry)) {
                        legacySchedules.remove(i);
                        return SUCCESS;
                    }
                }
                return FAIL;
            }
            case ASSOCIATION:
                return legacyAssociations.remove(unsignedAt(values, 0)) != null ? SUCCESS : FAIL;
            default:
                return FAIL;
        }
    }

    private int truncate(int noun) {
        switch (noun) {
            case SCENES:
            case SCHEDULE_2:
            case ASSOCIATION_2:
                table(noun).clear();
                readCursors.remove(noun);
                return SUCCESS;
            case GROUPS:
                groups.clear();
                return SUCCESS;
            case SCHEDULE:
                legacySchedules.clear();
                return SUCCESS;
            case ASSOCIATION:
                legacyAssociations.clear();
                return SUCCESS;
            default:
                return FAIL;
        }
    }

    /**
     * UPDATE SCENES [scene, mode, transition (2), transition type]: the scene's transition.
     */
    private int update(int noun, byte[] values) {
        if (noun != SCENES) {
            return FAIL;
        }
        final int levelKey = unsignedAt(values, 0) % ROW_STEP + ROW_STEP;
        final int[] row = table(SCENES).get(levelKey);
        if (row == null) {
            return FAIL;
        }
        row[1] = unsignedAt(values, 2);
        row[2] = unsignedAt(values, 3);
        row[3] = unsignedAt(values, 4);
        return SUCCESS;
    }

    private int count(int noun) {
        switch (noun) {
            case SCENES:
            case SCHEDULE_2:
            case ASSOCIATION_2:
                return entryKeys(noun).size();
            case GROUPS:
                return groups.size();
            case SCHEDULE:
                return legacySchedules.size();
            case ASSOCIATION:
                return legacyAssociations.size();
            default:
                return 0;
        }
    }

    private int capacity(int noun) {
        final Integer capacity = capacities.get(noun);
        return capacity != null ? capacity : 0;
    }

    private byte[] ping(byte messageId) {
        final int[] version = firmware.get(0);
        final int flags = isDateTimeSet() ? 0x01 : 0x00;
        return answer(PING, NONE, messageId, version[0], version[1], version[2], flags, vendor >> 8, vendor & 0xFF, product);
    }

    /**
     * SCAN_WIFI: the networks the device sees, each [ssid length, ssid, channel, signal, auth].
     */
    private byte[] wifiScan(byte messageId) {
        final List<Byte> bytes = new ArrayList<>();
        for (Map.Entry<String, int[]> network : wifiNetworks.entrySet()) {
            final byte[] ssid = network.getKey().getBytes();
            bytes.add((byte) ssid.length);
            for (byte b : ssid) {
                bytes.add(b);
            }
            for (int value : network.getValue()) {
                bytes.add((byte) value);
            }
        }
        final byte[] data = new byte[3 + bytes.size()];
        data[0] = SCAN_WIFI;
        data[1] = (byte) NONE;
        data[2] = messageId;
        for (int i = 0; i < bytes.size(); i++) {
            data[3 + i] = bytes.get(i);
        }
        return data;
    }

    private Map<Integer, int[]> table(int noun) {
        Map<Integer, int[]> rows = tables.get(noun);
        if (rows == null) {
            rows = new TreeMap<>();
            tables.put(noun, rows);
        }
        return rows;
    }

    private Set<Integer> entryKeys(int noun) {
        final Set<Integer> keys = new LinkedHashSet<>();
        for (Integer key : table(noun).keySet()) {
            keys.add(key % ROW_STEP);
        }
        return keys;
    }

    // endregion
}
