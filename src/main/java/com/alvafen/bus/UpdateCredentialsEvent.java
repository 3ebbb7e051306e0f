package com.alvafen.bus;

/**
 * Posted when the credentials of the user have been updated from the server.
 */
public class UpdateCredentialsEvent {
}
