package com.alvafen.event;

/**
 * Posted when the user's credentials, and with them the permissions, were replaced.
 */
public class CapabilitiesUpdatedEvent {
}
