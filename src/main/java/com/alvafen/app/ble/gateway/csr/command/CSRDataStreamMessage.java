package com.alvafen.app.ble.gateway.csr.command;

/**
 * A message whose values do not fit in one packet: it goes out as a data stream.
 */
public class CSRDataStreamMessage extends CSRMessage {

    public CSRDataStreamMessage(long targetId, byte[] body) {
        super(targetId, body);
    }

    public CSRDataStreamMessage(long targetId, Verb verb, Noun noun, byte messageId, byte[] payload) {
        super(targetId, verb, noun, messageId, payload);
    }
}
