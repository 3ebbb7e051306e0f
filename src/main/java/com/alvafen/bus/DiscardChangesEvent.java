package com.alvafen.bus;

/**
 * Posted when the user chose to discard the pending changes in the overlay dialog.
 */
public class DiscardChangesEvent {
}
