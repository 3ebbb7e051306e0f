package com.alvafen.bus;

/**
 * Posted when the user asks the info dialog to synchronise the item.
 */
public class SyncInfoEvent {
}
