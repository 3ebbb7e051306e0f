package com.alvafen.bus;

/**
 * Posted when no connection to the mesh could be made.
 */
public class UnableToConnectEvent {
}
