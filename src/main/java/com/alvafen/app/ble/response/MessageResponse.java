package com.alvafen.app.ble.response;

import com.alvafen.util.DataUtils;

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

    /** The answer as the device sent it, in hex (shown by the test message screen). */
    @Override
    public String toString() {
        return DataUtils.bytesToHex(body);
    }
}
