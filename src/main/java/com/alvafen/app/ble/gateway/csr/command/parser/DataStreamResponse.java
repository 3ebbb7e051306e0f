package com.alvafen.app.ble.gateway.csr.command.parser;

/**
 * An answer that arrives as a data stream, in numbered chunks.
 */
public interface DataStreamResponse {
    void appendNewData(byte[] data, int streamNumber);

    void dataStreamCompleted();

    void notifyIfNeed();
}
