package com.alvafen.bus;

/**
 * Posted when the user asks the info dialog to refresh the item information.
 */
public class RefreshInfoEvent {
}
