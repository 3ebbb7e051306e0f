package com.alvafen.bus;

/**
 * Posted when the current location has to be fetched again from the server.
 */
public class FetchLocationEvent {
}
