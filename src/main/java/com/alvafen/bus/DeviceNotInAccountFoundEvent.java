package com.alvafen.bus;

/**
 * Posted when a device that belongs to no item of the account answered in the mesh.
 */
public class DeviceNotInAccountFoundEvent {
}
