package com.alvafen.bus;

/**
 * Posted when the overlay dialog was dismissed.
 */
public class DismissOverlayEvent {
}
