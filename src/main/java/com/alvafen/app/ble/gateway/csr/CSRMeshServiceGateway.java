/*
 * Bridges the app's lighting, scene, schedule, group and controller commands to a bound
 * MeshService by turning each request into a Verb, Noun and byte payload sent through
 * CSRMessageManager. afterInject binds the service; onServiceConnected configures it, and every
 * bridge or send call assumes that binding is complete. Messages the service posts arrive on
 * CSRMeshHandler, which drives the GatewayConnectionStateListener, forwards data to the message
 * manager and broadcasts BluetoothLeServiceAction events. Multi-row table writes (scenes,
 * schedules, groups, associations) run as chains of acknowledged messages, where each response
 * callback sends the next message or recurses over an iterator. Batch state such as failedIds and
 * the truncated-device sets lives in instance fields, so one batch must finish before the next
 * starts.
 */
package com.alvafen.app.ble.gateway.csr;

import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.ParcelUuid;
import android.util.Log;

import com.alvafen.app.AviOnApplication;
import com.alvafen.app.AviOnSession;
import com.alvafen.app.LocationService.SunConfiguration;
import com.alvafen.app.PermissionsManager;
import com.alvafen.app.ble.BluetoothLeService;
import com.alvafen.app.ble.BluetoothLeServiceAction;
import com.alvafen.app.ble.BluetoothLeServiceActionParam;
import com.alvafen.app.ble.BluetoothLeServiceGateway;
import com.alvafen.app.ble.Bridge.BLEBridge;
import com.alvafen.app.ble.Bridge.BLEIssuesSolver;
import com.alvafen.app.ble.GatewayConnectionStateListener;
import com.alvafen.app.ble.gateway.csr.command.CSRMessageManager;
import com.alvafen.app.ble.gateway.csr.command.ColorMode;
import com.alvafen.app.ble.gateway.csr.command.ControllerAssociationAction;
import com.alvafen.app.ble.gateway.csr.command.DataModelMessageSender;
import com.alvafen.app.ble.gateway.csr.command.FanMode;
import com.alvafen.app.ble.gateway.csr.command.Noun;
import com.alvafen.app.ble.gateway.csr.command.ScheduleFlags;
import com.alvafen.app.ble.gateway.csr.command.Verb;
import com.alvafen.app.ble.response.AcknowledgeMessageResponse;
import com.alvafen.app.ble.response.ConfigurationMessageResponse;
import com.alvafen.app.ble.response.CountMessageResponse;
import com.alvafen.app.ble.response.MacAddressMessageResponse;
import com.alvafen.app.ble.response.MessageResponse;
import com.alvafen.app.ble.response.MessageResponseCallback;
import com.alvafen.app.ble.response.MessageResponseCode;
import com.alvafen.app.ble.response.RabIPMessageResponse;
import com.alvafen.app.ble.response.ReadAssociationMessageResponse;
import com.alvafen.app.ble.response.ReadSceneMessageResponse;
import com.alvafen.app.ble.response.ReadScheduleMessageResponse;
import com.alvafen.app.ble.response.ReadTableMessageResponse;
import com.alvafen.app.ble.response.ReadTimeMessageResponse;
import com.alvafen.app.ble.response.SensorMessageResponse;
import com.alvafen.app.ble.response.SpeakerModeMessageResponse;
import com.alvafen.app.common.BufferManager;
import com.alvafen.app.common.ThreadHelper;
import com.alvafen.app.common.ThrottledCommand;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.bus.MeshOperationProgressEvent;
import com.alvafen.bus.UpdateMeshInfoEvent;
import com.alvafen.domain.ALSMSOpMode;
import com.alvafen.domain.Behavior;
import com.alvafen.domain.ControlledAction;
import com.alvafen.domain.Controller;
import com.alvafen.domain.ControllerConfiguration;
import com.alvafen.domain.Device;
import com.alvafen.domain.Entity;
import com.alvafen.domain.Item;
import com.alvafen.domain.Location;
import com.alvafen.domain.OccupancyMode;
import com.alvafen.domain.OperableItem;
import com.alvafen.domain.Rab;
import com.alvafen.domain.Scene;
import com.alvafen.domain.SceneMember;
import com.alvafen.domain.Transition;
import com.alvafen.domain.User;
import com.alvafen.domain.Week;
import com.alvafen.domain.operation.ColorOperation;
import com.alvafen.domain.operation.DimmingOperation;
import com.alvafen.domain.operation.Operation;
import com.alvafen.domain.operation.PowerOperation;
import com.alvafen.domain.schedule.Day;
import com.alvafen.domain.schedule.Schedule;
import com.alvafen.domain.schedule.SunsetSunriseType;
import com.alvafen.event.EventManager;
import com.alvafen.nodeble.AdvertiserComponent;
import com.alvafen.nodeble.MessageData;
import com.alvafen.radar.ConnectionRadarEvent;
import com.alvafen.radar.TrackEventExecutor;
import com.alvafen.util.DataUtils;
import com.alvafen.util.DateUtils;
import com.alvafen.utilities.misc.ColorsUtils;
import com.alvafen.utilities.misc.ThreadUtils;
import com.calterex.csrmesh2.MeshService;
import com.calterex.csrmesh2.ConfigModelApi;
import com.calterex.csrmesh2.LeScanCallback;
import com.google.common.base.Optional;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Sets;
import com.google.common.collect.Lists;

import com.google.common.primitives.Bytes;
import com.google.common.primitives.Shorts;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

/**
 * The singleton scope makes every injection point share the one csrService binding, the listener
 * and the batch fields below, so a change to any of them affects every caller.
 */
@EBean(scope = EBean.Scope.Singleton)
public class CSRMeshServiceGateway implements BluetoothLeServiceGateway {
    private static final String TAG = "CSRMeshServiceGateway";

    public static final int DEVICE_ADDR_BASE = 0x8000;
    /**
     * Network index passed to associateDevice when claim associates a discovered device.
     */
    public static final int NETWORK_ID = 0;

    /**
     * isAvionDevice compares the data of the first UUID_TYPE field with CSR_UUID and the data of
     * the first MANUFACTURER_ID_TYPE field with AVION_UUID; the advert is accepted only when both
     * match.
     */
    private static final byte[] CSR_UUID = { (byte) 0xF1, (byte) 0xFE };
    private static final byte[] AVION_UUID = { (byte) 0x01, (byte) 0xC9 };
    /**
     * Target id written in place of a real device when disassociate clears a plain controller's
     * association, followed by two zero bytes.
     */
    private static final byte[] NULL_DEVICE_ID = { (byte) 0xFF, (byte) 0xFF };

    /**
     * Stage numbers for table rows that need several messages; sendScene and the schedule
     * sendSchedule choose their payload layout by comparing against these.
     */
    private static final int FIRST_MSG = 1;
    private static final int SECOND_MSG = 2;
    private static final int THIRD_MSG = 3;
    private static final int FOURTH_MSG = 4;

    /**
     * Pause after truncate commands; also the delay ThrottledCommand waits before writing rows
     * into a schedule table that was just truncated.
     */
    private static final int OPERATION_DELAY_TIME_MILLIS = 500;

    /**
     * Advertising data field type for a UUID list, plus the byte offsets getVendor and
     * getProductID read from the two halves of a discovered device UUID.
     */
    private static final byte UUID_TYPE = 0x03;
    private static final int INDEX_UUID_VENDOR = 0;
    private static final int INDEX_UUID_VENDOR_OFFSET = 2;
    private static final int INDEX_UUID_PRODUCT = 6;

    private static final byte MANUFACTURER_ID_TYPE = (byte) 0xFF;
    private static final byte PING_TYPE_PRODUCT_INFO = 0x01;

    /**
     * Blocking sleeps: sync waits SYNC_SLEEP_TIME after each of its three SYNC sends, and
     * setNetworkTime and syncNetwork wait TIME_BETWEEN_SYNC_COMMANDS between consecutive
     * time-related commands.
     */
    private final int SYNC_SLEEP_TIME = 400;
    private final int TIME_BETWEEN_SYNC_COMMANDS = 3200;

    /**
     * Posts progress and mesh info events from response callbacks and handler messages.
     */
    private final EventManager eventManager = new EventManager();

    /**
     * Receives every message the bound MeshService posts; attached in onServiceConnected before
     * any other service setting.
     */
    private final CSRMeshHandler csrMeshHandler = new CSRMeshHandler();

    /**
     * Receives the control commands (power, dim, colour, fan speed) keyed by target id and
     * CommandType; the actual send happens inside the lambda handed to it, so BufferManager
     * decides when it runs.
     */
    private BufferManager bufferManager = new BufferManager();

    @Bean
    protected AviOnSession session;

    @Bean
    protected BLEIssuesSolver bleIssuesSolver;
    @Bean
    protected TrackEventExecutor trackEventExecutor;
    @Bean
    protected CSRMessageManager messageManager;
    @RootContext
    protected Context context;
    @Bean
    protected PermissionsManager permissionsManager;
    /**
     * csrService and bound are set together in onServiceConnected and cleared together in
     * onServiceDisconnected; isMeshAvailable requires both before any bridge call goes ahead.
     */
    private MeshService csrService;
    private boolean bound = false;

    /**
     * Restarted in initialize, read when the bridge connects, a timeout arrives or the bridge
     * disconnects, and reset after the connect and timeout reports so each attempt is timed from
     * zero.
     */
    private Stopwatch connectionStopwatch = Stopwatch.createUnstarted();
    /**
     * Bridge device handed to initialize; the handler logs its address, so connection messages
     * assume initialize has run.
     */
    private BluetoothDevice device;
    /**
     * Must be set before initialize, unload or any connection message, since those call it without
     * a null check.
     */
    private GatewayConnectionStateListener listener;

    public CSRMeshServiceGateway() {
    }

    /**
     * Runs once injection completes, so the singleton starts binding the mesh service without an
     * explicit call from its users.
     */
    @AfterInject
    protected void afterInject() {
        initializeServices();
    }

