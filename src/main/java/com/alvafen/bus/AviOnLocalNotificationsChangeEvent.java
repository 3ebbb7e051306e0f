package com.alvafen.bus;

/**
 * Posted when the stored local notifications changed, so the lists and counters showing them refresh.
 */
public class AviOnLocalNotificationsChangeEvent {
}
