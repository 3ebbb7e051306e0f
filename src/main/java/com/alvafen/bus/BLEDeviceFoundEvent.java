package com.alvafen.bus;

/**
 * Posted when a mesh device was seen by a BLE scan.
 */
public class BLEDeviceFoundEvent {
}
