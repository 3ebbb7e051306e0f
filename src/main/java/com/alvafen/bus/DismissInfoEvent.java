package com.alvafen.bus;

/**
 * Posted when the info dialog was dismissed.
 */
public class DismissInfoEvent {
}
