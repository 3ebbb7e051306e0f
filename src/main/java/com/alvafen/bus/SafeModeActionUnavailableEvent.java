package com.alvafen.bus;

/**
 * Posted when an action was requested that safe mode does not allow.
 */
public class SafeModeActionUnavailableEvent {
}
