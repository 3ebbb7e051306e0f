package com.alvafen.app.ble.response;

/**
 * Called once when a message ends: with the parsed answer, or with FAIL (and no answer) when the
 * device did not answer in time.
 */
@FunctionalInterface
public interface MessageResponseCallback<T extends MessageResponse> {
    void onMessageEnd(T response, MessageResponseCode code);
}
