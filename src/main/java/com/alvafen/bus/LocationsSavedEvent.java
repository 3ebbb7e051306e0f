package com.alvafen.bus;

/**
 * Posted after the locations were saved to storage.
 */
public class LocationsSavedEvent {
}
