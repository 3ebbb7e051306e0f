package com.alvafen.bus;

/**
 * Posted when an operation (power, dimming, colour) of the edited item changed.
 */
public class UpdatedOperationEvent {
}
