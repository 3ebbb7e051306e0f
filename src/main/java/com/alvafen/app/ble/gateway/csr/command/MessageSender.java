package com.alvafen.app.ble.gateway.csr.command;

/**
 * Puts a message on the air: over the connected bridge or as advertisements.
 */
public interface MessageSender {
    void send(CSRMessage message);
}
