package com.alvafen.bus;

/**
 * Posted when a firmware newer than the one of some item has been downloaded.
 */
public class AvailableFirmwareEvent {
}
