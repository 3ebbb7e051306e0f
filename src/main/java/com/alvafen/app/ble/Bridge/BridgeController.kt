/*
 * Chooses and holds the single BLE bridge implementation and forwards scan, connection and status
 * calls to it. After injection it picks a logic type from the current location, permission flags
 * and stored credentials. setBridgeMode kills the old bridge and falls back from node advertising
 * to a GATT variant chosen from saved settings or the phone maker. It then configures the new
 * bridge with a mesh gateway. Public queries return null while no bridge is set.
 */
package com.alvafen.app.ble.Bridge

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Build

import com.alvafen.app.AviOnApplication
import com.alvafen.app.AviOnSession
import com.alvafen.app.PermissionsManager
import com.alvafen.app.logger.AviOnLogger
import com.alvafen.domain.User
import com.alvafen.persistence.UserManager

import org.androidannotations.annotations.AfterInject
import org.androidannotations.annotations.App
import org.androidannotations.annotations.Bean
import org.androidannotations.annotations.EBean

@EBean(scope = EBean.Scope.Singleton)
open class BridgeController {

    companion object {
        private val TAG = BridgeController::class.java.simpleName
    }

    /**
     * The manager is fetched once and cached, while the adapter is re-read from it on every
     * advertisement check.
     */
    private var mBluetoothManager: BluetoothManager? = null
    private var mBluetoothAdapter: BluetoothAdapter? = null

    @Bean
    protected lateinit var aviOnSession: AviOnSession

    @Bean
    protected lateinit var permissionsManager: PermissionsManager

    @App
    protected lateinit var context: AviOnApplication

    /**
     * Replaced by setBridgeMode. selectGattBridgeLogic also assigns it before setBridgeMode
     * overwrites it with the instance for the returned type.
     */
    private var bleBridge: BLEBridge? = null

    /**
     * Returns false only when no BluetoothManager exists, and true when there is a manager but no
     * adapter. With an adapter, the result is true if Bluetooth is off or multiple advertisement
     * is supported. So enabled=true with supported=false gives false, and setBridgeMode falls back
     * to a GATT bridge.
     */
    private fun checkBLEAdvertisementSupported(): Boolean {
        if (mBluetoothManager == null) {
            mBluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        }

        if (mBluetoothManager != null) {
            mBluetoothAdapter = mBluetoothManager?.adapter
        }

        if (mBluetoothManager != null) {
            if (mBluetoothAdapter != null) {
                AviOnLogger.d(TAG, "MultipleAdvertisementSupported: ${mBluetoothAdapter!!.isMultipleAdvertisementSupported}")
                return (!mBluetoothAdapter!!.isEnabled || mBluetoothAdapter!!.isMultipleAdvertisementSupported)
            }
            return true
        }
        return false
    }

    @AfterInject
    protected fun afterInject() {
        // A location with an empty item list forces a GATT bridge. A missing location or item
        // list, or any items at all, defers to the user's settings.
        val items = aviOnSession.getCurrentLocation()?.items
        if (items != null) {
            if (items.size > 0) {
                checkUserBridgeMode()
            } else {
                setBridgeMode(BLEBridge.LogicType.GATT_BRIDGE)
            }
        } else {
            checkUserBridgeMode()
        }
    }


    /**
     * When connection-type settings are on and credentials exist, isNodeModeEnabled alone picks
     * NODE or GATT_BRIDGE. Otherwise the alternative-connection flag decides: on gives NODE, off
     * gives GATT_BRIDGE.
     */
    private fun checkUserBridgeMode() {
        if (permissionsManager.isUseAlternativeConnection()) {
            if (permissionsManager.isConnectionTypeSettings()) {
                val credentials = User.getInstance().credentials
                if (credentials != null) {
                    setBridgeMode(if (!credentials.isNodeModeEnabled) BLEBridge.LogicType.GATT_BRIDGE
                    else BLEBridge.LogicType.NODE)
                } else {
                    setBridgeMode(BLEBridge.LogicType.NODE)
                }
            } else {
                AviOnLogger.d(TAG, "checkUserBridgeMode NODE by isUseAlternativeConnection && no isConnectionTypeSettings")
                setBridgeMode(BLEBridge.LogicType.NODE)
            }
        } else {
            if (permissionsManager.isConnectionTypeSettings()) {
                val credentials = User.getInstance().credentials
                if (credentials != null) {
                    setBridgeMode(if (!credentials.isNodeModeEnabled) BLEBridge.LogicType.GATT_BRIDGE
                    else BLEBridge.LogicType.NODE)
                } else {
                    setBridgeMode(BLEBridge.LogicType.GATT_BRIDGE)
                }
            } else {
                AviOnLogger.d(TAG, "checkUserBridgeMode GATT by no isUseAlternativeConnection")
                setBridgeMode(BLEBridge.LogicType.GATT_BRIDGE)
            }
        }
    }

