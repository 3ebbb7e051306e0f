package com.alvafen.bus;

/**
 * Posted when the configuration read from a controller was updated.
 */
public class ControllerReadUpdatedEvent {
}
