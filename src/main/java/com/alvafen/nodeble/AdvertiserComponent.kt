/*
 * Queues BLE service-data packets built from MessageData and advertises them one at a time. It
 * reuses an AdvertisingSet on Android O and up, and uses the legacy startAdvertising call below O.
 * waitingAdvertising is the gate: checkCommandQueue sends the next packet only while it is false,
 * and each send path sets it true until a delayed runnable, a callback or stopAdvertising clears
 * it and checks the queue again. On O and up, a packet on a reused set stays in normal mode for
 * ADVERTISE_TIMEOUT_DELAY_MS, after which the set drops to low-power parameters with empty data.
 * initialize must receive a Context before anything is sent, and adapter state broadcasts re-gate
 * and re-initialize the advertiser.
 */
package com.alvafen.nodeble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.AdvertisingSet
import android.bluetooth.le.AdvertisingSetParameters
import android.bluetooth.le.BluetoothLeAdvertiser
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.util.Log
import androidx.annotation.RequiresApi

import com.google.common.collect.EvictingQueue
import com.google.common.collect.Lists

import java.util.Queue

class AdvertiserComponent {
    private var mBluetoothAdapter: BluetoothAdapter? = null
    private var mBluetoothLeAdvertiser: BluetoothLeAdvertiser? = null
    /**
     * Gate for sending: true while a packet is on air or while the adapter is off or changing
     * state, and checkCommandQueue does nothing until it is false.
     */
    var waitingAdvertising = false
    /**
     * True while the current set carries a packet in normal mode, so that the enabled callback
     * knows it must drop the set back to low mode.
     */
    var normalAdvertising = false
    /**
     * Chooses between reusing currentAdvertisingSet and creating a new set. It is set true 960 ms
     * after a set is started and cleared on any adapter state change.
     */
    var useAdvertisingSet = false
    var currentAdvertisingSet: AdvertisingSet? = null
    var useExtendedCommandTime = false

    /**
     * Holds at most eight packets, and adding to a full queue evicts the oldest: a message of 10
     * packets queued at once keeps only the last 8.
     */
    internal val commandQueue: Queue<AdvertisePacket> = EvictingQueue.create(8)