    /**
     * Initialize service
     */
    public void initializeServices() {
        Log.d(TAG, "initializeServices() --- csrService == null: " + (csrService == null) + " bound: " + bound);

        // BIND_AUTO_CREATE starts MeshService if it is not running; the binder arrives later in
        // mServiceConnection, so csrService stays null until then.
        final Intent intent = new Intent(context, MeshService.class);
        context.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Forwards each BLE scan result to the mesh service so it can decode mesh adverts; registered
     * only in onServiceConnected, after csrService has been assigned.
     */
    private LeScanCallback mScanCallBack = new LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            super.onLeScan(device, rssi, scanRecord);
            csrService.processMeshAdvert(device, scanRecord, rssi);
        }
    };

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onBindingDied(ComponentName name) {
            Log.d(TAG, "onBindingDied - bind died");
        }

        @Override
        public void onNullBinding(ComponentName name) {
            Log.d(TAG, "onNullBinding - bind null");
        }

        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            Log.d(TAG, "onServiceConnected - binded ok");
            // Configures the service in order: message handler, scan callback, Bluetooth bearer,
            // listening mode, a 5000 ms scan period and the session TTL; bound is set last so
            // isMeshAvailable turns true only after the service is fully configured.
            csrService = ((MeshService.LocalBinder) service).getService();
            csrService.setHandler(csrMeshHandler);
            csrService.setLeScanCallback(mScanCallBack);
            csrService.setBluetoothBearerEnabled();
            csrService.setMeshListeningMode(true, true);
            csrService.setScanPeriod(5000L);
            csrService.setTTL((byte) session.getTtl());
            bound = true;
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            Log.d(TAG, "onServiceDisconnected - unbinded");
            // Clearing both fields makes isMeshAvailable report false, so initialize, unload and
            // close skip their service calls until the service is bound again.
            csrService = null;
            bound = false;
        }
    };

    public AviOnSession getSession() {
        return session;
    }

    @Override
    public void setGatewayConnectionStateListener(GatewayConnectionStateListener listener) {
        this.listener = listener;
    }

    @Override
    public void requestNetworkStatus() {
        AviOnLogger.d(TAG, "Request Network Status");
        // Fire-and-forget read of the DIMMING noun addressed to destination 0, with no response
        // callback attached.
        sendCommand(0, Verb.READ, Noun.DIMMING);
    }

    @Override
    public void syncNetwork() {
        // Runs only when diagnose mode is unavailable and either date-time sync is permitted and
        // the user enabled auto update, or date-time sync is not permitted but autosync is;
        // otherwise nothing is sent.
        if (!permissionsManager.isDiagnoseAvailable() &&
                ((permissionsManager.isDateTimeSyncAvailable() && User.getInstance().getCredentials().isDatetimeSyncAutoUpdate()) ||
                (!permissionsManager.isDateTimeSyncAvailable() && permissionsManager.isDateTimeAutosyncAvailable()))) {
            AviOnLogger.d(TAG, "Sync Network");
            // Moved off the calling thread because setNetworkTime and the sun step each block for
            // TIME_BETWEEN_SYNC_COMMANDS, about 6.4 s in total.
            ThreadUtils.execute(() -> {
                setNetworkTime();

                if (session.isAuthenticated()) {
                    final Location currentLocation = getSession().getCurrentLocation();

                    // The sun configuration is sent only for an authenticated session whose
                    // current location has sunrise and sunset data; otherwise only the time is
                    // synced.
                    if (currentLocation != null && currentLocation.hasSunriseSunset()) {
                        final SunConfiguration configuration = getSession().getCurrentLocation().getSunConfigurationForToday();
                        // Calendar.MONTH is zero-based, so adding 1 gives the 1–12 month the
                        // device expects; January becomes 1.
                        final int month = DateUtils.get().calendar().get(Calendar.MONTH) + 1;

                        sleep(TIME_BETWEEN_SYNC_COMMANDS);
                        AviOnLogger.i(TAG, "Insert today's sun configuration");
                        // Payload is month, sunrise hour, sunrise minute, sunset hour and sunset
                        // minute, one byte each, sent to destination 0 without acknowledgement.
                        sendCommand(0, Verb.INSERT, Noun.SUNRISE_SUNSET, (byte) month,
                                (byte) configuration.getSunrise().getHour(), (byte) configuration.getSunrise().getMinute(),
                                (byte) configuration.getSunset().getHour(), (byte) configuration.getSunset().getMinute());
                    }
                }
            });
        }
    }

    @Override
    public void setNetworkTime() {
        // Both commands use this single captured instant, even though the time command goes out
        // TIME_BETWEEN_SYNC_COMMANDS after the date.
        final Date now = DateUtils.get().now();
        // A null callback stops setDate from chaining setTime itself, so the time is sent here
        // after a blocking wait instead.
        setDate(0, now, null);
        sleep(TIME_BETWEEN_SYNC_COMMANDS);
        setTime(0, now, null);
    }

    @Override
    public int getVendor(final UUID uuid) {
        // Takes the first two big-endian bytes of the UUID's low 64 bits as an unsigned 16-bit
        // value; a low half starting 0x1234 gives vendor 4660.
        final byte[] bytes = ByteBuffer.allocate(Long.BYTES).putLong(uuid.getLeastSignificantBits()).array();

        return ByteBuffer.wrap(ByteBuffer.allocate(Short.BYTES).put(bytes, INDEX_UUID_VENDOR, INDEX_UUID_VENDOR_OFFSET).array())
                .getShort() & 0xFFFF;
    }

    @Override
    public int getProductID(final UUID uuid) {
        // Byte 6 of the big-endian high 64 bits, i.e. bits 15–8, read unsigned; a high half ending
        // in 0x4200 gives product 66.
        return ByteBuffer.allocate(Long.BYTES).putLong(uuid.getMostSignificantBits()).array()[INDEX_UUID_PRODUCT] & 0xFF;
    }

    @Override
    public void setDate(final long destination, final Date timeNow, final MessageResponseCallback callback) {
        AviOnLogger.i(TAG, "Set date " + timeNow.toString() + " device " + destination);

        // The year is sent as its offset from 2000 in one byte and the month is shifted from
        // Calendar's zero-based value to 1–12.
        final Calendar calendar = DateUtils.get().calendar(timeNow);
        final byte year = (byte) (calendar.get(Calendar.YEAR) - 2000);
        final byte month = (byte) (calendar.get(Calendar.MONTH) + 1);
        final byte day = (byte) calendar.get(Calendar.DAY_OF_MONTH);

        // With a callback, the acknowledgement of the date write triggers setTime with the same
        // instant, and the caller's callback fires only after the time write; without one, only
        // the date is sent.
        final MessageResponseCallback nextMessage = callback != null ? (response, code)
                -> setTime(destination, timeNow, callback) : null;

        sendACKCommand(destination, Verb.WRITE, Noun.DATE, nextMessage, year, month, day);
    }

    private void setTime(final long destination, final Date timeNow, final MessageResponseCallback callback) {
        AviOnLogger.i(TAG, "Set time " + timeNow.toString() + " device " + destination);

        final Calendar calendar = DateUtils.get().calendar(timeNow);
        final int offsetDST = calendar.get(Calendar.DST_OFFSET);
        final int offsetTimeZone = calendar.get(Calendar.ZONE_OFFSET);
        final byte hour = (byte) calendar.get(Calendar.HOUR_OF_DAY);
        final byte minute = (byte) calendar.get(Calendar.MINUTE);
        final byte second = (byte) calendar.get(Calendar.SECOND);

        // Payload is hour (0–23), minute and second, followed by two zero bytes.
        sendACKCommand(destination, Verb.WRITE, Noun.TIME, callback, hour, minute, second, (byte) 0, (byte) 0);
    }

    @Override
    public void close() {
        // Unbinding is attempted only while the service is bound; the IllegalArgumentException
        // that unbindService throws for an unregistered connection is logged, not propagated.
        if (isMeshAvailable()) {
            AviOnLogger.i(TAG, "Closing");

            try {
                context.unbindService(mServiceConnection);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                AviOnLogger.e(TAG, "CSRMeshServiceGateway unbindService error");
            }
        }
    }

    @Override
    public boolean initialize(BluetoothDevice device) {
        // Returns false without touching the listener when the service is not bound; otherwise
        // starts the connection timer and asks the service to connect, with the outcome arriving
        // later as handler message 1, 3 or 5.
        boolean connected = isMeshAvailable();
        if (connected) {
            listener.onConnecting();
            AviOnLogger.i(TAG, "Initializing bridge with " + device.getAddress());
            connectionStopwatch.reset();
            connectionStopwatch.start();
            this.device = device;
            // The TTL is reapplied on each connection so a TTL changed in the session since
            // binding is used.
            csrService.setTTL((byte) session.getTtl());
            csrService.connectBridge(this.device);
        }
        return connected;
    }

    @Override
    public void unload() {
        // Disconnection completes asynchronously; the handler later reports it through message 2
        // or 3.
        if (isMeshAvailable()) {
            AviOnLogger.i(TAG, "Disconnecting bridge");
            listener.onDisconnecting();
            csrService.disconnectBridge();
        }
    }

    @Override
    public boolean isValid(BluetoothDevice device, int rssi, byte[] record) {
        // Accepts LE and unknown-type devices whose advertising record passes isAvionDevice;
        // classic-only devices are rejected before the record is parsed.
        return (device.getType() == BluetoothDevice.DEVICE_TYPE_LE
                || device.getType() == BluetoothDevice.DEVICE_TYPE_UNKNOWN)
                && isAvionDevice(record);
    }

    /**
     * Walks the advertising record as a sequence of fields, each a length byte followed by that
     * many bytes (a type byte and its data), and returns true once both expected fields are found.
     */
    private Boolean isAvionDevice(byte[] record) {
        if (record == null) {
            return false;
        }

        boolean csrUuidFound = false;
        boolean avionUuidFound = false;
        // Example: a field [3, 0x03, a, b] has len 3, type 0x03 and two data bytes, and the next
        // field starts at i + 4.
        for (int i = 0, length = record.length; i < length; ) {
            int len = record[i] & 0xFF;
            // If the next advertised field box is NULL, we've reached
            // the end of the advertising data vector
            if (len == 0) {
                break;
            }
            // If there aren't enough bytes to read the expected length,
            // something's wrong
            if (length - i - 1 < len) {
                return false;
            }
            byte type = record[i + 1];
            if ((type == UUID_TYPE) || (type == MANUFACTURER_ID_TYPE)) {
                // Copies only the field data after the type byte: for len 3 at offset i this is
                // bytes i+2 and i+3.
                byte[] typeData = Arrays.copyOfRange(record, i + 2, i + len + 1);
                // Only the first field of each type is checked; once a type has matched, later
                // fields of that type fall through both branches and are skipped.
                if (!csrUuidFound && type == UUID_TYPE) {
                    // found the CSR service UUID
                    csrUuidFound = Arrays.equals(typeData, CSR_UUID);
                    // A first UUID field that differs from CSR_UUID rejects the whole record; the
                    // same applies to the manufacturer field below.
                    if (!csrUuidFound) {
                        return false;
                    }
                } else if (!avionUuidFound && type == MANUFACTURER_ID_TYPE) {
                    // found one for Avion tag
                    avionUuidFound = Arrays.equals(typeData, AVION_UUID);
                    if (!avionUuidFound) {
                        return false;
                    }
                }
                // Returns as soon as both fields have matched, so any fields after that are not
                // parsed.
                if (csrUuidFound && avionUuidFound) {
                    return true;
                }
            }
            i += 1 + len;
        }

        // Reached when the record ends or hits a zero-length field before both fields matched.
        return false;
    }

    @Override
    public void listen(boolean doEnable) {
        AviOnLogger.i(TAG, "Continuous scan: " + doEnable);
        // Silently ignored while the service is not bound.
        if (csrService != null) {
            csrService.setContinuousScanEnabled(doEnable);
        }
    }

    /**
     * Logs every time it is called while unavailable, so callers polling it will log on each
     * check.
     */
    public boolean isMeshAvailable() {
        boolean isMeshAvailable = csrService != null && bound;

        if (!isMeshAvailable) {
            AviOnLogger.i(TAG, "Gateway is not ready to use");
        }

        return isMeshAvailable;
    }

    /**
     * Runs on the thread that created it (the Handler's looper); each case turns one MeshService
     * message into listener calls, broadcasts or message manager work.
     */
    private final class CSRMeshHandler extends Handler {

        /**
         * Returns the current location's passphrase for an authenticated session; with a session
         * but no authentication it returns the initial empty value, and with no session or
         * location it returns empty after logging an error.
         */
        private String getNetworkPassword() {
            String passphrase = "";

            if (getSession() != null && getSession().getCurrentLocation() != null) {
                if (getSession().isAuthenticated()) {
                    passphrase = getSession().getCurrentLocation().getPassphrase();
                }
            } else {
                AviOnLogger.e(TAG, "getNetworkPassword() passphrase is null");

                return "";
            }
            AviOnLogger.i(TAG, "getNetworkPassword() passphrase retrieved");

            return passphrase;
        }

        private void handleTimeout(final int expectedMessage, final Bundle data) {
            // Broadcasts ON_TIMEOUT with no extras.
            BluetoothLeServiceAction.ON_TIMEOUT.send();
        }

        @Override
        public void handleMessage(Message msg) {
            AviOnLogger.i(TAG, "CSRMeshHandler message " + msg.what);

            // Codes are MeshService message types; the inline comments and log texts label each
            // case, and unlisted codes fall to default and are ignored.
            switch (msg.what) {
                case 1: {
                    // bridge connected
                    if (session.isAuthenticated() && AviOnApplication.getInstance().isOnForeground()
                            && getSession().getCurrentLocation() != null) {
                        AviOnLogger.i(TAG, "Connected to " + device.getAddress());

                        String deviceAddress = (String) msg.getData().get("DEVICEADDRESS");
                        bleIssuesSolver.setCSRBridge(deviceAddress);
                        // The passphrase is applied after the bridge connects, before listeners
                        // are told, so the first mesh message they send uses the current
                        // location's network key.
                        csrService.setNetworkPassPhrase(getNetworkPassword());
                        listener.onConnected();
                        AviOnLogger.i(TAG, "CSR connection took " + connectionStopwatch.elapsed(TimeUnit.MILLISECONDS) + "");
                        trackEventExecutor.getConnectionInfo().setCsrTime(connectionStopwatch.elapsed(TimeUnit.MILLISECONDS));
                        // Reset after reporting so a later disconnect or timeout measures from
                        // zero rather than from the original start.
                        connectionStopwatch.reset();
                    } else {
                        AviOnLogger.i(TAG, "Connected to " + device.getAddress() + " but not logged in anymore or was in background at that moment");
                        trackEventExecutor.getConnectionInfo().setResult(ConnectionRadarEvent.RESULT_BACKGROUND);
                        unload();
                    }

                    break;
                }
                case 2: {
                    // bridge disconnected
                    AviOnLogger.i(TAG, "Bridge got disconnected: " + device.getAddress());
                    // The stored bridge is cleared before fixCSRDisconnect so that the solver sees
                    // no active bridge while handling the disconnected address.
                    bleIssuesSolver.setCSRBridge(null);
                    String deviceAddress = (String) msg.getData().get("DEVICEADDRESS");
                    bleIssuesSolver.fixCSRDisconnect(deviceAddress);
                    unload();

                    break;
                }
                case 3:
                    // disconnected
                    if (AviOnApplication.getInstance().getBLEService().getConnectionState()
                            .equals(BLEBridge.ConnectionState.DISCONNECTED)) {
                        return;
                    }
                    AviOnLogger.i(TAG, "Disconnected from " + device.getAddress());
                    listener.onDisconnected();
                    eventManager.post(new UpdateMeshInfoEvent("Bridge got disconnected: " + device.getAddress()));
                    trackEventExecutor.getConnectionInfo().setCsrTime(connectionStopwatch.elapsed(TimeUnit.MILLISECONDS));
                    break;
                // A connect timeout is reported to the listener as a plain disconnect.
                case 5:
                    AviOnLogger.i(TAG, "Connect timeout");
                    listener.onDisconnected();
                    break;
                case 101: {
                    // device discovered
                    ParcelUuid uuid = (ParcelUuid) msg.getData().getParcelable("UUID");
                    AviOnLogger.i(TAG, "Device found with ID: " + uuid.getUuid());

                    Bundle bundle = new Bundle();
                    bundle.putParcelable(BluetoothLeServiceActionParam.INSTANCE.getDEVICE_UUID(), uuid);
                    bundle.putString(BluetoothLeServiceActionParam.INSTANCE.getDEVICE_NAME(), uuid.toString());
                    bundle.putInt(BluetoothLeServiceActionParam.INSTANCE.getVENDOR(),
                            getVendor(uuid.getUuid()));

                    bundle.putInt(BluetoothLeServiceActionParam.INSTANCE.getPRODUCT_ID(),
                            getProductID(uuid.getUuid()));

                    try {
                        bundle.putString(
                                BluetoothLeServiceActionParam.INSTANCE.getMAC_ADDRESS(),
                                MACAddressSanitizer.sanitizeAddressFromUUID(uuid.toString())
                        );
                        BluetoothLeServiceAction.ON_DEVICE_DISCOVERED.send(bundle);
                    } catch (InvalidMACAddressException ex) {
                        Log.e(TAG, "InvalidMACAddressException: " + ex.getMessage());
                    }
                    break;
                }
                case 102: {
                    // device claimed
                    int deviceId = msg.getData().getInt("DEVICEID");
                    AviOnLogger.i(TAG, "Device associated with ID: " + deviceId);

                    Bundle bundle = new Bundle();
                    bundle.putLong(BluetoothLeServiceActionParam.INSTANCE.getDEVICE_ID(), deviceId);
                    BluetoothLeServiceAction.ON_CLAIMED.send(bundle);
                    break;
                }
                case 201:
                    AviOnLogger.i(TAG, "Timeout");
                    // The expected message and bundle are passed along, but handleTimeout only
                    // broadcasts ON_TIMEOUT; the timer is then recorded and reset as on connect.
                    handleTimeout(msg.getData().getInt("EXPECTEDMESSAGE"), msg.getData());
                    AviOnLogger.i(TAG, "CSR timeout took " + connectionStopwatch.elapsed(TimeUnit.MILLISECONDS) + "");
                    trackEventExecutor.getConnectionInfo().setCsrTime(connectionStopwatch.elapsed(TimeUnit.MILLISECONDS));
                    connectionStopwatch.reset();
                    break;
                case 208:
                    AviOnLogger.i(TAG, "Power state");
                    BluetoothLeServiceAction.ON_POWER_STATE.send();
                    break;
                case 213: {
                    // Stream chunks are handed to the message manager in arrival order with their
                    // sequence number; message 215 later tells it that the stream for that device
                    // is complete.
                    int deviceId = msg.getData().getInt("DEVICEID");
                    int streamNumber = msg.getData().getInt("DATASQN");
                    byte[] data = msg.getData().getByteArray("DATA");
                    AviOnLogger.i(TAG, "MESSAGE_RECEIVE_STREAM_DATA deviceId " + deviceId + " streamNumber " + streamNumber + " data " + DataUtils.bytesToHex(data));
                    getMessageManager().receiveDataStream(deviceId, streamNumber, data);
                    break;
                }
                case 214: {
                    final int deviceId = msg.getData().getInt("DEVICEID");
                    final byte[] additionalData = msg.getData().getByteArray("DATA");

                    AviOnLogger.i(TAG, "MESSAGE_RECEIVE_BLOCK_DATA for device " + deviceId + " with data " + DataUtils.bytesToHex(additionalData));
                    // Block data is parsed on a worker thread so the handler's thread is not held
                    // while responses are matched to their callbacks.
                    ThreadHelper.execute(() -> getMessageManager().processResponse(deviceId, additionalData));
                    break;
                }
                case 215: {
                    int deviceId = msg.getData().getInt("DEVICEID");
                    int length = msg.getData().getInt("DATALENGTH");
                    AviOnLogger.i(TAG, "MESSAGE_RECEIVE_STREAM_DATA_END deviceId " + deviceId + " length " + length);
                    getMessageManager().dataStreamCompleted(deviceId);
                    break;
                }
                case 226:
                    AviOnLogger.d(TAG, "MESSAGE_PACKET_NOT_SENT " + msg.getData());
                    // A packet the service could not send is treated like a disconnect with no
                    // address.
                    bleIssuesSolver.fixCSRDisconnect(null);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void power(final long targetId, final boolean isOn) {
        // On maps to 255 and off to 0; the lambda calls dim, which hands its own lambda to
        // bufferManager under CommandType.DIM, so the final write goes through the buffer a second
        // time.
        bufferManager.buffering(targetId, BluetoothLeService.CommandType.POWER, () -> {
            AviOnLogger.i(TAG, "Power device " + targetId + ": " + isOn);
            dim(targetId, isOn ? 255 : 0);
        });
    }

    @Override
    public void rgb(final long targetId, final int red, final int green, final int blue) {
        bufferManager.buffering(targetId, BluetoothLeService.CommandType.RGB, () -> {
            AviOnLogger.i(TAG, "RGB to device " + targetId + ": " + red + "," + green + "," + blue);
            // Payload is the RGB colour mode byte followed by red, green and blue, each truncated
            // to one byte.
            sendWriteCommand(targetId, Noun.COLOR, ColorMode.RGB.getMode(), (byte) red, (byte) green, (byte) blue);
        });
    }

    @Override
    public void rgbw(final long targetId, final int red, final int green, final int blue, final int white) {
        bufferManager.buffering(targetId, BluetoothLeService.CommandType.RGBW, () -> {
            AviOnLogger.i(TAG, "RGBW to device " + targetId + ": " + red + "," + green + "," + blue + "," + white);
            // Same as rgb with the RGBW mode byte and a fourth white byte.
            sendWriteCommand(targetId, Noun.COLOR, ColorMode.RGBW.getMode(), (byte) red, (byte) green, (byte) blue, (byte) white);
        });
    }

    @Override
    public void white(final long targetId, final int ctl) {
        bufferManager.buffering(targetId, BluetoothLeService.CommandType.WHITE, () -> {
            AviOnLogger.i(TAG, "White to device " + targetId + ": " + ctl);
            // The 16-bit colour temperature follows the mode byte in big-endian order: 2700
            // (0x0A8C) becomes [mode, 0x0A, 0x8C].
            byte[] ctlValues = Bytes.concat(new byte[]{ColorMode.WHITE.getMode()}, Shorts.toByteArray((short) ctl));
            sendWriteCommand(targetId, Noun.COLOR, ctlValues);
        });
    }

    @Override
    public void hscct(final long targetId, final int hue, final int saturation, final int cct) {
        bufferManager.buffering(targetId, BluetoothLeService.CommandType.HS, () -> {
            AviOnLogger.i(TAG, "HSL to device " + targetId + ": " + hue + "," + saturation + "," + cct);
            // Shorts.toByteArray returns two big-endian bytes, so cct 6500 (0x1964) is sent as
            // 0x19 then 0x64 after the mode, hue and saturation bytes.
            byte[] cctBytes = Shorts.toByteArray((short) cct);
            byte cctl = cctBytes[0];
            byte ctlh = cctBytes.length >= Byte.BYTES ? cctBytes[1] : 0;
            sendWriteCommand(targetId, Noun.COLOR, ColorMode.HSLCCT.getMode(), (byte) hue, (byte) saturation, cctl, ctlh);
        });
    }

    @Override
    public void fanMode(final long targetId, final int fanMode) {
        AviOnLogger.i(TAG, "" + targetId + ": " + fanMode);
        // Written as a CONFIG register: the key from FanMode followed by the mode value, sent
        // without going through bufferManager.
        sendWriteCommand(targetId, Noun.CONFIG, (byte) FanMode.Companion.getConfigKey(), (byte) fanMode);
    }

    @Override
    public void fanSpeed(final long targetId, final int fanSpeed) {
        bufferManager.buffering(targetId, BluetoothLeService.CommandType.FANSPEED, () -> {
            AviOnLogger.i(TAG, "Fan speed " + targetId + ": " + fanSpeed);
            // Writes the DIMMING noun with the speed followed by a constant second byte of 4.
            sendWriteCommand(targetId, Noun.DIMMING, (byte) fanSpeed, (byte) 4);
        });
    }

    /**
     * Sends SYNC three times, sleeping SYNC_SLEEP_TIME after each, so it blocks the calling thread
     * for about 1.2 s.
     */
    private void sync(final long targetId) {
        for (int i = 0; i < 3; i++) {
            AviOnLogger.i(TAG, "Sync: For device " + targetId);
            sendCommand(targetId, Verb.SYNC, Noun.NONE);

            sleep(SYNC_SLEEP_TIME);
        }
    }

    @Override
    public void dim(final long targetId, final int dimmingValue) {
        bufferManager.buffering(targetId, BluetoothLeService.CommandType.DIM, () -> {
            AviOnLogger.i(TAG, "Dim device " + targetId + ": " + dimmingValue);
            // The value is cast to a byte, so only 0–255 are sent unchanged; 256 wraps to 0.
            sendWriteCommand(targetId, Noun.DIMMING, (byte) dimmingValue);
        });
    }

    /**
     * Unacknowledged write: no callback is registered, so the caller learns nothing about
     * delivery.
     */
    private void sendWriteCommand(final long targetId, final Noun noun, final byte... payload) {
        sendCommand(targetId, Verb.WRITE, noun, payload);
    }

    private void sendCommand(final long targetId, final Verb verb, final Noun noun, final byte... payload) {
        // Resolves to the message manager's send overload without a callback.
        getMessageManager().send(verb, noun, targetId, payload);
    }

    public void sendACKCommand(final long targetId, final Verb verb, final Noun noun, final MessageResponseCallback responseCallback, final byte... payload) {
        // The callback is passed to the message manager, which invokes it with the matching
        // response and a MessageResponseCode.
        getMessageManager().send(verb, noun, targetId, responseCallback, payload);
    }

    public void sendACKCommand(final Entity entity, final Verb verb, final Noun noun, final MessageResponseCallback responseCallback, final byte... payload) {
        // Convenience overload that addresses the entity by its mesh id.
        sendACKCommand(entity.getAviId(), verb, noun, responseCallback, payload);
    }

    @Override
    public void discover(final boolean enable) {
        AviOnLogger.i(TAG, "Discover devices: " + enable);
        // Calls the service directly, so the service must already be bound.
        csrService.setDeviceDiscoveryFilterEnabled(enable);
    }

    @Override
    public void claim(final long uid, final UUID uuid) {
        AviOnLogger.i(TAG, "Claim device with deviceId: " + uid + " and uuid: " + uuid);
        // The mesh service derives a short hash from the full UUID; the device is associated to
        // NETWORK_ID and given uid, truncated to an int, as its new id.
        final int shortUid = MeshService.getDeviceHashFromUuid(uuid);
        csrService.associateDevice(shortUid, NETWORK_ID, false, (int) uid);
    }

    @Override
    public void ping(long targetId, MessageResponseCallback responseCallback) {
        AviOnLogger.i(TAG, "Ping device " + targetId);
        // Acknowledged PING with an empty payload; the callback signals whether the device
        // answered.
        sendACKCommand(targetId, Verb.PING, Noun.NONE, responseCallback, new byte[]{});
    }

    @Override
    public void forceDisconnect(long targetId, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        sendACKCommand(targetId, Verb.DISCONNECT_OTA, Noun.NONE, callback, new byte[0]);
    }

    @Override
    public void cancelDataStream(final long targetId, final MessageResponseCallback callback) {
        // The local stream state is cancelled before the caller is notified, on both the
        // acknowledged path and the no-stream path.
        final MessageResponseCallback<AcknowledgeMessageResponse> cancelCallback = (response, code) -> {
            messageManager.cancelDataStream(targetId);
            callback.onMessageEnd(response, code);
        };

        if (messageManager.existDataStream(targetId)) {
            AviOnLogger.i(TAG, "Cancel datastream device id " + targetId);
            sendACKCommand(targetId, Verb.CANCEL_DATASTREAM, Noun.NONE, cancelCallback, new byte[0]);
        } else {
            AviOnLogger.i(TAG, "No datastream to cancel on device id " + targetId);
            // With no stream known for the device no message is sent, and the caller gets a null
            // response with FAIL.
            cancelCallback.onMessageEnd(null, MessageResponseCode.FAIL);
        }
    }

    @Override
    public void unclaim(final long targetId) {
        AviOnLogger.i(TAG, "unclaim device: " + targetId);
        BLEBridge.LogicType bridgeLogic = session.getBluetoothLeService().getCurrentBLEBridgeLogic();
        // NODE and SAFE bridges deliver the unclaim through advertising, queued twice; other
        // bridges reset the device through ConfigModelApi.
        if (BLEBridge.LogicType.NODE.equals(bridgeLogic) || BLEBridge.LogicType.SAFE.equals(bridgeLogic)) {
            // Only the low 16 bits of the id are advertised.
            short shortDataForAdvertise = (short) targetId;
            sendUnclaimOnNodeAdvertiser(shortDataForAdvertise);
            sendUnclaimOnNodeAdvertiser(shortDataForAdvertise);
        } else {
            ConfigModelApi.resetDevice((int) targetId);
        }
    }

    @Background(delay = 500)
    protected void sendUnclaimOnNodeAdvertiser(short targetId) {
        AviOnLogger.i(TAG, "unclaim advertise after delay");
        AdvertiserComponent advertiserComponent = ((DataModelMessageSender) getMessageManager().getMessageSender()).getAdvertiserComponent();
        MessageData messageData;
        // When logged out the message is built with an empty passphrase; sequence, source and TTL
        // come from the session.
        messageData = new MessageData(Shorts.toByteArray(targetId), session.isAuthenticated() ? session.getCurrentLocation().getPassphrase() : "",
                session.getSequence(), session.getSource(), session.getTtl(), MessageData.Type.UNCLAIM);
        advertiserComponent.advertiseMessage(messageData);
    }

    @Override
    public void setFadeTime(final long targetId, final int fadeTime) {
        AviOnLogger.i(TAG, "Set fade time to device " + targetId + ": " + fadeTime);
        // The fade time in milliseconds is sent in tenths of a second by integer division: 1500
        // gives 15 and 150 gives 1.
        sendWriteCommand(targetId, Noun.FADE_TIME, (byte) (fadeTime / 100));
    }

    @Override
    public void readColor(long targetId, MessageResponseCallback responseCallback) {
        AviOnLogger.i(TAG, "Read color from device " + targetId);
        sendACKCommand(targetId, Verb.READ, Noun.COLOR, responseCallback, new byte[0]);
    }

    @Override
    public void readDim(long targetId, MessageResponseCallback responseCallback) {
        AviOnLogger.i(TAG, "Read dim from device " + targetId);
        sendACKCommand(targetId, Verb.READ, Noun.DIMMING, responseCallback, new byte[0]);
    }

    @Override
    public void readFadeTime(long targetId, MessageResponseCallback responseCallback) {
        AviOnLogger.i(TAG, "Read fade time from device " + targetId);
        sendACKCommand(targetId, Verb.READ, Noun.FADE_TIME, responseCallback, new byte[0]);
    }

    @Override
    public void sendRawMessage(long destination, byte[] data, Verb verb,
                               Noun noun, MessageResponseCallback callback) {
        AviOnLogger.i(TAG, "Send raw message:  deviceId: " + destination + " data: " + DataUtils.bytesToHex(data));
        // Sent through sendRaw with the caller's verb, noun and data exactly as given; the
        // callback receives the response.
        getMessageManager().sendRaw(verb, noun, destination, callback, data);
    }

    @Override
    public void readIP(Rab rab, MessageResponseCallback<RabIPMessageResponse> responseCallback) {
        AviOnLogger.i(TAG, "Read Rab IP with id " + rab.getAviId());
        // Acknowledged READ of the RAB_IP noun addressed to the Rab's mesh id.
        sendACKCommand(rab, Verb.READ, Noun.RAB_IP, responseCallback, new byte[0]);
    }

    @Override
    public void sendEnvironment(Rab rab, MessageResponseCallback responseCallback) {
        AviOnLogger.i(TAG, "Send environment prefix to Rab id " + rab.getAviId() + "");
        // The payload is built from a string literal encoded as UTF-8.
        byte[] env = "".getBytes(StandardCharsets.UTF_8);
        sendACKCommand(rab, Verb.WRITE, Noun.RAB_ENV, responseCallback, env);
    }

    @Override
    public void scanWifi(long rabId, MessageResponseCallback responseCallback) {
        AviOnLogger.i(TAG, "Scan available wifi networks for rabid " + rabId);
        // The callback receives the Wi-Fi scan result from the addressed device.
        sendACKCommand(rabId, Verb.SCAN_WIFI, Noun.NONE, responseCallback, new byte[0]);
    }

    @Override
    public void configureRab(long rabId, byte[] ssid, int ssidSecLevel, String password, int passwordSecLevel) {
        AviOnLogger.i(TAG, "Configure ssid " + ssid + " for rabid " + rabId);

        // Layout is [ssid length][ssid][ssid security][password length][password][password
        // security]; a 4-byte ssid with password "abc" gives 1+4+1+1+3+1 = 11 bytes.
        int dataSize = 1 + ssid.length + 1 + 1 + getTotalBytesFor(password) + 1;
        byte[] rabData = new byte[dataSize];
        rabData[0] = (byte) ssid.length;
        System.arraycopy(ssid, 0, rabData, 1, ssid.length);
        rabData[1 + ssid.length] = (byte) ssidSecLevel;
        rabData[1 + ssid.length + 1] = (byte) getTotalBytesFor(password);
        // password.getBytes uses the platform default charset, the same one getTotalBytesFor
        // counts with, so the length byte and the copied bytes agree.
        byte[] passwordByte = password.getBytes();
        System.arraycopy(passwordByte, 0, rabData, 1 + ssid.length + 1 + 1, passwordByte.length);
        rabData[1 + ssid.length + 1 + 1 + passwordByte.length] = (byte) passwordSecLevel;

        final BLEBridge.LogicType bridgeLogic = session.getBluetoothLeService().getCurrentBLEBridgeLogic();

        // NODE and SAFE bridges advertise the configuration as a STREAM message; other bridges
        // send it as an unacknowledged mesh write.
        if (BLEBridge.LogicType.NODE.equals(bridgeLogic) || BLEBridge.LogicType.SAFE.equals(bridgeLogic)) {
            // The stream size bytes are sent as zero.
            byte[] streamSizeInByte = ByteBuffer.allocate(Short.BYTES).array();
            streamSizeInByte[0] = 0;
            streamSizeInByte[1] = 0;

            // A five-byte header (verb code, noun code, the two size bytes and a zero) precedes
            // the Rab data, so the 11-byte example becomes 16 bytes.
            byte[] dataToPass = new byte[rabData.length + 5];
            dataToPass[0] = Verb.WRITE.getCode();
            dataToPass[1] = Noun.ASSOCIATED_WIFI_NETWORK.getCode();
            dataToPass[2] = streamSizeInByte[0];
            dataToPass[3] = streamSizeInByte[0];
            dataToPass[4] = 0;

            System.arraycopy(rabData, 0, dataToPass, 5, rabData.length);
            AdvertiserComponent advertiserComponent = ((DataModelMessageSender) getMessageManager().getMessageSender()).getAdvertiserComponent();

            MessageData messageData;
            messageData = new MessageData(Shorts.toByteArray((short) rabId), Verb.WRITE.getCode(), Noun.ASSOCIATED_WIFI_NETWORK.getCode(), streamSizeInByte, (byte) 0, dataToPass,
                    session.isAuthenticated() ? session.getCurrentLocation().getPassphrase() : "", session.getSequence(),
                    session.getSource(), session.getTtl(), MessageData.Type.STREAM, 0L);

            advertiserComponent.advertiseMessage(messageData);
        } else {
            sendCommand(rabId, Verb.WRITE, Noun.ASSOCIATED_WIFI_NETWORK, rabData);
        }
    }

    @Override
    public void readRabStatus(long rabId, MessageResponseCallback responseCallback) {
        // The callback receives the Wi-Fi status reported by the Rab.
        sendACKCommand(rabId, Verb.READ, Noun.ASSOCIATED_WIFI_NETWORK_STATUS,
                responseCallback, new byte[0]);

    }

    @Override
    public void insertScene(final Scene scene, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        AviOnLogger.i(TAG, "insert/update scene " + scene.getAviId());
        // An empty scene sends nothing and reports SUCCESS straight away; otherwise members are
        // written one after another by processSceneMembers.
        if (!scene.getMembers().isEmpty()) {
            final MeshOperationProgressController progressController = new MeshOperationProgressController(scene.getMembers().size() - 1);

            processSceneMembers(scene, scene.getMembers().iterator(), progressController, callback);
        } else {
            callback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS), MessageResponseCode.SUCCESS);
        }
    }

    /**
     * Batch state shared by the schedule and group chains; each batch resets what it uses at its
     * start, so a second batch started before the first finishes replaces these sets.
     */
    private Set<Item> timeUpdatedDevices;
    private Set<Item> truncatedDevices;
    /**
     * When true, writes to a table truncated in this batch wait OPERATION_DELAY_TIME_MILLIS before
     * they start.
     */
    public boolean shouldWaitAfterTruncate = true;
    /**
     * The item the schedule chain is working on; failure handling and the version 1 lambdas read
     * it when their responses arrive.
     */
    private Item itemToSendSchedule = null;
    private Set<Long> failedIds;

    /**
     * Writes one member as up to three acknowledged SCENES rows: FIRST_MSG, then SECOND_MSG, then
     * THIRD_MSG, each sent from the previous row's callback. It then recurses on the shared
     * iterator, so the members are written strictly in sequence. Requires at least one remaining
     * member.
     */
    private void processSceneMembers(final Scene scene, final Iterator<SceneMember> members, final MeshOperationProgressController progressController,
                                     final MessageResponseCallback callback) {
        final SceneMember member = members.next();

        final MessageResponseCallback lastStageCallback = new MessageResponseCallback() {
            @Override
            public void onMessageEnd(final MessageResponse resultMsg, final MessageResponseCode resultCode) {
                // After the last member, the caller receives the last member's result and
                // ON_SCENE_UPDATED is broadcast; failures of earlier members do not change the
                // code passed on.
                progressController.incrementProgress();

                if (members.hasNext()) {
                    processSceneMembers(scene, members, progressController, callback);
                } else {
                    callback.onMessageEnd(resultMsg, resultCode);

                    sendSceneUpdate(scene.getAviId());
                }
            }
        };

        final MessageResponseCallback thirdStageCallback = new MessageResponseCallback() {
            @Override
            public void onMessageEnd(final MessageResponse resultMsg, final MessageResponseCode resultCode) {
                // SUCCESS and RECEIVED both count as delivered; any other code skips the remaining
                // rows of this member and moves on to the next member.
                if (resultCode == MessageResponseCode.SUCCESS || resultCode == MessageResponseCode.RECEIVED) {
                    sendScene(member.getOperableItem().getAviId(), scene, member, THIRD_MSG, lastStageCallback);
                } else {
                    lastStageCallback.onMessageEnd(resultMsg, resultCode);
                }
            }
        };

        final MessageResponseCallback secondStageCallback = new MessageResponseCallback() {
            @Override
            public void onMessageEnd(final MessageResponse resultMsg, final MessageResponseCode resultCode) {
                // Progress advances here and again in lastStageCallback, so each member counts
                // twice.
                progressController.incrementProgress();

                if (resultCode == MessageResponseCode.SUCCESS || resultCode == MessageResponseCode.RECEIVED) {
                    sendScene(member.getOperableItem().getAviId(), scene, member, SECOND_MSG, thirdStageCallback);
                } else {
                    lastStageCallback.onMessageEnd(resultMsg, resultCode);
                }
            }
        };

        sendScene(member.getOperableItem().getAviId(), scene, member, FIRST_MSG, secondStageCallback);
    }

    /**
     * True when the member state holds the plain COLOR description key; only then is a THIRD_MSG
     * row with the extra white or temperature byte written.
     */
    private boolean supportSceneExtended(SceneMember member) {
        return member.getState().containsKey(Operation.OperationType.COLOR.getDescription() + "") || member.getState().containsKey(Operation.OperationType.COLOR.getDescription() + "");
    }

    /**
     * Builds one SCENES row for a member. Every row is five bytes starting with the scene id, and
     * the row number is encoded by adding 32 (second row) or 64 (third row) to that id.
     */
    private void sendScene(final long targetID, final Scene scene, final SceneMember member, final int messageType, MessageResponseCallback callback) {
        AviOnLogger.d(TAG, "sendScene, deviceId: " + targetID + " sceneId: " + scene.getAviId()
                + " member: " + member.getOperableItem().getAviId() + " order: " + messageType);

        // The scene id is cast to a byte, so the id's low bits carry the scene and the added 32 or
        // 64 marks the row.
        byte sceneId = (byte) scene.getAviId();

        if (messageType == FIRST_MSG) {
            byte red = 0;
            byte green = 0;
            byte blue = 0;
            byte mode = 0;
            // Mode 1 marks RGB and mode 4 (1 << 2) marks RGBW; the three colour bytes come from
            // the member's ColorOperation for that mode.
            if (member.getState().containsKey(Operation.OperationType.COLOR.getDescription() + "_RGB") ||
                    member.getState().containsKey(Operation.OperationType.COLOR.getDescription() + "")) {
                ColorMode thisColorMode = ColorMode.RGBW;

                if (member.getState().containsKey(Operation.OperationType.COLOR.getDescription() + "_RGB")) {
                    thisColorMode = ColorMode.RGB;
                    mode = 1;
                } else if (member.getState().containsKey(Operation.OperationType.COLOR.getDescription() + "")) {
                    thisColorMode = ColorMode.RGBW;
                    mode = 1 << 2;
                }

                // Requires the member's operations to contain a ColorOperation equal to this
                // reference for the same item and mode; otherwise indexOf yields -1 and get
                // throws.
                ColorOperation thisColorOperation = (ColorOperation) member.getOperations().get(member.getOperations().indexOf(new ColorOperation(member.getOperableItem(), thisColorMode)));
                int thisColor = thisColorOperation.get();
                red = (byte) Color.red(thisColor);
                green = (byte) Color.green(thisColor);
                blue = (byte) Color.blue(thisColor);

                if (ColorMode.RGBW.equals(thisColorMode)) {
                    thisColor = thisColorOperation.get();
                    red = (byte) Color.red(thisColor);
                    green = (byte) Color.green(thisColor);
                    blue = (byte) Color.blue(thisColor);
                }

            } else if (member.getState().containsKey(Operation.OperationType.COLOR.getDescription() + "_WHITE")) {
                // White rows use mode 2 and carry the 16-bit temperature big-endian in the red and
                // green slots: 2700 (0x0A8C) gives 0x0A and 0x8C, with blue left at 0.
                ColorOperation thisColorOperation = (ColorOperation) member.getOperations().get(member.getOperations().indexOf(new ColorOperation(member.getOperableItem(), ColorMode.WHITE)));
                byte[] ctl = Shorts.toByteArray((short) thisColorOperation.get());
                red = ctl[0];
                green = ctl[1];
                blue = 0;
                mode = 1 << 1;
            } else if (member.getState().containsKey(Operation.OperationType.COLOR.getDescription() + "")) {
                ColorOperation hslColor = (ColorOperation) member.getOperations().get(member.getOperations().indexOf(new ColorOperation(member.getOperableItem(), ColorMode.HSLCCT)));
                // Hue is scaled from 0–360 to 0–255 with rounding: 180 gives round(127.5) = 128.
                // Mode 5 marks this layout, and the temperature's high byte goes in the third
                // slot.
                int hue = Math.round((hslColor.get() / 360f) * 255f);
                int saturation = hslColor.getSaturationValue();
                byte[] ctl = Shorts.toByteArray((short) hslColor.getCCT());
                mode = 5;
                red = (byte) hue;
                green = (byte) saturation;
                blue = ctl[0];
            }

            // First row: [sceneId, mode, colour1, colour2, colour3]; a member with no colour state
            // sends mode 0 and three zero bytes.
            sendACKCommand(targetID, Verb.INSERT, Noun.SCENES, callback,
                    sceneId, mode, red, green, blue);
        } else if (messageType == SECOND_MSG) {
            // Second row holds brightness and transition; scene 3 becomes id 35.
            sceneId += 1 << 5;
            byte dimming = 0;
            byte transitionLowByte = 0;
            byte transitionHighByte = 0;
            byte sceneType = 0;

            if (member.getState().containsKey(Operation.OperationType.DIMMING.getDescription())) {
                DimmingOperation reference = new DimmingOperation(member.getOperableItem());
                DimmingOperation dimmingOperation = (DimmingOperation) member.getOperations().get(member.getOperations().indexOf(reference));
                dimming = (byte) dimmingOperation.get();
            } else {
                PowerOperation reference = new PowerOperation(member.getOperableItem());
                PowerOperation operation = (PowerOperation) member.getOperations().get(member.getOperations().indexOf(reference));
                // Without a dimming state, the power state becomes full or minimum brightness
                // using the operation's own max and min.
                dimming = (byte) (operation.isOn() ? operation.getMax() : operation.getMin());
            }

            if (scene.getTransition() != null && scene.getTransition().isTransitionEnabled()) {
                // The transition duration goes out big-endian, high byte first: 300 (0x012C) is
                // sent as 0x01 then 0x2C. The last byte is the source scene id for FROM_SCENE,
                // 0xFF for FROM_OFF, and 0 when there is no transition.
                byte[] transitionDuration = Shorts.toByteArray((short) scene.getTransition().getDuration());

                transitionLowByte = transitionDuration[0];
                transitionHighByte = transitionDuration[1];

                if (Transition.TransitionType.FROM_SCENE.equals(scene.getTransition().getSelectedTransition())) {
                    sceneType = (byte) scene.getTransition().getTargetSceneId();
                } else if (Transition.TransitionType.FROM_OFF.equals(scene.getTransition().getSelectedTransition())) {
                    sceneType = (byte) 0xFF;
                }
            }

            sendACKCommand(targetID, Verb.INSERT, Noun.SCENES, callback,
                    sceneId, dimming, transitionLowByte, transitionHighByte, sceneType);
        } else if (messageType == THIRD_MSG) {
            if (supportSceneExtended(member)) {
                // Third row is id plus 64, e.g. scene 3 becomes 67, carrying the RGBW white value
                // or the low temperature byte of the HSLCCT operation.
                sceneId += 1 << 6;
                byte ctlw = 0;
                if (member.getState().containsKey(Operation.OperationType.COLOR.getDescription() + "")) {
                    ColorOperation reference = new ColorOperation(member.getOperableItem(), ColorMode.RGBW);
                    ColorOperation colorOperation = (ColorOperation) member.getOperations().get(member.getOperations().indexOf(reference));
                    ctlw = (byte) colorOperation.getWhiteRGBWValue();
                } else {
                    ColorOperation reference = new ColorOperation(member.getOperableItem(), ColorMode.HSLCCT);
                    ColorOperation hslColor = (ColorOperation) member.getOperations().get(member.getOperations().indexOf(reference));
                    byte[] ctl = Shorts.toByteArray((short) hslColor.getCCT());
                    ctlw = ctl[1];
                }

                sendACKCommand(targetID, Verb.INSERT, Noun.SCENES, callback,
                        new byte[]{sceneId, ctlw, 0, 0, 0});
            } else {
                AviOnLogger.d(TAG, "sendScene, deviceId: " + targetID + " sceneId: " + scene.getAviId()
                        + " member: " + member.getOperableItem().getAviId() + " order: " + messageType
                        + " NO NEED TO SEND IT");

                // Members without the extended colour state skip the third row and report SUCCESS
                // so the chain continues.
                callback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS), MessageResponseCode.SUCCESS);
            }
        }
    }

    protected void sendSceneUpdate(final long sceneId) {
        final Bundle bundle = new Bundle();
        // Broadcasts ON_SCENE_UPDATED carrying the scene id as a long.
        bundle.putLong(BluetoothLeServiceActionParam.INSTANCE.getSCENE_ID(), sceneId);
        BluetoothLeServiceAction.ON_SCENE_UPDATED.send(bundle);
    }

    @Override
    public void deleteScene(long aviId, List<SceneMember> deletedMembers, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        AviOnLogger.i(TAG, "Remove members from scene " + aviId + " deletedMembers: " + deletedMembers.toString());
        // An empty list reports SUCCESS without sending anything.
        if (!deletedMembers.isEmpty()) {
            processSceneDeletedMembers(aviId, deletedMembers, 0, deletedMembers.size() - 1, callback);
        } else {
            callback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS), MessageResponseCode.SUCCESS);
        }
    }

    /**
     * Sends DELETE SCENES to each removed member in turn by recursing on startIndex; the caller's
     * callback gets the last member's result and ON_SCENE_REMOVED is broadcast after the final
     * member answers.
     */
    private void processSceneDeletedMembers(final long sceneId, final List<SceneMember> deletedMembers, final int startIndex, final int lastIndex,
                                            final MessageResponseCallback callback) {

        final int total = lastIndex + 1;
        final int actual = startIndex + 1;
        sendDeleteScene(sceneId, deletedMembers.get(startIndex), (response, code) -> {
            eventManager.post(new MeshOperationProgressEvent(actual + 1, (total)));

            if (startIndex == lastIndex) {
                callback.onMessageEnd(response, code);
                sendSceneRemoved(sceneId);
            } else {
                processSceneDeletedMembers(sceneId, deletedMembers, startIndex + 1, lastIndex, callback);
            }
        });
    }

    protected void sendDeleteScene(final long sceneId, final SceneMember member, final MessageResponseCallback callback) {
        AviOnLogger.i(TAG, "sendDeleteScene " + sceneId + " sceneMember: " + member.getOperableItem().getName());
        // The scene id is sent as a single byte to the member's device.
        sendACKCommand(member.getOperableItem().getAviId(), Verb.DELETE, Noun.SCENES, callback, (byte) sceneId);
    }

    protected void sendSceneRemoved(final long sceneId) {
        final Bundle bundle = new Bundle();
        bundle.putLong(BluetoothLeServiceActionParam.INSTANCE.getSCENE_ID(), sceneId);
        BluetoothLeServiceAction.ON_SCENE_REMOVED.send(bundle);
    }

    /**
     * Reads a scene row and then its second row (identifier plus 32), merging both into one
     * ReadSceneMessageResponse passed to the callback.
     */
    @Override
    public void readScene(long targetId, long identifier, MessageResponseCallback callback) {
        ReadSceneMessageResponse readSceneMessageResponse = new ReadSceneMessageResponse();
        readSceneMessageResponse.setIdentifier(identifier);
        sendACKCommand(targetId, Verb.READ, Noun.SCENES, new MessageResponseCallback() {
            @Override
            public void onMessageEnd(MessageResponse msg, MessageResponseCode code) {
                if (code.isSuccess()) {
                    ReadTableMessageResponse readTableMessageResponse = (ReadTableMessageResponse) msg;
                    // A first value of 255 marks an empty row, reported as a null response with
                    // the original code.
                    if (((int) readTableMessageResponse.getValue1() & 0xFF) != 255) {
                        readSceneMessageResponse.setMemberID(targetId);
                        readSceneMessageResponse.setMemberMode(readTableMessageResponse.getValue1());
                        // Modes 1 and 3 carry a 24-bit colour in values 2–4, so 0x12, 0x34, 0x56
                        // give 0x123456; other modes carry a 16-bit value from values 2 and 3.
                        if (readSceneMessageResponse.getMemberMode() == 1 || readSceneMessageResponse.getMemberMode() == 3) {
                            readSceneMessageResponse.setMemberColor((readTableMessageResponse.getValue2() << 16)
                                    + (readTableMessageResponse.getValue3() << 8) + readTableMessageResponse.getValue4());
                        } else {
                            readSceneMessageResponse.setMemberColor((readTableMessageResponse.getValue2() << 8)
                                    + readTableMessageResponse.getValue3());
                        }
                        // The same index plus 32 addresses the second row, with brightness,
                        // transition time and transition mode.
                        byte fadeTableIndex = (byte) (identifier + 32);
                        sendACKCommand(targetId, Verb.READ, Noun.SCENES, new MessageResponseCallback() {
                            @Override
                            public void onMessageEnd(MessageResponse msg, MessageResponseCode code) {
                                if (code.isSuccess()) {
                                    ReadTableMessageResponse readTableMessageResponse = (ReadTableMessageResponse) msg;
                                    readSceneMessageResponse.setMemberDim((byte) readTableMessageResponse.getValue1() & 0xFF);
                                    readSceneMessageResponse.setTransitionMode(readTableMessageResponse.getValue4() & 0xFF);
                                    readSceneMessageResponse.setTransitionTime((readTableMessageResponse.getValue2() << 8)
                                            + readTableMessageResponse.getValue3());
                                }
                                // Called even when the second read fails; the partly filled
                                // response then goes out with the failure code.
                                callback.onMessageEnd(readSceneMessageResponse, code);
                            }
                        }, fadeTableIndex);
                    } else {
                        callback.onMessageEnd(null, code);
                    }
                } else {
                    callback.onMessageEnd(msg, code);
                }
            }
        }, (byte) identifier);
    }

    @Override
    public void countScenes(long targetId, MessageResponseCallback<CountMessageResponse> callback) {
        // The callback receives the number of scene rows stored on the device.
        sendACKCommand(targetId, Verb.COUNT, Noun.SCENES, callback, new byte[0]);
    }

    @Override
    public void deleteAllScenes(long targetId, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        AviOnLogger.i(TAG, "deleteAllScenes id " + targetId);
        // The 500 ms sleep starts right after the TRUNCATE is queued, not after its
        // acknowledgement, and blocks the calling thread.
        sendACKCommand(targetId, Verb.TRUNCATE, Noun.SCENES, callback, new byte[0]);
        AviOnLogger.i(TAG, "deleteAllScenes sleep millis 500");
        sleep(OPERATION_DELAY_TIME_MILLIS);
    }

    public void sleep(final long millis) {
        // Blocks the calling thread; callers on the main thread freeze the UI for the duration.
        ThreadUtils.sleepInMillis(millis);
    }

    /**
     * Reads a schedule slot as three consecutive SCHEDULE_2 reads: the first addressed by the
     * identifier, the next two with empty payloads, and the fields filled in across the three
     * replies.
     */
    @Override
    public void readSchedule(long targetId, long identifier, MessageResponseCallback callback) {
        ReadScheduleMessageResponse readScheduleMessageResponse = new ReadScheduleMessageResponse();
        readScheduleMessageResponse.setIdentifier(identifier);
        sendACKCommand(targetId, Verb.READ, Noun.SCHEDULE_2, (firstmsg, code) -> {
            if (code.isSuccess()) {
                ReadTableMessageResponse msg = (ReadTableMessageResponse) firstmsg;
                // A first value of 0 means no start days, which marks an empty slot, reported as a
                // null response.
                if (msg.getValue1() != 0) {
                    readScheduleMessageResponse.setStartDays(msg.getValue1());
                    readScheduleMessageResponse.setStartHour(msg.getValue2());
                    readScheduleMessageResponse.setStartMinute(msg.getValue3());
                    readScheduleMessageResponse.setStartDim(msg.getValue4());

                    sendACKCommand(targetId, Verb.READ, Noun.SCHEDULE_2, (secondmsg, code1) -> {
                        if (code1.isSuccess()) {
                            ReadTableMessageResponse secondmessage = (ReadTableMessageResponse) secondmsg;
                            // Second reply layout: start trigger, an ignored byte, end days and
                            // end hour.
                            readScheduleMessageResponse.setStartTrigger(secondmessage.getValue1());
                            readScheduleMessageResponse.setEndDays(secondmessage.getValue3());
                            readScheduleMessageResponse.setEndHour(secondmessage.getValue4());

                            sendACKCommand(targetId, Verb.READ, Noun.SCHEDULE_2, (thirdmsg, code2) -> {
                                if (code2.isSuccess()) {
                                    ReadTableMessageResponse thirdMessage = (ReadTableMessageResponse) thirdmsg;
                                    readScheduleMessageResponse.setEndMinute(thirdMessage.getValue1());
                                    readScheduleMessageResponse.setEndDim(thirdMessage.getValue2());
                                    readScheduleMessageResponse.setEndTrigger(thirdMessage.getValue3());
                                }
                                // The callback receives the assembled response with the third
                                // read's code, even when that read failed.
                                callback.onMessageEnd(readScheduleMessageResponse, code2);
                            }, new byte[]{});
                        } else {
                            callback.onMessageEnd(secondmsg, code1);
                        }
                    }, new byte[]{});
                } else {
                    callback.onMessageEnd(null, code);
                }
            } else {
                callback.onMessageEnd(firstmsg, code);
            }
        }, (byte) identifier);
    }

    @Override
    public void countSchedules(long targetId, MessageResponseCallback<CountMessageResponse> callback) {
        sendACKCommand(targetId, Verb.COUNT, Noun.SCHEDULE_2, callback, new byte[0]);
    }

    /**
     * Walks each schedule and its items, writing the schedule to every item through
     * processScheduleMembers, then resyncs the network time and reports one combined result with
     * the failed ids.
     */
    @Override
    public void insertSchedule(final Map<Schedule, List<Item>> scheduleToInsert,
                               final MessageResponseCallback<AcknowledgeMessageResponse> callback,
                               boolean needToDeleteBeforehand,
                               long triggerSceneId,
                               boolean isUpdate,
                               Schedule schedulDescriptorToDelete) {
        AviOnLogger.i(TAG, "insert Schedule");
        if (!scheduleToInsert.isEmpty()) {
            Iterator<List<Item>> itemsIterator = scheduleToInsert.values().iterator();
            while (itemsIterator.hasNext()) {
                List<Item> items = itemsIterator.next();
                for (Item item : items) {
                }
            }

            final MeshOperationProgressController progressController = new MeshOperationProgressController(0);
            // keySet and values of the same map iterate in matching order, so the nth schedule
            // pairs with the nth item list; the first list is taken here and the rest are advanced
            // in onScheduleMembersProcessed.
            Iterator<Schedule> scheduleIterator = scheduleToInsert.keySet().iterator();
            itemsIterator = scheduleToInsert.values().iterator();
            Schedule schedule = scheduleIterator.next();
            // The per-batch sets are reset here; the chain adds each item to them as it is
            // truncated, time-updated or fails.
            truncatedDevices = Sets.newHashSet();
            timeUpdatedDevices = Sets.newHashSet();
            failedIds = Sets.newHashSet();
            processScheduleMembers(scheduleIterator, schedule, itemsIterator, itemsIterator.next().iterator(),
                    progressController, (response, code) -> {
                        // setNetworkTime sleeps between its two messages, so the caller's callback
                        // runs at least TIME_BETWEEN_SYNC_COMMANDS later, on whichever thread
                        // delivered the last response.
                        setNetworkTime();

                        callback.onMessageEnd((AcknowledgeMessageResponse) response, code);
                    }, needToDeleteBeforehand, triggerSceneId, isUpdate, schedulDescriptorToDelete);
        } else {
            callback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS), MessageResponseCode.SUCCESS);
        }
    }

    @Override
    public void deleteSchedules(final long targetId, final MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        // Controllers and items that use schedules version 2 clear SCHEDULE_2; others clear the
        // version 1 SCHEDULE table. A failure adds targetId to the response's fail ids, creating
        // the response if none came back.
        Optional<Item> item = getSession().getCurrentLocation().findItem(targetId);
        // Any item found that is not a Controller must be an OperableItem, because of the cast.
        if (item.isPresent() && (item.get() instanceof Controller || ((OperableItem) item.get()).usesSchedulesV2())) {
            deleteAllSchedules(targetId, callback);
        } else {
            AviOnLogger.i(TAG, "Schedule: truncate table for device " + targetId);
            sendACKCommand(targetId, Verb.TRUNCATE, Noun.SCHEDULE, (MessageResponseCallback<AcknowledgeMessageResponse>) (response, code) -> {
                if (!code.isSuccess()) {
                    if (response == null) {
                        response = new AcknowledgeMessageResponse(code);
                        response.setFailIds(Sets.newHashSet(targetId));
                    } else {
                        response.getFailIds().add(targetId);
                    }
                }

                callback.onMessageEnd(response, code);
            }, new byte[0]);
        }
    }

    /**
     * Clears the item's SCHEDULE_2 table and then writes the schedule, after
     * OPERATION_DELAY_TIME_MILLIS when shouldWaitAfterTruncate is set.
     */
    private void truncateSchedulesForDevice(final MeshOperationProgressController progressController, final long triggerSceneId, final boolean isUpdate,
                                            final ScheduleProcessCallback scheduleProcessCallback, final Schedule schedule, final Item item) {
        deleteAllSchedules(item.getAviId(), (response, code) -> {
            if (shouldWaitAfterTruncate) {
                ThrottledCommand.create(OPERATION_DELAY_TIME_MILLIS)
                        .post(() -> sendSchedule(schedule, item, progressController, triggerSceneId, isUpdate, scheduleProcessCallback));
            } else {
                sendSchedule(schedule, item, progressController, triggerSceneId, isUpdate, scheduleProcessCallback);
            }
        });
        // The item is marked as truncated as soon as the truncate is queued, so later schedules in
        // the same batch append to its table instead of clearing it again.
        truncatedDevices.add(item);
    }

    /**
     * Handles the next item of the current schedule; every path ends in scheduleProcessCallback,
     * which continues with the next item or schedule.
     */
    private void processScheduleMembers(final Iterator<Schedule> scheduledItems, final Schedule schedule,
                                        final Iterator<List<Item>> scheduledItemsIterator, final Iterator<Item> schedulesToInsert,
                                        final MeshOperationProgressController progressController, final MessageResponseCallback secondStageCallback,
                                        final boolean needToDeleteBeforehand, final long triggerSceneId,
                                        final boolean isUpdate, final Schedule schedulDescriptorToDelete) {

        final ScheduleProcessCallback scheduleProcessCallback = (response, code) -> onScheduleMembersProcessed(progressController, schedulesToInsert, scheduledItems, schedule,
                scheduledItemsIterator, secondStageCallback, needToDeleteBeforehand, triggerSceneId, isUpdate, schedulDescriptorToDelete, response, code);

        // When the item list is exhausted, SUCCESS is reported so onScheduleMembersProcessed can
        // move on to the next schedule.
        if (schedulesToInsert.hasNext()) {
            final Item item = schedulesToInsert.next();
            itemToSendSchedule = item;

            // Controllers and schedulable operable items are written; any other item reports FAIL
            // and is recorded in failedIds.
            if (item instanceof Controller || ((OperableItem) item).isScheduleable()) {
                if (itemToSendSchedule instanceof Controller || ((OperableItem) itemToSendSchedule).usesSchedulesV2()) {
                    AviOnLogger.i(TAG, "sendSchedule V2 " + "| Sch: " + schedule.getName() + "" + itemToSendSchedule.getName());

                    // Each case sends the schedule once: the table is cleared first when
                    // needToDeleteBeforehand is set and the item has not been truncated in this
                    // batch, otherwise the rows are written directly; the item is also marked
                    // time-updated.
                    if ((needToDeleteBeforehand && !truncatedDevices.contains(itemToSendSchedule)) || (!timeUpdatedDevices.contains(itemToSendSchedule))) {
                        if (!timeUpdatedDevices.contains(itemToSendSchedule)) {
                            if (needToDeleteBeforehand && !truncatedDevices.contains(itemToSendSchedule)) {
                                truncateSchedulesForDevice(progressController, triggerSceneId, isUpdate, scheduleProcessCallback, schedule, itemToSendSchedule);
                            } else {
                                sendSchedule(schedule, itemToSendSchedule, progressController, triggerSceneId, isUpdate, scheduleProcessCallback);
                            }

                            timeUpdatedDevices.add(itemToSendSchedule);
                        } else if (needToDeleteBeforehand && !truncatedDevices.contains(itemToSendSchedule)) {
                            truncateSchedulesForDevice(progressController, triggerSceneId, isUpdate, scheduleProcessCallback, schedule, itemToSendSchedule);
                        }
                    } else {
                        sendSchedule(schedule, itemToSendSchedule, progressController, triggerSceneId, isUpdate, scheduleProcessCallback);
                    }
                } else {
                    // Version 1 devices store separate start and end entries through addSchedule,
                    // which needs the sun hotfix for sunrise and sunset schedules.
                    AviOnLogger.i(TAG, "addSchedule v1 | Sch: " + schedule.getName() + "" + itemToSendSchedule.getName());
                    if (needToDeleteBeforehand && !truncatedDevices.contains(itemToSendSchedule)) {
                        if (!truncatedDevices.contains(itemToSendSchedule)) {
                            // Clears the whole table once per item when deletion beforehand is
                            // requested; each later schedule for the same item goes down the
                            // insert or update path instead.
                            deleteSchedules(itemToSendSchedule.getAviId(), (response, code) -> {
                                // Reads the itemToSendSchedule field when the truncate is
                                // acknowledged, so it relies on the chain not having moved on to
                                // another item.
                                if (shouldWaitAfterTruncate) {
                                    ThrottledCommand.create(OPERATION_DELAY_TIME_MILLIS)
                                            .post(() -> addSchedule(itemToSendSchedule.getAviId(), schedule, scheduleProcessCallback));
                                } else {
                                    addSchedule(itemToSendSchedule.getAviId(), schedule, scheduleProcessCallback);
                                }
                            });
                            truncatedDevices.add(itemToSendSchedule);
                        }
                    } else if (!isUpdate) {
                        // For a new schedule, the entries of schedulDescriptorToDelete are removed
                        // first only when the item already has this schedule; otherwise the
                        // entries are simply added.
                        if (schedulDescriptorToDelete != null && ((OperableItem) itemToSendSchedule).hasSchedule(schedule)) {
                            deleteSchedule(itemToSendSchedule.getAviId(), schedulDescriptorToDelete, (response, code) ->
                                    addSchedule(itemToSendSchedule.getAviId(), schedule, scheduleProcessCallback));
                        } else {
                            addSchedule(itemToSendSchedule.getAviId(), schedule, scheduleProcessCallback);
                        }
                    } else {
                        // Updates remove the old entries described by schedulDescriptorToDelete
                        // and then add the new ones.
                        deleteSchedule(itemToSendSchedule.getAviId(), schedulDescriptorToDelete, (response, code) ->
                                addSchedule(itemToSendSchedule.getAviId(), schedule, scheduleProcessCallback));
                    }
                }
            } else {
                // Non-schedulable items fail without sending anything, and the chain continues.
                scheduleProcessCallback.onUpdateCompleted(null, MessageResponseCode.FAIL);
            }
        } else {
            scheduleProcessCallback.onUpdateCompleted(null, MessageResponseCode.SUCCESS);
        }
    }

    /**
     * Records a failure unless the code is success or duplicate, advances progress, then continues
     * with the next item, the next schedule's list, or finishes by attaching failedIds to the
     * response and passing on the last code.
     */
    public void onScheduleMembersProcessed(MeshOperationProgressController progressController, Iterator<Item> schedulesToInsert, Iterator<Schedule> scheduledItems, Schedule
            schedule, Iterator<List<Item>> scheduledItemsIterator, MessageResponseCallback secondStageCallback, boolean needToDeleteBeforehand, long triggerSceneId, boolean
                                                   isUpdate, Schedule schedulDescriptorToDelete, AcknowledgeMessageResponse response, MessageResponseCode code) {
        if (!code.isSuccess() && !code.isDuplicated()) {
            failedIds.add(itemToSendSchedule.getAviId());
        }

        progressController.incrementProgress();

        if (schedulesToInsert.hasNext()) {
            processScheduleMembers(scheduledItems, schedule, scheduledItemsIterator, schedulesToInsert,
                    progressController, secondStageCallback, needToDeleteBeforehand, triggerSceneId, isUpdate,
                    schedulDescriptorToDelete);
        } else if (scheduledItems.hasNext()) {
            processScheduleMembers(scheduledItems, scheduledItems.next(), scheduledItemsIterator, scheduledItemsIterator.next().iterator(),
                    progressController, secondStageCallback, needToDeleteBeforehand, triggerSceneId, isUpdate,
                    schedulDescriptorToDelete);
        } else {
            // The last step may arrive with no response object, so one is built from the code to
            // carry the fail ids.
            if (response == null) {
                response = new AcknowledgeMessageResponse(code);
            }
            response.setFailIds(failedIds);
            secondStageCallback.onMessageEnd(response, code);
        }
    }

    /**
     * Sunrise and sunset schedules first run sunConfigurationHotFix; the entries are inserted
     * after it finishes, whatever its result.
     */
    @Deprecated
    private void addSchedule(long targetId, final Schedule schedule, final ScheduleProcessCallback secondStageCallback) {
        final MessageResponseCallback<AcknowledgeMessageResponse> callback = (msg, code) -> secondStageCallback.onUpdateCompleted(msg, code);

        if (schedule.isSunrise() || schedule.isSunset()) {
            sunConfigurationHotFix(targetId, schedule, (response, code) -> insertScheduleLegacy(targetId, schedule, callback));
        } else {
            insertScheduleLegacy(targetId, schedule, callback);
        }
    }

    @Deprecated
    protected void insertScheduleLegacy(final long targetId, final Schedule schedule, final MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        // Inserts the start entry and then, from its callback, the end entry; the caller sees only
        // the end entry's result.
        final MessageResponseCallback startCallback = (response, code) -> sendSchedule(targetId, schedule, false, true, callback);

        sendSchedule(targetId, schedule, true, true, startCallback);
    }

    @Override
    public void deleteAllGroupsOnDevice(long targetId, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        AviOnLogger.i(TAG, "deleteAllGroupsOnDevice id " + targetId);
        // The 500 ms sleep runs right after the TRUNCATE is queued and blocks the caller, as in
        // deleteAllScenes.
        sendACKCommand(targetId, Verb.TRUNCATE, Noun.GROUPS, callback, new byte[0]);
        AviOnLogger.i(TAG, "deleteAllGroupsOnDevice sleep millis 500");
        sleep(OPERATION_DELAY_TIME_MILLIS);
    }

    @Override
    public void getGroupCount(long targetId, MessageResponseCallback<CountMessageResponse> callback) {
        // The callback receives the number of group rows stored on the device.
        sendACKCommand(targetId, Verb.COUNT, Noun.GROUPS, callback, new byte[0]);
    }

    @Override
    public void removeGroup(final long targetId) {
        AviOnLogger.i(TAG, "Remove group " + targetId);
        // Addressed to the group id itself with the id as payload and no acknowledgement;
        // ON_GROUP_REMOVED is broadcast at once, without waiting for a reply.
        sendCommand(targetId, Verb.DELETE, Noun.GROUPS, bytesGroupId((int) targetId));
        sendGroupRemoved((int) targetId);
    }

    /**
     * An empty list reports SUCCESS straight away; otherwise failedIds is reset and each device
     * leaves the group in turn.
     */
    @Override
    public void removeDevicesFromGroup(long targetId, List<Device> ids, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        AviOnLogger.i(TAG, "Remove devices from group " + targetId + ", size: " + ids.size());
        if (!ids.isEmpty()) {
            failedIds = Sets.newHashSet();
            processDeletedGroupMembers(ids.iterator(), targetId, callback);
        } else {
            callback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS), MessageResponseCode.SUCCESS);
        }
    }

    @Override
    public void addDevicesToGroup(long targetId, List<Device> ids, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        AviOnLogger.i(TAG, "Add devices to group " + targetId + ", size: " + ids.size());
        // failedIds is reset and the chain runs with total set to the list size, so its progress
        // events count from 1 to that size.
        if (!ids.isEmpty()) {
            failedIds = Sets.newHashSet();
            processGroupMembers(ids.iterator(), targetId, callback, 0, ids.size());
        } else {
            callback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS), MessageResponseCode.SUCCESS);
        }
    }

    @Override
    public void ota(final long deviceId) {
        AviOnLogger.i(TAG, "Enter OTA mode to device " + deviceId);
        // Sent without acknowledgement.
        sendCommand(deviceId, Verb.OTA, Noun.NONE);
    }

    @Override
    public void configureOTAMode(final long deviceId, final boolean isOTAMode, final MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        // Writes CONFIG register 0x11 with 1 to enter OTA mode or 0 to leave it.
        sendACKCommand(deviceId, Verb.WRITE, Noun.CONFIG, callback, (byte) 0x11, isOTAMode ? (byte) 0x01 : (byte) 0x00);
    }

    @Override
    public void readMacAddress(long deviceId, MessageResponseCallback<MacAddressMessageResponse> callback) {
        AviOnLogger.d(TAG, "read Mac Address for id: " + deviceId);
        // Reads CONFIG register 46; the reply is parsed into a MacAddressMessageResponse.
        sendACKCommand(deviceId, Verb.READ, Noun.CONFIG, callback, new byte[]{46});
    }

    @Override
    public void readMicrocontrollerVersion(final int microcontroller, final long targetId, MessageResponseCallback callback) {
        // The microcontroller index is sent as a single byte.
        sendACKCommand(targetId, Verb.READ, Noun.FIRMWARE_VERSION, callback, (byte) microcontroller);
    }

    @Override
    public void readAllMicrocontrollersVersion(final long targetId, MessageResponseCallback callback) {
        // Reads version entry 8 through readMicrocontrollerVersion.
        readMicrocontrollerVersion(8, targetId, callback);
    }

    /**
     * Three cases, tested in order: custom-association scene controllers go through the version 2
     * associate with a derived primary action; other scene controllers write a version 1
     * association for the slot; controllers with a bound item write a version 1 association for
     * that item; any other controller fails without sending.
     */
    @Override
    public void associate(final Controller controller, final MessageResponseCallback callback, int slot) {
        if (controller.getHardwareDescriptor().getProduct() != null && controller.getHardwareDescriptor().getProduct().isCustomAssociation() &&
                ControllerConfiguration.Type.SCENE_CONTROLLER.equals(controller.getControllerConfiguration().getType())) {
            AviOnLogger.i(TAG, "Custom Associate to controller " + controller.getAviId() + " slot " + slot);
            final ControlledAction controlledItem = controller.getControlledItem(slot);
            final Item item = getSession().getCurrentLocation().getOperableItem(controlledItem.getTarget());
            final boolean isScene = Item.Tag.SCENE.equals(item.getTypeTag());
            // A scene target becomes a scene-trigger action whose value is the scene id; any other
            // target becomes a dim action with value 255.
            int primaryActionType = isScene ? ControllerAssociationAction.CONTROLLER_ASSOCIATION_ACTION_SCENE_TRIGGER.getCode() :
                    ControllerAssociationAction.CONTROLLER_ASSOCIATION_ACTION_DIM_VALUE.getCode();
            int primaryActionValue = isScene ? (int) controlledItem.getTarget() : 255;
            controlledItem.setPrimaryAction(Lists.newArrayList(primaryActionType, primaryActionValue));
            associate(controller, controlledItem, callback);
        } else if (ControllerConfiguration.Type.SCENE_CONTROLLER.equals(controller.getControllerConfiguration().getType())) {
            AviOnLogger.i(TAG, "Associate to controller " + controller.getAviId() + " slot " + slot);
            final ControlledAction controlledItem = controller.getControlledItem(slot);
            final Item item = getSession().getCurrentLocation().getOperableItem(controlledItem.getTarget());
            // Version 1 payload is [target high, target low, type, slot] with type 2 for a scene,
            // 1 for a group and 0 otherwise.
            final byte type = (byte) (Item.Tag.SCENE.equals(item.getTypeTag()) ? 0x02 : Item.Tag.GROUP.equals(item.getTypeTag()) ? 0x01 : 0x00);
            sendAssociationV1Message(controller, callback, Bytes.concat(bytesGroupId((int) controlledItem.getTarget()), new byte[]{type, (byte) slot}));
        } else if (controller.hasOperableItem()) {
            AviOnLogger.i(TAG, "Associate to controller " + controller.getAviId() + " the operable item " + controller.getOperableItem().getAviId());
            final OperableItem operableItem = controller.getOperableItem();
            final byte type = (byte) (Item.Tag.GROUP.equals(operableItem.getTypeTag()) ? 0x01 : 0x00);
            // Same layout with slot 0; only group and non-group item types are distinguished.
            sendAssociationV1Message(controller, callback, Bytes.concat(bytesGroupId((int) operableItem.getAviId()), new byte[]{type, 0}));
        } else {
            callback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.FAIL), MessageResponseCode.FAIL);
        }
    }

    @Override
    public void disassociate(final Controller controller, final MessageResponseCallback callback, int slot) {
        // Custom-association products delete the version 2 entry for the slot; scene controllers
        // delete the version 1 slot; other controllers are cleared by writing NULL_DEVICE_ID as
        // the target.
        if (controller.getHardwareDescriptor().getProduct() != null && controller.getHardwareDescriptor().getProduct().isCustomAssociation()) {
            AviOnLogger.i(TAG, "Custom Disassociate controller " + controller.getAviId() + " slot " + slot);
            sendAssociationDeleteV2Message(controller, callback, slot);
        } else if (ControllerConfiguration.Type.SCENE_CONTROLLER.equals(controller.getControllerConfiguration().getType())) {
            AviOnLogger.i(TAG, "Disassociate controller " + controller.getAviId() + " slot " + slot);
            sendAssociationDeleteV1Message(controller, callback, slot);
        } else {
            sendAssociationV1Message(controller, callback, Bytes.concat(NULL_DEVICE_ID, new byte[]{0, 0}));
        }
    }

    @Deprecated
    private void sendAssociationV1Message(final Controller controller, final MessageResponseCallback callback, final byte[] payload) {
        // Acknowledged WRITE ASSOCIATION addressed to the controller.
        sendACKCommand(controller, Verb.WRITE, Noun.ASSOCIATION, callback, payload);
    }

    /**
     * Writes one version 2 association as two INSERT ASSOCIATION_2 messages: the action, then its
     * four secondary values.
     */
    private void sendAssociationV2Message(final Controller controller, final int slot, long target, byte primaryActionType,
                                          int primaryActionValue, int secondaryActionValue1, int secondaryActionValue2,
                                          int secondaryActionValue3, int secondaryActionValue4, MessageResponseCallback callback2) {

        AviOnLogger.d(TAG, "sendAssociationV2Message controller id: " + controller.getAviId() + " cause id: " + slot + " destination: " + target
                + " action: " + ControllerAssociationAction.Companion.fromCode(primaryActionType).name() + " val1: " + primaryActionValue
                + " val2: " + secondaryActionValue1 + " val3: " + secondaryActionValue2 + " val4: " + secondaryActionValue3 + " val5: " + secondaryActionValue4);

        byte causeId = (byte) slot;
        // First message: [slot, target high, target low, action type, primary value].
        byte[] payload8Bytes = Bytes.concat(new byte[]{causeId}, bytesGroupId((int) target), new byte[]{primaryActionType, (byte) primaryActionValue});

        // The second message is sent whatever code the first returned; callback2 receives only the
        // second message's result.
        final MessageResponseCallback nextMessage = (response, code) -> {
            AviOnLogger.d(TAG, "sendAssociationV2Message part2");
            byte controllerAssociationInsertIndexContinuationFlag = 0x20; // index continuation flag
            // The continuation flag marks the second row for the same slot: slot 3 becomes 0x23.
            byte index = (byte) (slot + controllerAssociationInsertIndexContinuationFlag);
            byte secondMessagePayload6Bytes[] = new byte[]{index, (byte) secondaryActionValue1, (byte) secondaryActionValue2, (byte) secondaryActionValue3, (byte) secondaryActionValue4};
            sendACKCommand(controller, Verb.INSERT, Noun.ASSOCIATION_2, callback2, secondMessagePayload6Bytes);
        };

        sendACKCommand(controller, Verb.INSERT, Noun.ASSOCIATION_2, nextMessage, payload8Bytes);
    }

    @Deprecated
    private void sendAssociationDeleteV1Message(final Controller controller, final MessageResponseCallback callback, int slot) {
        // Deletes the version 1 association stored in this slot.
        sendACKCommand(controller, Verb.DELETE, Noun.ASSOCIATION, callback, (byte) slot);
    }

    private void sendAssociationDeleteV2Message(final Controller controller, final MessageResponseCallback callback, int slot) {
        AviOnLogger.d(TAG, "sendAssociationDeleteV2Message controller id: " + controller.getAviId() + " cause id: " + slot);
        // Deletes the version 2 association stored in this slot.
        sendACKCommand(controller, Verb.DELETE, Noun.ASSOCIATION_2, callback, (byte) slot);
    }

    @Deprecated
    @Override
    public void getScheduleCount(long targetId, MessageResponseCallback<CountMessageResponse> callback) {
        // Counts entries in the version 1 SCHEDULE table.
        sendACKCommand(targetId, Verb.COUNT, Noun.SCHEDULE, callback, new byte[0]);
    }

    @Override
    public void updateSceneTransition(final Scene scene, final Transition transition, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        AviOnLogger.i(TAG, "update transition for scenes " + scene.getAviId());
        // An empty scene reports SUCCESS immediately; otherwise each member's device receives the
        // UPDATE in turn.
        if (!scene.getMembers().isEmpty()) {
            MeshOperationProgressController progressController = new MeshOperationProgressController(scene.getMembers().size() - 1);
            processTransitionMembers(scene, transition, scene.getMembers().iterator(), progressController, callback);
        } else {
            callback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS), MessageResponseCode.SUCCESS);
        }
    }

    /**
     * Sends the transition to one member, then recurses on the shared iterator; after the last
     * member the caller receives its result and ON_SCENE_UPDATED is broadcast.
     */
    private void processTransitionMembers(final Scene scene, final Transition transition, final Iterator<SceneMember> scenes,
                                          final MeshOperationProgressController progressController, final MessageResponseCallback mainCallback) {
        SceneMember next = scenes.next();

        final MessageResponseCallback<AcknowledgeMessageResponse> callback = new MessageResponseCallback<AcknowledgeMessageResponse>() {
            @Override
            public void onMessageEnd(final AcknowledgeMessageResponse resultMsg, final MessageResponseCode resultCode) {
                progressController.incrementProgress();

                if (scenes.hasNext()) {
                    processTransitionMembers(scene, transition, scenes, progressController, mainCallback);
                } else {
                    mainCallback.onMessageEnd(resultMsg, resultCode);

                    sendSceneUpdate(scene.getAviId());
                }
            }
        };

        sendTransition(next.getOperableItem().getAviId(), scene.getAviId(), transition, callback);
    }

    protected void sendTransition(final long targetId, final long sceneId, final Transition transition, MessageResponseCallback callback) {
        // A disabled transition sends duration 0. The duration goes out big-endian, so 300
        // (0x012C) gives 0x01 in transitionLowByte and 0x2C in transitionHighByte, and the last
        // byte follows the same source-scene rules as the second scene row.
        byte expandBytes[] = Shorts.toByteArray((short) (transition.isTransitionEnabled() ? transition.getDuration() : 0));
        byte transitionLowByte = expandBytes[0];
        byte transitionHighByte = expandBytes[1];
        byte sceneType = 0;
        if (transition.isTransitionEnabled()) {
            if (Transition.TransitionType.FROM_SCENE.equals(transition.getSelectedTransition())) {
                sceneType = (byte) transition.getTargetSceneId();
            } else if (Transition.TransitionType.FROM_OFF.equals(transition.getSelectedTransition())) {
                sceneType = (byte) 0xFF;
            }
        }
        byte id = (byte) sceneId;
        // The fixed mode byte is -58, 0xC6 as an unsigned byte.
        byte mode = -58;
        sendACKCommand(targetId, Verb.UPDATE, Noun.SCENES, callback, id, mode, transitionLowByte, transitionHighByte, sceneType);
    }

    /**
     * Sends DELETE GROUPS with the group id to each device in turn; a failure that is not a
     * duplicate is recorded, and after the last device the response carries failedIds and
     * ON_GROUP_UPDATED is broadcast.
     */
    private void processDeletedGroupMembers(final Iterator<Device> devices, final long targetGroupId,
                                            final MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        final Device device = devices.next();

        AviOnLogger.i(TAG, "Remove device " + device.getAviId() + " from group " + targetGroupId);
        // Each message goes to the member device, not to the group, with the group id as payload.
        sendACKCommand(device.getAviId(), Verb.DELETE, Noun.GROUPS, (MessageResponseCallback<AcknowledgeMessageResponse>) (response, code) -> {
            if (!code.isSuccess() && !code.isDuplicated()) {
                failedIds.add(device.getAviId());
            }

            if (devices.hasNext()) {
                processDeletedGroupMembers(devices, targetGroupId, callback);
            } else {
                if (response == null) {
                    response = new AcknowledgeMessageResponse(code);
                }
                response.setFailIds(failedIds);
                callback.onMessageEnd(response, code);
                sendGroupUpdate(targetGroupId);
            }

        }, bytesGroupId((int) targetGroupId));
    }

    /**
     * Adds devices to the group one at a time, like processDeletedGroupMembers, and posts a
     * progress event before handling each reply.
     */
    private void processGroupMembers(final Iterator<Device> devices, final long targetGroupId,
                                     final MessageResponseCallback<AcknowledgeMessageResponse> callback,
                                     final int actual, final int total) {
        final Device device = devices.next();

        AviOnLogger.i(TAG, "Add device " + device.getAviId() + " to group " + targetGroupId);

        sendACKCommand(device.getAviId(), Verb.INSERT, Noun.GROUPS, (MessageResponseCallback<AcknowledgeMessageResponse>) (response, code) -> {
            // With three devices the events read 1/3, 2/3 and 3/3.
            eventManager.post(new MeshOperationProgressEvent(actual + 1, total));

            if (!code.isSuccess() && !code.isDuplicated()) {
                failedIds.add(device.getAviId());
            }

            if (devices.hasNext()) {
                processGroupMembers(devices, targetGroupId, callback, actual + 1, total);
            } else {
                if (response == null) {
                    response = new AcknowledgeMessageResponse(code);
                }
                response.setFailIds(failedIds);
                callback.onMessageEnd(response, code);
                sendGroupUpdate(targetGroupId);
            }
        }, bytesGroupId((int) targetGroupId));
    }

    protected void sendGroupUpdate(final long groupId) {
        // Broadcasts ON_GROUP_UPDATED carrying the group id as a long.
        final Bundle bundle = new Bundle();
        bundle.putLong(BluetoothLeServiceActionParam.INSTANCE.getGROUP_ID(), groupId);
        BluetoothLeServiceAction.ON_GROUP_UPDATED.send(bundle);
    }

    protected void sendGroupRemoved(final int targetId) {
        final Bundle bundle = new Bundle();
        // Broadcasts ON_GROUP_REMOVED; the int id is widened to a long in the bundle.
        bundle.putLong(BluetoothLeServiceActionParam.INSTANCE.getGROUP_ID(), targetId);
        BluetoothLeServiceAction.ON_GROUP_REMOVED.send(bundle);
    }

    private byte[] bytesGroupId(final int targetId) {
        // Truncates to 16 bits, big-endian: group 0x8005 gives [0x80, 0x05].
        return Shorts.toByteArray((short) targetId);
    }

    public CSRMessageManager getMessageManager() {
        return messageManager;
    }

    @Override
    public void countAssociations(final long targetId, final MessageResponseCallback<CountMessageResponse> callback) {
        // The callback receives the number of ASSOCIATION_2 rows on the device.
        sendACKCommand(targetId, Verb.COUNT, Noun.ASSOCIATION_2, callback, new byte[0]);
    }

    /**
     * Reads an association row and then its continuation row, merging both into one
     * ReadAssociationMessageResponse.
     */
    @Override
    public void readAssociation(final long targetId, final long associationIndex, final MessageResponseCallback callback) {
        final ReadAssociationMessageResponse readAssociationResponse = new ReadAssociationMessageResponse();
        readAssociationResponse.setIdentifier(associationIndex);
        sendACKCommand(targetId, Verb.READ, Noun.ASSOCIATION_2, (firstmsg, firstcode) -> {
            if (firstcode.isSuccess()) {
                ReadTableMessageResponse msg = (ReadTableMessageResponse) firstmsg;
                // A first value of 255 marks an empty row, reported as a null response.
                if ((msg.getValue1() & 0xff) != 255) {
                    ArrayList<Integer> arrayByte = Lists.newArrayList(msg.getValue1(), msg.getValue2());
                    // The two bytes form a signed BigInteger that is masked back to 16 unsigned
                    // bits: 0x80, 0x05 gives 0x8005, i.e. 32773.
                    BigInteger deviceId = new BigInteger(Bytes.toArray(arrayByte));
                    readAssociationResponse.setDestination(deviceId.intValue() & 0xffff);
                    readAssociationResponse.setAction(msg.getValue3());
                    readAssociationResponse.setVal1(msg.getValue4() & 0xff);
                    sendACKCommand(targetId, Verb.READ, Noun.ASSOCIATION_2, (secondmsg, secondcode) -> {
                        if (secondcode.isSuccess()) {
                            ReadTableMessageResponse secondmessage = (ReadTableMessageResponse) secondmsg;
                            readAssociationResponse.setVal2(secondmessage.getValue1() & 0xFF);
                            readAssociationResponse.setVal3(secondmessage.getValue2() & 0xFF);
                            readAssociationResponse.setVal4(secondmessage.getValue3() & 0xFF);
                            readAssociationResponse.setVal5(secondmessage.getValue4() & 0xFF);
                        }
                        // Called even when the continuation read fails, so the response may hold
                        // only the first row's fields.
                        callback.onMessageEnd(readAssociationResponse, secondcode);
                    }, new byte[]{});
                } else {
                    callback.onMessageEnd(null, firstcode);
                }
            } else {
                callback.onMessageEnd(firstmsg, firstcode);
            }
        }, (byte) associationIndex);
    }

    @Override
    public void deleteAllAssociations(final long targetId, final MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        // Clears every version 2 association on the device.
        sendACKCommand(targetId, Verb.TRUNCATE, Noun.ASSOCIATION_2, callback, new byte[0]);
    }

    @Override
    public void insertDimmingTable(final long targetId, final int fid, final int fl, final int fd, final MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        // Each of the three values is truncated to one byte.
        sendACKCommand(targetId, Verb.INSERT, Noun.DIMMING_TABLE, callback, (byte) fid, (byte) fl, (byte) fd);
    }

    @Override
    public void countdown(final long targetId, final int hour, final int minute, final BluetoothLeService.CountdownAction action) {
        AviOnLogger.i(TAG, "Countdown " + targetId + ": [" + hour + ", " + minute + ", " + action + "]");
        // Payload is hour, minute and the action code; no acknowledgement is requested.
        sendWriteCommand(targetId, Noun.COUNTDOWN, (byte) hour, (byte) minute, action.getCode());
    }

    @Override
    public void associate(final Controller controller, final ControlledAction action, MessageResponseCallback callback) {
        // Sends the action's own slot, type and value with all four secondary values zero.
        int slot = action.getIndex();
        int primaryActionValue = action.getPrimaryActionValue();
        byte primaryActionType = action.getPrimaryActionType().getCode();
        sendAssociationV2Message(controller, slot, action.getTarget(), primaryActionType, primaryActionValue, 0, 0, 0, 0, callback);
    }

    /**
     * Computes the slot from the action's trigger and index, fills up to four secondary bytes
     * according to the secondary action type, and sends a version 2 association with the two
     * action codes added together.
     */
    @Override
    public void associate(Controller controller, MessageResponseCallback callback2, ControlledAction action) {

        AviOnLogger.i(TAG, "Custom Associate to controller " + controller.getAviId() + " - target: " + action.getTarget()
                + " - index: " + action.getIndex() + " - trigger: " + action.getTrigger().name());

        int maxCase = controller.getHardwareDescriptor().getProduct().getControllerAssociationMaxIndex();
        int maxTriggers = controller.getHardwareDescriptor().getProduct().getControllerAssociationMaxTrigger();

        AviOnLogger.i(TAG, "max index " + maxCase + " trigger " + maxTriggers);

        // Triggers occupy consecutive blocks of maxCase slots: with maxCase 4, index 1 and trigger
        // ordinal 2, the slot is 1 + 4 * 2 = 9.
        int slot = action.getIndex() + (maxCase * action.getTrigger().ordinal());

        byte secondActionValue1 = 0;
        byte secondActionValue2 = 0;
        byte secondActionValue3 = 0;
        byte secondActionValue4 = 0;

        List<Integer> secondaryActionValues = action.getSecondaryActionValues();

        switch (action.getSecondaryActionType()) {
            // Hue and saturation go in the first two secondary bytes.
            case CONTROLLER_ASSOCIATION_ACTION_COLOR_HSL:
                secondActionValue1 = secondaryActionValues.get(0).byteValue();
                secondActionValue2 = secondaryActionValues.get(1).byteValue();
                break;
            case CONTROLLER_ASSOCIATION_ACTION_COLOR_RGB:
                // The hue is converted to a colour and its red, green and blue components are
                // sent; a null hue or a NullPointerException from the conversion leaves them zero.
                if (!secondaryActionValues.isEmpty() && secondaryActionValues.get(0) != null) {
                    int colorFromHue = secondaryActionValues.get(0);

                    try {
                        int color = ColorsUtils.colorFromHue(colorFromHue);
                        secondActionValue1 = (byte) Color.red(color);
                        secondActionValue2 = (byte) Color.green(color);
                        secondActionValue3 = (byte) Color.blue(color);
                    } catch (NullPointerException ex) {
                        ex.printStackTrace();
                    }
                }

                break;
            case CONTROLLER_ASSOCIATION_ACTION_COLOR_HSCCT:
                secondActionValue1 = secondaryActionValues.get(0).byteValue();
                secondActionValue2 = secondaryActionValues.get(1).byteValue();
                // The temperature goes big-endian into the third and fourth bytes: 6500 gives 0x19
                // and 0x64.
                byte[] cctBytes = Shorts.toByteArray((short) secondaryActionValues.get(2).intValue());
                secondActionValue3 = cctBytes[0];
                secondActionValue4 = cctBytes.length >= 1 ? cctBytes[1] : 0;
                break;
            case CONTROLLER_ASSOCIATION_ACTION_COLOR_RGBW:
                // The first value is a packed colour split into red, green and blue; the second
                // value is the white level.
                secondActionValue1 = (byte) Color.red(secondaryActionValues.get(0));
                secondActionValue2 = (byte) Color.green(secondaryActionValues.get(0));
                secondActionValue3 = (byte) Color.blue(secondaryActionValues.get(0));
                secondActionValue4 = secondaryActionValues.get(1).byteValue();
                break;
            case CONTROLLER_ASSOCIATION_ACTION_COLOR_WHITE:
                // The 16-bit white temperature is split big-endian across the first two bytes.
                secondActionValue1 = Shorts.toByteArray((short) secondaryActionValues.get(0).intValue())[0];
                secondActionValue2 = Shorts.toByteArray((short) secondaryActionValues.get(0).intValue())[1];
                break;
            default:
                break;
        }

        final int primaryActionValue = action.getPrimaryActionValue();
        byte primaryActionType = action.getPrimaryActionType().getCode();
        // The primary and secondary action codes are added to form the single action byte.
        byte actionType = (byte) (primaryActionType + action.getSecondaryActionType().getCode());

        sendAssociationV2Message(controller, slot, action.getTarget(), actionType, primaryActionValue, secondActionValue1,
                secondActionValue2, secondActionValue3, secondActionValue4, callback2);
    }

    @Override
    public void removeSchedule(final Map<Schedule, List<Item>> scheduledItems, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        AviOnLogger.i(TAG, "remove Schedule");
        // An empty map reports SUCCESS; otherwise failedIds is reset and the schedules are removed
        // from their items one at a time.
        if (!scheduledItems.isEmpty()) {
            Iterator<Schedule> scheduleIterator = scheduledItems.keySet().iterator();
            Iterator<List<Item>> itemsIterator = scheduledItems.values().iterator();
            Schedule schedule = scheduleIterator.next();
            failedIds = Sets.newHashSet();
            processRemovedSchedules(scheduleIterator, schedule, itemsIterator, itemsIterator.next().iterator(), callback);
        } else {
            callback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS), MessageResponseCode.SUCCESS);
        }
    }

    /**
     * Removes the current schedule from the next item and recurses through the remaining items and
     * schedules; the final code is SUCCESS only when no removal failed.
     */
    private void processRemovedSchedules(final Iterator<Schedule> scheduledItems, final Schedule schedule,
                                         final Iterator<List<Item>> scheduledItemsIterator, final Iterator<Item> schedulesToRemove,
                                         final MessageResponseCallback<AcknowledgeMessageResponse> secondStageCallback) {
        if (schedulesToRemove.hasNext()) {
            final Item item = schedulesToRemove.next();
            // The first item that is neither a Controller nor a schedulable OperableItem ends the
            // whole walk with FAIL; the remaining items are not processed.
            if (!((item instanceof Controller) || ((item instanceof OperableItem) && ((OperableItem) item).isScheduleable()))) {
                AcknowledgeMessageResponse response = new AcknowledgeMessageResponse(MessageResponseCode.FAIL);
                response.setFailIds(failedIds);
                secondStageCallback.onMessageEnd(response, response.getCode());
            } else {
                ScheduleProcessCallback scheduleProcessCallback = (response, code) -> {
                    if (!code.isSuccess()) {
                        failedIds.add(item.getAviId());
                    }
                    if (schedulesToRemove.hasNext()) {
                        processRemovedSchedules(scheduledItems, schedule, scheduledItemsIterator, schedulesToRemove, secondStageCallback);
                    } else if (scheduledItems.hasNext()) {
                        // Moves to the next schedule through its copy, paired with the next item
                        // list.
                        processRemovedSchedules(scheduledItems, scheduledItems.next().copy(), scheduledItemsIterator, scheduledItemsIterator.next().iterator(), secondStageCallback);
                    } else {
                        AcknowledgeMessageResponse response1 = new AcknowledgeMessageResponse(MessageResponseCode.FAIL);
                        response1.setFailIds(failedIds);
                        // The response object is built with FAIL, but the code passed alongside
                        // reflects whether failedIds is empty.
                        secondStageCallback.onMessageEnd(response1, failedIds.isEmpty() ? MessageResponseCode.SUCCESS : MessageResponseCode.FAIL);
                    }
                };
                // Controllers and version 2 devices delete the SCHEDULE_2 row by schedule id;
                // version 1 devices delete the start and end entries through deleteSchedule.
                if (!(item instanceof OperableItem)) {
                    sendRemoveSchedule(item.getAviId(), schedule.getAviId(), scheduleProcessCallback);
                } else if (((OperableItem) item).usesSchedulesV2()) {
                    sendRemoveSchedule(item.getAviId(), schedule.getAviId(), scheduleProcessCallback);
                } else {
                    deleteSchedule(item.getAviId(), schedule, scheduleProcessCallback);
                }
            }
        }
    }

    protected void sendRemoveSchedule(final long aviId, final long scheduleAviId, final ScheduleProcessCallback secondStageCallback) {
        AviOnLogger.i(TAG, "Remove schedule " + scheduleAviId + " from " + aviId);
        final MessageResponseCallback<AcknowledgeMessageResponse> callback = (msg, code) -> secondStageCallback.onUpdateCompleted(msg, code);

        // The schedule id is sent as a single byte.
        sendACKCommand(aviId, Verb.DELETE, Noun.SCHEDULE_2, callback, (byte) scheduleAviId);
    }

    /**
     * Writes or deletes one version 1 entry as [days, hour, minute, flag]; isStart chooses the
     * start or end entry and isInsert chooses INSERT or DELETE.
     */
    @Deprecated
    private void sendSchedule(final long targetId, final Schedule schedule, final boolean isStart, final boolean isInsert,
                              final MessageResponseCallback callback) {
        // Days are built with isStartOnly set, so an OFF-mode start entry or an ON-mode end entry
        // carries days 0.
        final int days = calculateDays(schedule, isStart, true);
        final byte daysByte = (byte) days;
        Verb verb = Verb.INSERT;
        String action = "DELETE";
        boolean isSharedEntry = false;

        if (isInsert) {
            action = "Insert";
        } else {
            verb = Verb.DELETE;
            final Optional<Item> item = getSession().getCurrentLocation().findItem(targetId);
            // If the item is not found, the entry is deleted without the shared-entry check.
            if (item.isPresent()) {
                // keep the entry when another schedule of the device uses the same time and days
                for (Schedule other : ((OperableItem) item.get()).getValidSchedules()) {
                    if (other.getAviId() != schedule.getAviId() && (isStart
                            ? other.getEffectiveStartTime().equals(schedule.getEffectiveStartTime())
                            && days == calculateDays(other, true, true)
                            : other.getEffectiveEndTime().equals(schedule.getEffectiveEndTime())
                            && days == calculateDays(other, false, true))) {
                        isSharedEntry = true;
                        break;
                    }
                }
            }
        }

        // A shared entry is left on the device and the callback receives SUCCESS without any
        // message being sent.
        if (!isSharedEntry) {
            ScheduleFlags flags;
            byte hour;
            byte minute;
            if (isStart) {
                // Sunrise and sunset entries carry only a flag with hour and minute 0; the device
                // supplies the time from its stored sun configuration.
                if (SunsetSunriseType.START.equals(schedule.getSunrise())) {
                    flags = ScheduleFlags.SUNRISE_ON;
                    hour = 0;
                    minute = 0;
                } else if (SunsetSunriseType.START.equals(schedule.getSunset())) {
                    flags = ScheduleFlags.SUNSET_ON;
                    hour = 0;
                    minute = 0;
                } else {
                    flags = ScheduleFlags.ON;
                    hour = (byte) schedule.getEffectiveStartTime().getHour();
                    minute = (byte) schedule.getEffectiveStartTime().getMinute();
                }
            } else if (SunsetSunriseType.END.equals(schedule.getSunrise())) {
                flags = ScheduleFlags.SUNRISE_OFF;
                hour = 0;
                minute = 0;
            } else if (SunsetSunriseType.END.equals(schedule.getSunset())) {
                flags = ScheduleFlags.SUNSET_OFF;
                hour = 0;
                minute = 0;
            } else {
                flags = ScheduleFlags.OFF;
                hour = (byte) schedule.getEffectiveEndTime().getHour();
                minute = (byte) schedule.getEffectiveEndTime().getMinute();
                // An OFF-only schedule stores its off entry at the start time.
                if (Schedule.OnOffMode.OFF.equals(schedule.getOnOffMode())) {
                    hour = (byte) schedule.getEffectiveStartTime().getHour();
                    minute = (byte) schedule.getEffectiveStartTime().getMinute();
                }
            }

            AviOnLogger.i(TAG, "sendSchedule v1 " + action + " Schedule: days:" + (int) daysByte + "" + hour + "" + minute
                    + " flags:" + flags + "" + targetId);
            sendACKCommand(targetId, verb, Noun.SCHEDULE, callback, new byte[]{daysByte, hour, minute, flags.getCode()});
        } else {
            callback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS), MessageResponseCode.SUCCESS);
        }
    }

    /**
     * Builds one SCHEDULE_2 row: FIRST_MSG holds the start, SECOND_MSG the trigger and end day and
     * hour, THIRD_MSG the end minute. In update mode the first and second calls send UPDATE rows
     * instead.
     */
    private void sendSchedule(final long targetId, final Schedule schedule, final int messageType, final long triggerSceneId,
                              final boolean isUpdate, MessageResponseCallback callback) {
        AviOnLogger.d(TAG, "deviceId: " + targetId + " scheduleId: " + schedule.getAviId()
                + " order: " + messageType + " sceneID: " + triggerSceneId + " updateOnly: " + isUpdate);

        int byteId = (int) schedule.getAviId();
        // Only the low byte of the schedule id is sent; 32 is added for the second row and 64 for
        // the third, as in scenes.
        byte scheduleId = (byte) byteId;
        int days = 0;
        // 1 << 5 and 1 << 6 flag sunrise and sunset instead of a clock time
        byte startHour = 1 << 6;
        byte startMinute = 1 << 5;
        byte modeDim = 0;
        // Header byte used in UPDATE payloads: 0xC1 by default and 0xC7 for the end row of a plain
        // schedule.
        byte isTchSensor = (byte) 0xC1;

        // Insert payload is [scheduleId, days, hour, minute, modeDim] and update payload is
        // [scheduleId, header, days, hour, minute].
        if (messageType == FIRST_MSG) {
            if (schedule instanceof Behavior) {
                Behavior behavior = (Behavior) schedule;

                // A Behavior sends its start week day bits, start time and, as modeDim, its
                // combined start mode ordinal plus the sum of its start occupancy bits.
                days = calculateDaysForWeek(behavior.getStartWeek());
                startHour = (byte) behavior.getStartHourMinute().getHour();
                startMinute = (byte) behavior.getStartHourMinute().getMinute();

                int occupancysum = 0;
                for (OccupancyMode occupany : behavior.getStartOccupancyMode()) {
                    occupancysum += getOccupancyModeFromBehavior(occupany);
                }
                AviOnLogger.d(TAG, "Behavior MS/ALS combinedStartAlsMsMode: " + behavior.combinedStartAlsMsMode().ordinal() + " occupancies sum: " + occupancysum
                        + " total sum: " + (behavior.combinedStartAlsMsMode().ordinal() + occupancysum));

                // Example: an ordinal of 1 with LAST_DIMMING_ON (16) gives modeDim 17.
                modeDim = (byte) (behavior.combinedStartAlsMsMode().ordinal() + occupancysum);
            } else {
                // For a plain schedule, start days are the day bitmask with no mode zeroing, and
                // the start time is exact unless a sunrise or sunset start replaces it.
                days = calculateDays(schedule, true, false);
                AviOnLogger.d(TAG, "Schedule_Start days D1: " + days);
                startHour = (byte) schedule.getEffectiveStartTime().getHour();
                startMinute = (byte) schedule.getEffectiveStartTime().getMinute();
                // A dim value is sent only when positive and the schedule turns lights on;
                // otherwise modeDim stays 0.
                if (schedule.getDimValue() > 0 && (Schedule.OnOffMode.ONOFF.equals(schedule.getOnOffMode())
                        || Schedule.OnOffMode.ON.equals(schedule.getOnOffMode()))) {
                    modeDim = (byte) (long) schedule.getDimValue();
                }
                // A sunrise start sends hour 32 (1 << 5) and a sunset start sends hour 64 (1 <<
                // 6), each with minute 0.
                if (SunsetSunriseType.START.equals(schedule.getSunrise())) {
                    startHour = (byte) (1 << 5);
                    startMinute = 0;
                } else if (SunsetSunriseType.START.equals(schedule.getSunset())) {
                    startHour = (byte) (1 << 6);
                    startMinute = 0;
                }
            }
        } else if (messageType == SECOND_MSG && isUpdate == false) {
            // second message layout: start trigger, 0, end days, end hour
            scheduleId += 1 << 5;
            // Behavior second row: [id + 32, start operation mode, 0, end week bits, end hour].
            if (schedule instanceof Behavior) {
                Behavior behavior = (Behavior) schedule;

                days = getOperationModeFromBehavior(behavior.getStartOperationMode());
                startMinute = (byte) calculateDaysForWeek(behavior.getEndWeek());
                startHour = (byte) behavior.getEndHourMinute().getHour();
            } else {
                final boolean turnOff = Schedule.OnOffMode.OFF.equals(schedule.getOnOffMode());
                // The trigger byte is 32 for OFF mode or a non-negative dim and 64 for a negative
                // dim; a positive triggerSceneId replaces it unless the mode is OFF.
                days = turnOff ? 1 << 5 : schedule.getDimValue() >= 0 ? 1 << 5 : 1 << 6;
                if (triggerSceneId > 0 && !Schedule.OnOffMode.OFF.equals(schedule.getOnOffMode())) {
                    days = (byte) triggerSceneId;
                }
                AviOnLogger.d(TAG, "Schedule_Start trigger D1: " + days);
                // End days come from calculateDays for the end entry and are zeroed for ON-only
                // and OFF-only schedules.
                startMinute = (byte) calculateDays(schedule, false, false);
                if (Schedule.OnOffMode.OFF.equals(schedule.getOnOffMode()) || Schedule.OnOffMode.ON.equals(schedule.getOnOffMode())) {
                    startMinute = 0;
                }
                AviOnLogger.d(TAG, "Schedule_End days D3: " + startMinute);
                // A sunrise end sends hour 32; a sunset end keeps the initial 64; otherwise the
                // real end hour is used.
                if (SunsetSunriseType.END.equals(schedule.getSunrise())) {
                    startHour = (byte) (1 << 5);
                } else if (!SunsetSunriseType.END.equals(schedule.getSunset())) {
                    startHour = (byte) schedule.getEffectiveEndTime().getHour();
                }
            }
            // The hour value moves into the last payload slot and a zero takes its place,
            // producing [id + 32, trigger, 0, end days, end hour].
            modeDim = startHour;
            startHour = 0;
        } else if (messageType == THIRD_MSG || isUpdate == true) {
            // A Behavior always takes the third-row id here, even in update mode.
            if (schedule instanceof Behavior) {
                Behavior behavior = (Behavior) schedule;

                scheduleId += 1 << 6;
                // Behavior third row: [id + 64, end minute, end mode ordinal plus occupancy bits,
                // end operation mode, 0].
                days = (byte) behavior.getEndHourMinute().getMinute();

                int occupancysum = 0;
                for (OccupancyMode occupancy : behavior.getEndOccupancyMode()) {
                    occupancysum += getOccupancyModeFromBehavior(occupancy);
                }
                AviOnLogger.d(TAG, "Behavior MS/ALS combinedEndAlsMsMode: " + behavior.combinedEndAlsMsMode().ordinal() + " occupancies sum: " + occupancysum
                        + " total sum: " + (behavior.combinedEndAlsMsMode().ordinal() + occupancysum));

                startHour = (byte) (behavior.combinedEndAlsMsMode().ordinal() + occupancysum);
                startMinute = (byte) getOperationModeFromBehavior(behavior.getEndOperationMode());
            } else {
                // Sunrise and sunset ends send minute 0.
                byte endMinute = (byte) schedule.getEffectiveEndTime().getMinute();
                if (SunsetSunriseType.END.equals(schedule.getSunrise()) || SunsetSunriseType.END.equals(schedule.getSunset())) {
                    endMinute = 0;
                }
                // In update mode this builds the end UPDATE: header 0xC7, end days (0 for
                // ON-only), end hour and end minute, with the same sunrise 32 and sunset 64 hour
                // markers.
                if (isUpdate) {
                    days = calculateDays(schedule, false, false);
                    if (Schedule.OnOffMode.ON.equals(schedule.getOnOffMode())) {
                        days = 0;
                    }
                    AviOnLogger.d(TAG, "Schedule_End days update D1: " + days);
                    isTchSensor = (byte) 0xC7;
                    startMinute = endMinute;
                    if (SunsetSunriseType.END.equals(schedule.getSunrise())) {
                        startHour = (byte) (1 << 5);
                    } else if (!SunsetSunriseType.END.equals(schedule.getSunset())) {
                        startHour = (byte) schedule.getEffectiveEndTime().getHour();
                    }
                } else {
                    // Non-update third row: [id + 64, end minute, 0, minute byte, 0], where the
                    // minute byte keeps its initial 32 unless replaced below.
                    scheduleId += 1 << 6;
                    days = endMinute;
                    startHour = 0;
                }

                // ON-only and OFF-only schedules send 0xFF in the minute slot.
                if (Schedule.OnOffMode.OFF.equals(schedule.getOnOffMode()) || Schedule.OnOffMode.ON.equals(schedule.getOnOffMode())) {
                    startMinute = (byte) 0xFF;
                }
            }
        } else {
            // Reached only for stage numbers other than the three handled above when not updating;
            // the row then carries zero hour and minute.
            startHour = 0;
            startMinute = 0;
        }

        if (!isUpdate) {
            sendACKCommand(targetId, Verb.INSERT, Noun.SCHEDULE_2, callback, scheduleId, (byte) days, startHour, startMinute, modeDim);
        } else {
            sendACKCommand(targetId, Verb.UPDATE, Noun.SCHEDULE_2, callback, scheduleId, isTchSensor, (byte) days, startHour, startMinute);
        }
    }

    /**
     * Sends the schedule's rows to one item in sequence: FIRST_MSG, then SECOND_MSG, then
     * THIRD_MSG when inserting. Updates stop after the second row, and a failed row ends the item
     * with that row's code.
     */
    protected void sendSchedule(final Schedule schedule, final Item item,
                                final MeshOperationProgressController progressController,
                                final long triggerSceneId, final boolean isUpdate,
                                final ScheduleProcessCallback secondStageCallback) {
        MessageResponseCallback<AcknowledgeMessageResponse> messageResponseCallback = (response, code) -> {
            progressController.incrementProgress();
            // A failed first row advances progress twice, so each item accounts for the same
            // number of steps whether or not it succeeds.
            if (code != MessageResponseCode.SUCCESS && code != MessageResponseCode.RECEIVED) {
                progressController.incrementProgress();
                secondStageCallback.onUpdateCompleted(response, code);
            } else {
                sendSchedule(item.getAviId(), schedule, SECOND_MSG, triggerSceneId, isUpdate, (MessageResponseCallback<AcknowledgeMessageResponse>) (response1, code1) -> {
                    progressController.incrementProgress();

                    // Only inserts that delivered the second row go on to the third; otherwise the
                    // second row's result ends the item.
                    if (!isUpdate && (code1 == MessageResponseCode.SUCCESS || code1 == MessageResponseCode.RECEIVED)) {
                        sendSchedule(item.getAviId(), schedule, THIRD_MSG, triggerSceneId, isUpdate,
                                (MessageResponseCallback<AcknowledgeMessageResponse>) (response2, code2) -> secondStageCallback.onUpdateCompleted(response2, code2));
                    } else {
                        secondStageCallback.onUpdateCompleted(response1, code1);
                    }
                });
            }
        };

        sendSchedule(item.getAviId(), schedule, FIRST_MSG, triggerSceneId, isUpdate, messageResponseCallback);
    }

    protected void deleteAllSchedules(final long targetId, final MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        AviOnLogger.i(TAG, "Schedule_2: truncate table for device " + targetId);
        // On failure, targetId is added to the response's fail ids, creating the response when
        // none came back; the callback always receives the code unchanged.
        sendACKCommand(targetId, Verb.TRUNCATE, Noun.SCHEDULE_2, (MessageResponseCallback<AcknowledgeMessageResponse>) (response, code) -> {
            if (!code.isSuccess()) {
                if (response == null) {
                    response = new AcknowledgeMessageResponse(code);
                    response.setFailIds(Sets.newHashSet(targetId));
                } else {
                    response.getFailIds().add(targetId);
                }
            }
            callback.onMessageEnd(response, code);
        }, new byte[0]);
    }

    /**
     * Sunrise and sunset schedules run sunConfigurationHotFix before their entries are removed,
     * whatever its result.
     */
    @Deprecated
    protected void deleteSchedule(final long targetId, final Schedule schedule, final ScheduleProcessCallback secondStageCallback) {
        final MessageResponseCallback<AcknowledgeMessageResponse> callback = (msg, code) ->
                secondStageCallback.onUpdateCompleted(msg, code);

        if (schedule.isSunrise() || schedule.isSunset()) {
            sunConfigurationHotFix(targetId, schedule, (response, code) -> removeScheduleLegacy(targetId, schedule, callback));
        } else {
            removeScheduleLegacy(targetId, schedule, callback);
        }
    }

    @Deprecated
    protected void removeScheduleLegacy(final long targetId, final Schedule schedule,
                                        final MessageResponseCallback callback) {
        // Deletes the start entry and then, from its callback, the end entry; the caller sees only
        // the end entry's result.
        final MessageResponseCallback startCallback = (response, code) -> sendSchedule(targetId, schedule, false, false, callback);

        sendSchedule(targetId, schedule, true, false, startCallback);
    }

    /**
     * The callback receives the result of the final setTime. Missing sun data fails at once with
     * FAIL and sends nothing. The steps run in the order described in the comment inside.
     */
    void sunConfigurationHotFix(final long destination, final Schedule schedule, MessageResponseCallback callback) {
        // Inserts today's sun configuration, moves the device time one minute ahead,
        // syncs and then restores the current time
        AviOnLogger.i(TAG, "Schedule: Execute hotfix for device " + destination);
        if (schedule == null || schedule.getLocation() == null || schedule.getLocation().getSunConfigurationForToday() == null) {
            callback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.FAIL), MessageResponseCode.FAIL);
            return;
        }
        final SunConfiguration configuration = schedule.getLocation().getSunConfigurationForToday();
        // The month comes from the default Calendar instance and is shifted to 1–12.
        final int month = Calendar.getInstance().get(Calendar.MONTH) + 1;
        AviOnLogger.i(TAG, "Schedule: Insert sun configuration for month " + month);

        final MessageResponseCallback callback1 = (msg, code) ->
                readTime(destination, (response, code1) -> {
                    final ReadTimeMessageResponse readTimeResp = (ReadTimeMessageResponse) response;
                    // If reading the device time fails, the phone's current time is used as the
                    // base instead.
                    final Date date = MessageResponseCode.FAIL.equals(code1) ? DateUtils.get().now() : readTimeResp.getTimeFromDevice();
                    final Calendar calendar = DateUtils.get().calendar(date);
                    // Adding one minute carries into the hour, so 59 minutes past the hour becomes
                    // the next hour.
                    calendar.add(Calendar.MINUTE, 1);
                    final MessageResponseCallback callback2 = (rmsg, rcode) -> {
                        // sync blocks this callback thread for about 1.2 s before the current time
                        // is restored.
                        sync(destination);
                        setTime(destination, DateUtils.get().now(), callback);
                    };
                    setTime(destination, calendar.getTime(), callback2);
                });

        sendACKCommand(destination, Verb.INSERT, Noun.SUNRISE_SUNSET, callback1,
                (byte) month, (byte) configuration.getSunrise().getHour(), (byte) configuration.getSunrise().getMinute(),
                (byte) configuration.getSunset().getHour(), (byte) configuration.getSunset().getMinute());
    }

    @Override
    public void insertCurrentSunriseSunset(final long destination, final SunConfiguration configuration, final boolean sync,
                                           final MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        // The sync runs right after the insert is queued, not after its acknowledgement.
        insertSunriseSunset(destination, configuration, callback);
        if (sync) {
            sync(destination);
        }
    }

    protected void insertSunriseSunset(final long destination, final SunConfiguration configuration,
                                       final MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        AviOnLogger.i(TAG, "Insert sun configuration for month " + configuration.getMonth());
        // failedIds is replaced with a fresh set when the reply arrives and holds destination only
        // if the insert failed.
        final MessageResponseCallback<AcknowledgeMessageResponse> callback1 = (msg, code) -> {
            AcknowledgeMessageResponse ackMessageResponse = msg;
            if (ackMessageResponse == null) {
                ackMessageResponse = new AcknowledgeMessageResponse(code);
            }
            failedIds = Sets.newHashSet();
            if (!code.isSuccess()) {
                failedIds.add(destination);
            }
            ackMessageResponse.setFailIds(failedIds);
            callback.onMessageEnd(ackMessageResponse, code);
        };

        // The month comes from the configuration itself, unlike sunConfigurationHotFix, which uses
        // the current month.
        sendACKCommand(destination, Verb.INSERT, Noun.SUNRISE_SUNSET, callback1,
                (byte) configuration.getMonth(), (byte) configuration.getSunrise().getHour(), (byte) configuration.getSunrise().getMinute(),
                (byte) configuration.getSunset().getHour(), (byte) configuration.getSunset().getMinute());
    }

    @Override
    public void readDate(long desination, MessageResponseCallback callback) {
        AviOnLogger.i(TAG, "Read date device " + desination);
        // The callback receives the date reported by the device.
        sendACKCommand(desination, Verb.READ, Noun.DATE, callback, new byte[0]);
    }

    @Override
    public void readTime(long desination, MessageResponseCallback callback) {
        AviOnLogger.i(TAG, "Read time device " + desination);
        // The reply is parsed into a ReadTimeMessageResponse, as sunConfigurationHotFix expects.
        sendACKCommand(desination, Verb.READ, Noun.TIME, callback, new byte[0]);
    }

    /**
     * Maps ALS to 0x51, MS to 0x52 and ALS_MS to 0x53; any other mode keeps 0x51.
     */
    private int getOperationModeFromBehavior(ALSMSOpMode mode) {
        int actualState = 0x51;
        switch (mode) {
            case ALS:
                break;
            case MS:
                actualState = 0x52;
                break;
            case ALS_MS:
                actualState = 0x53;
                break;
        }
        return actualState;
    }

    /**
     * Each occupancy mode sets one bit from 3 to 7, so callers can add several modes without
     * carries; the three day/night transitions share bit 3, and unlisted modes give 0.
     */
    protected int getOccupancyModeFromBehavior(OccupancyMode mode) {
        int actualState = 0x00;
        switch (mode) {
            case NIGHT_TO_DAY:
            case DAY_TO_NIGHT:
            case DAY_TO_NIGHT_NIGHT_TO_DAY:
                actualState = 1 << 3;
                break;
            case LAST_DIMMING_ON:
                actualState = 1 << 4;
                break;
            case FULL_DIM_RANGE_FIX_DIM:
                actualState = 1 << 5;
                break;
            case EMERGENCY_NIGHT:
                actualState = 1 << 6;
                break;
            case TD2_ENDLESS:
                actualState = 1 << 7;
                break;
        }
        return actualState;
    }

    /**
     * Sunday is bit 0 through Saturday at bit 6; WEEKDAYS gives 62 (0x3E), WEEKEND gives 65 (0x41)
     * and EVERY_DAY gives 127 (0x7F).
     */
    private int calculateDaysForWeek(final Week week) {
        int days = 0x00;
        switch (week) {
            case SUNDAY:
                days = 1 << 0;
                break;
            case MONDAY:
                days = 1 << 1;
                break;
            case TUESDAY:
                days = 1 << 2;
                break;
            case WEDNESDAY:
                days = 1 << 3;
                break;
            case THURSDAY:
                days = 1 << 4;
                break;
            case FRIDAY:
                days = 1 << 5;
                break;
            case SATURDAY:
                days = 1 << 6;
                break;
            case WEEKDAYS:
                days = 1 << 1 | 1 << 2 | 1 << 3 | 1 << 4 | 1 << 5;
                break;
            case WEEKEND:
                days = 1 << 6 | 1;
                break;
            case EVERY_DAY:
                days = 0xFF >> 1;
                break;
        }

        return days;
    }

    /**
     * Sets bit day.ordinal() for each scheduled day: days with ordinals 1 and 3 give 0b1010 = 10.
     */
    private int calculateDays(final Schedule schedule, final boolean isStart, final boolean isStartOnly) {
        int days = 0;

        for (Day day : schedule.getDays()) {
            int dayBit = day.ordinal();

            // For a schedule that ends on the following day, end days shift one bit up and
            // SATURDAY wraps to bit 0, so ordinal 2 becomes bit 3 (8).
            if (!isStart && schedule.isTwoDaysSchedule()) {
                dayBit = (Day.SATURDAY.equals(day)) ? 0 : dayBit + 1;
            }

            days |= 1 << dayBit;
        }

        // With isStartOnly, an OFF-only schedule sends no start days and an ON-only schedule sends
        // no end days.
        days = isStartOnly && (isStart ? Schedule.OnOffMode.OFF.equals(schedule.getOnOffMode())
                : Schedule.OnOffMode.ON.equals(schedule.getOnOffMode())) ? 0 : days;
        return days;
    }

    /**
     * Counts the encoded bytes of each char in the platform default charset; an ASCII password
     * such as "abc" gives 3.
     */
    private int getTotalBytesFor(final String password) {
        int totalBytes = 0;

        char[] passwordChars = password.toCharArray();
        for (char passwordChar : passwordChars) {
            totalBytes += String.valueOf(passwordChar).getBytes().length;
        }
        return totalBytes;
    }

    @Override
    public void sensorSensitivity(long nodeID, int sensitivity, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        AviOnLogger.d(TAG, "set sensorSensitivity device id: " + nodeID + " sensitivity: " + sensitivity);
        // Writes CONFIG register 5 followed by the sensitivity byte.
        sendACKCommand(nodeID, Verb.WRITE, Noun.CONFIG, callback, new byte[]{5, (byte) sensitivity});
    }

    @Override
    public void writeScene(Scene scene, BluetoothLeService.SceneAction action) {
        // Sent to the scene id as the mesh address, with [scene id, action ordinal] and no
        // acknowledgement; ON_SCENE_UPDATED is broadcast at once.
        AviOnLogger.i(TAG, "execute scene: " + scene.getAviId() + " action : " + action.toString());

        byte sceneId = (byte) scene.getAviId();
        byte actionIndex = (byte) action.ordinal();

        sendWriteCommand(scene.getAviId(), Noun.SCENES, sceneId, actionIndex);
        sendSceneUpdate(scene.getAviId());
    }

    @Override
    public void readSensorSensitivity(long nodeID, MessageResponseCallback<SensorMessageResponse> callback) {
        AviOnLogger.d(TAG, "readSensorSensitivity device id: " + nodeID);
        // An empty CONFIG read; the reply is parsed into a SensorMessageResponse.
        sendACKCommand(nodeID, Verb.READ, Noun.CONFIG, callback, new byte[]{});
    }

    @Override
    public void readSensorTimer(long nodeID, int slot, MessageResponseCallback<SensorMessageResponse> callback) {
        // Timer slot 0 maps to register 3 and any other slot maps to register 4, matching
        // sensorTimer.
        byte correctSlot = (byte) (slot == 0 ? 3 : 4);
        AviOnLogger.d(TAG, "readSensorTimer device id: " + nodeID + " slot: " + correctSlot);
        sendACKCommand(nodeID, Verb.READ, Noun.CONFIG, callback, new byte[]{(correctSlot)});
    }

    @Override
    public void readSensorDimming(long nodeID, int slot, MessageResponseCallback<SensorMessageResponse> callback) {
        // Slot 0 maps to register 8 and any other slot to register 9, matching sensorDimming.
        byte correctSlot = (byte) (slot == 0 ? 8 : 9);
        AviOnLogger.d(TAG, "readSensorDimming device id: " + nodeID + " slot: " + correctSlot);
        sendACKCommand(nodeID, Verb.READ, Noun.CONFIG, callback, new byte[]{(correctSlot)});
    }

    @Override
    public void readConfiguration(long nodeID, int register, MessageResponseCallback<ConfigurationMessageResponse> callback) {
        AviOnLogger.d(TAG, "read configuration device id: " + nodeID);
        // The register number is sent as a single byte.
        sendACKCommand(nodeID, Verb.READ, Noun.CONFIG, callback, new byte[]{(byte) register});
    }

    @Override
    public void writeConfig(long nodeID, MessageResponseCallback<AcknowledgeMessageResponse> callback, int register, byte... bytes) {
        // Payload is the register byte followed by the given bytes; ByteArrayOutputStream does not
        // throw for in-memory writes, so the catch is not reached.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte register1 = (byte) register;
        try {
            byteArrayOutputStream.write(register1);
            byteArrayOutputStream.write(bytes);
        } catch (IOException e) {
            e.printStackTrace();
        }
        final byte[] payload = byteArrayOutputStream.toByteArray();
        sendACKCommand(nodeID, Verb.WRITE, Noun.CONFIG, callback, payload);
    }

    @Override
    public void sensorTimer(long nodeID, int timerType, int activeHours, int activeMinutes, int activeSeconds, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        // Payload is the register followed by hours, minutes and seconds, one byte each.
        byte timerSlot = (byte) (timerType == 0 ? 3 : 4);
        AviOnLogger.d(TAG, "set sensorTimer device id: " + nodeID + " slot: " + timerSlot);
        sendACKCommand(nodeID, Verb.WRITE, Noun.CONFIG, callback, new byte[]{timerSlot, (byte) activeHours, (byte) activeMinutes, (byte) activeSeconds});
    }

    @Override
    public void sensorDimming(long nodeID, int slot, int value, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        byte correctSlot = (byte) (slot == 0 ? 8 : 9);
        AviOnLogger.d(TAG, "set sensorDimming device id: " + nodeID + " slot: " + correctSlot + " value: " + value);
        // Writes the dimming value as one byte to register 8 or 9.
        sendACKCommand(nodeID, Verb.WRITE, Noun.CONFIG, callback, new byte[]{correctSlot, (byte) value});
    }

    @Override
    public void sensorDaylightMode(long nodeID, BluetoothLeService.SensorDaylightMode daylightMode, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        AviOnLogger.d(TAG, "set sensorDaylightMode device id: " + nodeID + " slot: 26" );
        final byte daylightModeByte = daylightMode.getValue();
        // Writes register 26 with the mode's byte value.
        sendACKCommand(nodeID, Verb.WRITE, Noun.CONFIG, callback, new byte[]{26, daylightModeByte});
    }

    @Override
    public void sensorCCT(long nodeID, int slot, int value, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        // Slot 0 maps to register 24 and other slots to 25; the temperature follows big-endian, so
        // 4000 (0x0FA0) is sent as 0x0F then 0xA0.
        byte correctSlot = (byte) (slot == 0 ? 24 : 25);
        AviOnLogger.d(TAG, "set sensorDimming device id: " + nodeID + " slot: " + correctSlot + " value: " + value);
        byte[] cctBytes = Shorts.toByteArray((short) value);
        byte cctl = cctBytes[0];
        byte ctlh = (cctBytes.length >= 1 ? cctBytes[1] : 0);
        sendACKCommand(nodeID, Verb.WRITE, Noun.CONFIG, callback, new byte[]{correctSlot, cctl, ctlh});
    }

    @Override
    public void readSpeakerBTMode(long nodeID, MessageResponseCallback<SpeakerModeMessageResponse> callback) {
        AviOnLogger.d(TAG, "read speaker mode id: " + nodeID);
        // Reads CONFIG register 57; the reply is parsed into a SpeakerModeMessageResponse.
        sendACKCommand(nodeID, Verb.READ, Noun.CONFIG, callback, new byte[]{57});
    }

    @Override
    public void writeSpeakerBTPair(long nodeId, int payload, MessageResponseCallback<AcknowledgeMessageResponse> responseCallback) {
        AviOnLogger.d(TAG, "set SpeakerBTModePair device id: " + nodeId + " slot: 58 value: " + payload);
        // Writes register 58 with the low byte of payload.
        sendACKCommand(nodeId, Verb.WRITE, Noun.CONFIG, responseCallback, new byte[]{58, (byte) payload});
    }

    @Override
    public void writeSpeakerBTModeConfig(long nodeId, int deviceModel, MessageResponseCallback<AcknowledgeMessageResponse> responseCallback) {
        AviOnLogger.d(TAG, "set SpeakerBTMode device id: " + nodeId + " slot: 57 value: " + deviceModel);
        // Writes register 57 with the low byte of deviceModel, the same register readSpeakerBTMode
        // reads.
        sendACKCommand(nodeId, Verb.WRITE, Noun.CONFIG, responseCallback, new byte[]{57, (byte) deviceModel});
    }

    @Override
    public void readCandlelight(long nodeID, MessageResponseCallback<ConfigurationMessageResponse> callback) {
        AviOnLogger.d(TAG, "readCandlelight device id: " + nodeID);
        // An empty CONFIG read; the reply is parsed into a ConfigurationMessageResponse.
        sendACKCommand(nodeID, Verb.READ, Noun.CONFIG, callback, new byte[]{});
    }

    @Override
    public void enableCandlelight(long nodeID, boolean isEnabled, MessageResponseCallback callback) {
        // Writes register 14 with 1 to enable or 0 to disable.
        sendACKCommand(nodeID, Verb.WRITE, Noun.CONFIG, callback, new byte[]{14, (byte) (isEnabled ? 1 : 0)});
    }

    @Override
    public void creeBacklightDimming(long nodeID, int value, int sensorId, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        AviOnLogger.d(TAG, "set sensorTimer device id: " + nodeID + " slot: " + 18);
        // Writes register 18 with the red, green and blue components of the packed colour value;
        // sensorId is not included in the payload.
        sendACKCommand(nodeID, Verb.WRITE, Noun.CONFIG, callback, new byte[]{18, (byte) Color.red(value), (byte) Color.green(value), (byte) Color.blue(value)});
    }

    @Override
    public void creeBacklightOnOff(long nodeID, boolean isTurnOn, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        AviOnLogger.d(TAG, "set sensorTimer device id: " + nodeID + " slot: " + 19);
        // Writes register 19 with 0xFF for on and 0x00 for off.
        byte command = (byte) (isTurnOn ? 0xFF : 0x00);
        sendACKCommand(nodeID, Verb.WRITE, Noun.CONFIG, callback, new byte[]{19, command});
    }

    @Override
    public void creeBacklightTone(long nodeID, boolean isTurnOn, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        AviOnLogger.d(TAG, "set sensorTimer device id: " + nodeID + " slot: " + 20);
        // Writes register 20 with 0xFF or 0x00, like the on/off command.
        byte command = (byte) (isTurnOn ? 0xFF : 0x00);
        sendACKCommand(nodeID, Verb.WRITE, Noun.CONFIG, callback, new byte[]{20, command});
    }

    @Override
    public void sensorPhotocellSensitivity(long nodeID, int sensitivity, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        AviOnLogger.d(TAG, "set sensorPhotocellSensitivity device id: " + nodeID + " slot: " + 6 + " value: " + sensitivity);
        // Writes register 6 with the sensitivity truncated to one byte.
        sendACKCommand(nodeID, Verb.WRITE, Noun.CONFIG, callback, new byte[]{6, (byte) sensitivity});
    }

    @Override
    public void sensorMode(long nodeID, BluetoothLeService.EatonSensorMode eatonSensorMode, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        AviOnLogger.d(TAG, "set sensorMode device id: " + nodeID + " slot: " + 21);
        // Writes register 21 with the enum ordinal, so reordering EatonSensorMode changes the
        // value sent.
        byte command = (byte) eatonSensorMode.ordinal();
        sendACKCommand(nodeID, Verb.WRITE, Noun.CONFIG, callback, new byte[]{21, command});
    }
}
