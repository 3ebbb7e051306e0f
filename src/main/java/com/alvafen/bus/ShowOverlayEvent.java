package com.alvafen.bus;

/**
 * Posted when the overlay dialog has to be shown.
 */
public class ShowOverlayEvent {
}
