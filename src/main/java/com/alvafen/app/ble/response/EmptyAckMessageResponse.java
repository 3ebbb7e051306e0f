package com.alvafen.app.ble.response;

/**
 * A callback for an acknowledge nobody waits for.
 */
public class EmptyAckMessageResponse implements MessageResponseCallback<AcknowledgeMessageResponse> {
    @Override
    public void onMessageEnd(AcknowledgeMessageResponse response, MessageResponseCode code) {
    }
}
