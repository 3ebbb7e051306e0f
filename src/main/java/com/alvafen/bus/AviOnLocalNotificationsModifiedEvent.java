package com.alvafen.bus;

/**
 * Posted by the repository after the stored local notifications were added, changed or removed.
 */
public class AviOnLocalNotificationsModifiedEvent {
}
