/*
 * Copies the five unsigned bytes at [3..7] into the response in order, without converting them.
 */
package com.alvafen.app.ble.gateway.csr.command.parser;

import com.alvafen.app.ble.gateway.csr.command.Noun;
import com.alvafen.app.ble.gateway.csr.command.Verb;
import com.alvafen.app.ble.response.MessageResponse;
import com.alvafen.app.ble.response.MessageResponseCode;
import com.alvafen.app.ble.response.ReadTimeMessageResponse;

/**
 * READ TIME: hour, minute, second and two more bytes at [3..7], as WRITE TIME sends them.
 */
public class ReadTimeResponseParser extends ResponseParser {
    private int[] values;

    public ReadTimeResponseParser(long id, Verb verb, Noun noun, byte[] payload) {
        super(id, verb, noun, payload);
    }

    @Override
    protected void parse() {
        // SUCCESS needs hour, minute and second at [3..5]; [6] and [7] read as 0 when absent, and
        // values always holds five entries, so createResponse never indexes past it.
        code = payload.length >= 6 ? MessageResponseCode.SUCCESS : MessageResponseCode.FAIL;
        values = new int[]{unsignedAt(3), unsignedAt(4), unsignedAt(5), unsignedAt(6), unsignedAt(7)};
    }

    @Override
    protected MessageResponse createResponse() {
        return new ReadTimeMessageResponse(values[0], values[1], values[2], values[3], values[4]);
    }
}
