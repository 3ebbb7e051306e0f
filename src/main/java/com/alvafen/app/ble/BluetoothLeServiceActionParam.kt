/*
 * Holds the string keys under which the event broadcasts store their extras. A sender and a
 * receiver must use the same constant to read a value back.
 */
package com.alvafen.app.ble

/**
 * Keys of the extras the [BluetoothLeServiceAction] broadcasts carry.
 */
object BluetoothLeServiceActionParam {
    val CONNECTION_STATE = "com.alvafen.ble.param.CONNECTION_STATE"
    val DEVICE_ID = "com.alvafen.ble.param.DEVICE_ID"
    val DEVICE_NAME = "com.alvafen.ble.param.DEVICE_NAME"
    val DEVICE_UUID = "com.alvafen.ble.param.DEVICE_UUID"
    val GROUP_ID = "com.alvafen.ble.param.GROUP_ID"
    val MAC_ADDRESS = "com.alvafen.ble.param.MAC_ADDRESS"
    val PRODUCT_ID = "com.alvafen.ble.param.PRODUCT_ID"
    val SCENE_ID = "com.alvafen.ble.param.SCENE_ID"
    val VENDOR = "com.alvafen.ble.param.VENDOR"
}