    /**
     * Fast interval at high power for a packet being delivered; null below O, where only the
     * legacy API is used.
     */
    private val normalModeParameters = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        AdvertisingSetParameters.Builder()
            .setLegacyMode(true)
            .setConnectable(false)
            .setInterval(AdvertisingSetParameters.INTERVAL_LOW)
            .setTxPowerLevel(AdvertisingSetParameters.TX_POWER_HIGH)
            .build()
    } else {
        null
    }

    /**
     * Slow interval at ultra-low power, applied together with empty data once a packet's time is
     * up.
     */
    val lowModeParameters = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        AdvertisingSetParameters.Builder()
            .setLegacyMode(true)
            .setConnectable(false)
            .setInterval(AdvertisingSetParameters.INTERVAL_HIGH)
            .setTxPowerLevel(AdvertisingSetParameters.TX_POWER_ULTRA_LOW)
            .build()
    } else {
        null
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private val oreoAndUpCallbackSet = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        OreoAndUpCallbackSet(this)
    } else {
        null
    }

    /**
     * Pre-O callback where both outcomes end in stopAdvertising, which stops this advertisement
     * after 360 ms and then releases the gate for the next packet.
     */
    private val mOldAndroid67AdvertiseCallback = object : AdvertiseCallback() {
        override fun onStartFailure(errorCode: Int) {
            super.onStartFailure(errorCode)
            Log.e(TAG, "Advertising failed $errorCode")
            stopAdvertising()
        }

        override fun onStartSuccess(settingsInEffect: AdvertiseSettings) {
            super.onStartSuccess(settingsInEffect)
            Log.i(TAG, "Advertising successfully started: $settingsInEffect")
            stopAdvertising()
        }
    }

    /**
     * Each string returned by DataBlockGenerator is a hex payload that becomes one packet, and its
     * first six characters are kept as the sequence tag for logs.
     */
    private fun buildAdvertiseData(data: MessageData): List<AdvertisePacket> {
        val csrMeshMessage = DataBlockGenerator().getCsrMeshMessage(data)

        val packets = Lists.newArrayList<AdvertisePacket>()
        for (csrMessageData in csrMeshMessage) {
            Log.i(TAG, "DataBlockGenerator() csrMessageData: $csrMessageData size: ${csrMessageData.length} seq ${csrMessageData.subSequence(0, 6)}")
            val builder = AdvertiseData.Builder()
            builder.setIncludeDeviceName(false)
            builder.setIncludeTxPowerLevel(false)
            builder.addServiceData(Service_UUID, hexStringToByteArray(csrMessageData))
            packets.add(AdvertisePacket(builder.build(), csrMessageData.subSequence(0, 6).toString(), data.type == MessageData.Type.STREAM))
        }

        return packets
    }

    fun buildAdvertiseEmptyData(): AdvertiseData {
        val builder = AdvertiseData.Builder()
        builder.setIncludeDeviceName(false)
        builder.setIncludeTxPowerLevel(false)
        builder.addServiceData(Empty_Service_UUID, byteArrayOf(0xff.toByte()))

        return builder.build()
    }

    @Synchronized
    fun checkCommandQueue() {
        Log.d(TAG, "checkCommandQueue size: " + commandQueue.size + " <> waitingAdvertising: " + waitingAdvertising)

        // The previous packet's pending timeout is cleared first, so it cannot switch the set to
        // low mode while the next packet is on air.
        if (!waitingAdvertising && !commandQueue.isEmpty()) {
            advertiseTimeoutHandler.removeCallbacks(advertiseTimeoutRunnable)
            startAdvertising(commandQueue.poll())
        }
    }

    /**
     * Reads two hex digits per byte, high nibble first: "0aff" gives the bytes 0x0a and 0xff.
     */
    private fun hexStringToByteArray(s: String): ByteArray {
        val len = s.length
        val data = ByteArray(len / 2)
        var i = 0
        while (i < len) {
            data[i / 2] = ((Character.digit(s[i], 16) shl 4) + Character.digit(s[i + 1], 16)).toByte()
            i += 2
        }
        return data
    }

    @Synchronized
    @RequiresApi(api = Build.VERSION_CODES.O)
    private fun sendNewAdvertising(data: AdvertiseData) {
        try {

            Log.d(TAG, "Service: startAdvertisingSet for Android 8 & up")
            // Creating a set is gated like any send, so a second call during the wait only logs.
            if (!waitingAdvertising) {
                waitingAdvertising = true
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        mBluetoothLeAdvertiser?.startAdvertisingSet(normalModeParameters, data, null, null, null, 0, 0, oreoAndUpCallbackSet)
                    }
                } catch (e: IllegalArgumentException) {
                    Log.e(TAG, "IllegalArgumentException to startAdvertisingSet on oreoAndUpCallbackSet")
                    stopAdvertising()
                    e.printStackTrace()
                } finally {
                    // Runs whether or not startAdvertisingSet threw: after 960 ms, later sends
                    // reuse the set and the gate opens for the next queued packet. Handler() binds
                    // to the calling thread's Looper.
                    Handler().postDelayed(object : Runnable {
                        override fun run() {
                            useAdvertisingSet = true
                            waitingAdvertising = false
                            checkCommandQueue()
                        }
                    }, ADVERTISE_TIMEOUT_DELAY_MS)
                }

            } else {
                Log.d(TAG, "waitingAdvertising on sendNewAdvertising")
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    @Synchronized
    private fun startAdvertising(packet: AdvertisePacket) {
        Log.d(TAG, "Service: Starting Advertising " + mBluetoothLeAdvertiser)

        if (mBluetoothLeAdvertiser != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (!waitingAdvertising) {
                    // Reusing an existing set only swaps its parameters and data, then arms the
                    // timeout that returns the set to low mode after 960 ms.
                    if (useAdvertisingSet) {
                        val advertisingSet = currentAdvertisingSet
                        if (advertisingSet != null) {
                            waitingAdvertising = true
                            normalAdvertising = true

                            useExtendedCommandTime = packet.extendedTimeout

                            Log.d(TAG, "Service: startAdvertisingSet for Android 8 & up using currentAdvertisingSet " +
                                    "and normalModeParameters, extended: " + useExtendedCommandTime + ", (data sequence) " +
                                    packet.sequence)
                            advertisingSet.setAdvertisingParameters(normalModeParameters)
                            advertisingSet.setAdvertisingData(packet.data)
                            advertiseTimeoutHandler.postDelayed(advertiseTimeoutRunnable, ADVERTISE_TIMEOUT_DELAY_MS)
                        } else {
                            Log.d(TAG, "sendNewAdvertising via NULL currentAdvertisingSet")
                            sendNewAdvertising(packet.data)
                        }
                    } else {
                        sendNewAdvertising(packet.data)
                    }
                } else {
                    Log.d(TAG, "waitingAdvertising on startAdvertising w/ messageData")
                }
            } else {
                // Legacy path with a settings timeout of 260 ms. The gate stays closed until
                // mOldAndroid67AdvertiseCallback leads to the delayed release in stopAdvertising.
                if (!waitingAdvertising) {
                    val settings = AdvertiseSettings.Builder()
                            .setTimeout(260)
                            .setConnectable(false)
                            .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED)
                            .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
                            .build()

                    Log.d(TAG, "Service: startAdvertising for Android 7 & Android 6")
                    waitingAdvertising = true
                    mBluetoothLeAdvertiser?.startAdvertising(settings, packet.data, mOldAndroid67AdvertiseCallback)
                }
            }
        } else {
            // Without an advertiser, this tries to obtain one from the Context saved by an earlier
            // initialize, and does nothing if that Context is null.
            initialize(context)
        }
    }

    @Synchronized
    fun stopAdvertising() {
        Log.d(TAG, "Service: Stopping Advertising -> mBluetoothLeAdvertiser: $mBluetoothLeAdvertiser")
        if (mBluetoothLeAdvertiser != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Log.d(TAG, "Service: stopAdvertising for Android 8 & up")
                mBluetoothLeAdvertiser?.stopAdvertisingSet(oreoAndUpCallbackSet)
            } else {
                Log.d(TAG, "Service: stopAdvertising Android 6 & Android 7")

                // The stop and the gate release run 360 ms later on the main looper, and then the
                // queue is checked again.
                Handler(Looper.getMainLooper()).postDelayed(object : Runnable {
                    override fun run() {
                        if (mBluetoothAdapter != null && mBluetoothLeAdvertiser != null) {
                            mBluetoothLeAdvertiser!!.stopAdvertising(mOldAndroid67AdvertiseCallback)
                        }
                        waitingAdvertising = false
                        checkCommandQueue()
                    }
                }, 360)
            }
        }

        // On O and up the gate is not changed here, so this check sends only if the gate was
        // already open.
        checkCommandQueue()
        commandQueueTimeoutHandler.removeCallbacks(commandQueueTimeoutRunnable)
    }

    fun advertiseMessage(messageData: MessageData) {
        Log.d(TAG, "advertiseMessage")
        // Packets are queued before the check, so an open gate sends the first one at once and the
        // rest follow as each send releases the gate.
        commandQueue.addAll(buildAdvertiseData(messageData))
        checkCommandQueue()
    }

    private val mReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (action == BluetoothAdapter.ACTION_STATE_CHANGED) {
                val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
                // Any adapter state change forces the next send to create a new set. The gate is
                // closed while the adapter is off or in transition and reopened when it is on.
                useAdvertisingSet = false
                Log.i(TAG, "BLE onReceive(): state:$state")
                when (state) {
                    BluetoothAdapter.STATE_OFF -> waitingAdvertising = true
                    BluetoothAdapter.STATE_TURNING_OFF -> waitingAdvertising = true
                    BluetoothAdapter.STATE_ON -> {
                        waitingAdvertising = false
                        // initialize rebuilds the advertiser only if it is null, and it also
                        // schedules a queue check.
                        initialize(context)
                    }
                    BluetoothAdapter.STATE_TURNING_ON -> waitingAdvertising = true
                    else -> waitingAdvertising = false
                }
            }
        }
    }

    private var context: Context? = null

    /**
     * The receiver is registered only when the advertiser is first obtained, and every call with a
     * non-null Context schedules one queue check 1000 ms later.
     */
    fun initialize(context: Context?) {
        if (context != null) {
            Log.i(TAG, "initialize")

            this.context = context

            if (mBluetoothLeAdvertiser == null) {
                val mBluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?
                if (mBluetoothManager != null) {
                    mBluetoothAdapter = mBluetoothManager.adapter
                    if (mBluetoothAdapter != null) {
                        mBluetoothLeAdvertiser = mBluetoothAdapter?.bluetoothLeAdvertiser

                        val filter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
                        context.registerReceiver(mReceiver, filter)
                    }
                }
            }

            commandQueueTimeoutHandler.postDelayed(commandQueueTimeoutRunnable, COMMAND_QUEUE_CHECK)
        }
    }

    /**
     * Handler() binds to the Looper of the thread that constructs this component.
     */
    private val advertiseTimeoutHandler = Handler()

    /**
     * Runs 960 ms after a packet was put on a reused set, unless checkCommandQueue has cancelled
     * it to send the next packet.
     */
    private val advertiseTimeoutRunnable = object : Runnable {
        override fun run() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Log.d(TAG, "advertiseTimeoutRunnable switching to lowModeParameters")
                waitingAdvertising = false
                normalAdvertising = false
                currentAdvertisingSet?.setAdvertisingParameters(lowModeParameters)
                currentAdvertisingSet?.setAdvertisingData(buildAdvertiseEmptyData())
                checkCommandQueue()
            }
        }
    }

    private val commandQueueTimeoutHandler = Handler()

    /**
     * Posted once per initialize call, and it does not repost itself.
     */
    private val commandQueueTimeoutRunnable = object : Runnable {
        override fun run() {
            Log.i(TAG, "commandQueueTimeoutRunnable")
            checkCommandQueue()
        }
    }

    fun stop() {
        stopAdvertising()
    }

    /**
     * extendedTimeout is true for STREAM messages and is copied into useExtendedCommandTime when
     * the packet is sent.
     */
    internal data class AdvertisePacket(var data: AdvertiseData, var sequence: String, var extendedTimeout: Boolean = false)

    companion object {
        val TAG = AdvertiserComponent::class.java.simpleName

        private val COMMAND_QUEUE_CHECK: Long = 1000
        /**
         * How long a packet stays in normal mode on a reused set, and also the delay before a
         * newly created set is reused.
         */
        private val ADVERTISE_TIMEOUT_DELAY_MS: Long = 960
        private val COMMAND_HANDLER_DELAY_MS: Long = 120
        private val COMMAND_HANDLER_DELAY_MS_EXTENDED: Long = 480

        val Service_UUID = ParcelUuid.fromString("0000fef1-0000-1000-8000-00805f9b34fb")
        val Empty_Service_UUID = ParcelUuid.fromString("00000000-0000-0000-0000-000000000000")
    }

}
