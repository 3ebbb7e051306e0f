package com.alvafen.bus;

import com.alvafen.domain.AviOnLocalNotification;

/**
 * Posted when the action of a local notification was tapped.
 */
public class AviOnLocalNotificationActionEvent {

    private final AviOnLocalNotification aviOnLocalNotification;

    public AviOnLocalNotificationActionEvent(AviOnLocalNotification aviOnLocalNotification) {
        this.aviOnLocalNotification = aviOnLocalNotification;
    }

    public AviOnLocalNotification getAviOnLocalNotification() {
        return aviOnLocalNotification;
    }
}