    fun setBridgeMode(logicType: BLEBridge.LogicType) {
        AviOnLogger.d(TAG, "required logic type $logicType on current bleBridge ${bleBridge?.getLogicType()}")
        // The previous bridge is killed before the new type is resolved, even when the same type
        // is requested again.
        bleBridge?.kill()

        // Example: NODE requested on a Samsung phone with Bluetooth enabled, no
        // multiple-advertisement support and no stored bridge setting resolves through
        // selectGattBridgeLogic to SAMSUNG, so SamsungBridge_ is used.
        when (logicType) {
            BLEBridge.LogicType.SAFE,
            BLEBridge.LogicType.NODE -> if (checkBLEAdvertisementSupported()) logicType else selectGattBridgeLogic()
            BLEBridge.LogicType.GATT_BRIDGE,
            BLEBridge.LogicType.SAMSUNG,
            BLEBridge.LogicType.OTHER -> selectGattBridgeLogic()
        }.apply {
            bleBridge = when (this) {
                BLEBridge.LogicType.SAFE,
                BLEBridge.LogicType.NODE -> NodeBridge_.getInstance_(context)
                BLEBridge.LogicType.GATT_BRIDGE -> CustomBridge_.getInstance_(context)
                BLEBridge.LogicType.SAMSUNG -> SamsungBridge_.getInstance_(context)
                BLEBridge.LogicType.OTHER -> CustomBridge_.getInstance_(context)
            }

            // getMeshGateway runs after bleBridge has been replaced, so the gateway passed in
            // comes from the new bridge.
            bleBridge?.initializeConfiguration(this, getMeshGateway())
            AviOnLogger.d(TAG, "selectedLogicType $this bleBridge ${bleBridge?.getLogicType()}")
        }
    }

    private fun selectGattBridgeLogic(): BLEBridge.LogicType {
        val phoneModel = Build.MANUFACTURER.toLowerCase()
        AviOnLogger.d(TAG, "Phone manufacturer $phoneModel")

        // A bridge logic stored in the user's settings takes precedence over the manufacturer
        if (permissionsManager.isBridgeSettingsAvailable()) {
            if (User.isAuthenticated() && User.getInstance().credentials.isBridgeSettingsUpdated) {
                // The stored ordinal indexes LogicType.values(). A stored SAMSUNG stays SAMSUNG,
                // and every other stored type becomes OTHER.
                BLEBridge.LogicType.values()[User.getInstance().credentials.bridgeLogic].apply {
                    AviOnLogger.d(TAG, "FORCE $this BRIDGE")
                    return when (this) {
                        BLEBridge.LogicType.SAMSUNG -> BLEBridge.LogicType.SAMSUNG
                        else -> BLEBridge.LogicType.OTHER
                    }
                }
            }
        }

        // The manufacturer is lowercased first, so only an exact "samsung" selects the Samsung
        // bridge. Either choice is also saved as the user's bridgeLogic ordinal.
        when (phoneModel) {
            "samsung" -> {
                AviOnLogger.d(TAG, "SAMSUNG BRIDGE")
                bleBridge = SamsungBridge_.getInstance_(context)
                saveUserLogicType(BLEBridge.LogicType.SAMSUNG.ordinal)
                return BLEBridge.LogicType.SAMSUNG
            }
            else -> {
                AviOnLogger.d(TAG, "OTHER BRIDGE: $phoneModel")
                bleBridge = CustomBridge_.getInstance_(context)
                saveUserLogicType(BLEBridge.LogicType.OTHER.ordinal)
                return BLEBridge.LogicType.OTHER
            }
        }
    }

    /**
     * Does nothing for an unauthenticated user. Otherwise it writes the ordinal into the
     * credentials and persists the current user.
     */
    private fun saveUserLogicType(logicTypeOrdinal: Int) {
        if (User.isAuthenticated()) {
            val credentials = User.getInstance().credentials
            credentials.bridgeLogic = logicTypeOrdinal
            UserManager.saveCurrentUser()
        }
    }

    /**
     * Re-initialises the existing bridge with a new logic type without killing it or switching
     * implementation, and does nothing if no bridge is set.
     */
    fun softUpdateLogicType(logicType: BLEBridge.LogicType) {
        AviOnLogger.d(TAG, "softUpdateLogicType logic type to $logicType")
        bleBridge?.initializeConfiguration(logicType, getMeshGateway())
    }

    fun forceConnected() {
        AviOnLogger.i(TAG, "forceConnected")
        bleBridge?.onConnected()
    }

    fun startScan() {
        bleBridge?.startScan()
    }

    fun stopScan() {
        bleBridge?.stopScan()
    }

    fun disconnect() {
        bleBridge?.disconnect()
    }

    fun currentMode() = bleBridge?.getLogicType()

    fun getConnectionState() = bleBridge?.getConnectionState()

    fun isBridgeConnected() = bleBridge?.isBridgeConnected()

    fun isSomeAviOnDeviceNearby() = bleBridge?.isSomeDeviceNearby()

    fun getLastConnectedDevice() = bleBridge?.getLastConnectedDevice()

    fun getMeshGateway() = bleBridge?.getMeshGateway()
}
