package com.alvafen.bus;

/**
 * Posted when a schedule was saved.
 */
public class ScheduleUpdatedEvent {
}
