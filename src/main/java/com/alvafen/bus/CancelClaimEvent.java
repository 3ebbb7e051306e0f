package com.alvafen.bus;

/**
 * Posted when the user cancels the claim of a new device from the overlay dialog.
 */
public class CancelClaimEvent {
}
