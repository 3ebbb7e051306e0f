package com.alvafen.bus;

/**
 * Posted when saving or cancelling the schedule assignment is finished.
 */
public class SaveCancelCompletedEvent {
}
