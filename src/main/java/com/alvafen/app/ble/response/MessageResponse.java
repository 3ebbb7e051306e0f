package com.alvafen.app.ble.response;

/**
 * What a device answered to a message. The raw bytes of the answer are kept as the body.
 */
public class MessageResponse {
    private byte[] body;

    public MessageResponse() {
    }

    public byte[] getBody() {
        return body;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }
}
