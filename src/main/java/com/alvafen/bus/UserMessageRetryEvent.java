package com.alvafen.bus;

/**
 * Posted when the user taps retry on a user message.
 */
public class UserMessageRetryEvent {
}
