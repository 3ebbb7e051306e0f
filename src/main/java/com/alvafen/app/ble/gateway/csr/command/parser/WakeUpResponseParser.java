/*
 * Copies the five unsigned bytes at [3..7] in order into a WakeUpMessageResponse.
 */
package com.alvafen.app.ble.gateway.csr.command.parser;

import com.alvafen.app.ble.gateway.csr.command.Noun;
import com.alvafen.app.ble.gateway.csr.command.Verb;
import com.alvafen.app.ble.response.MessageResponse;
import com.alvafen.app.ble.response.MessageResponseCode;
import com.alvafen.app.ble.response.WakeUpMessageResponse;

/**
 * PUSH WAKE_STATUS: status, battery level and firmware major, minor, patch at [3..7].
 */
public class WakeUpResponseParser extends ResponseParser {
    private int[] values;

    public WakeUpResponseParser(long id, Verb verb, Noun noun, byte[] payload) {
        super(id, verb, noun, payload);
    }

    @Override
    protected void parse() {
        // SUCCESS needs status and battery level at [3] and [4]; absent firmware bytes read as 0,
        // and the array always has five entries for createResponse.
        code = payload.length >= 5 ? MessageResponseCode.SUCCESS : MessageResponseCode.FAIL;
        values = new int[]{unsignedAt(3), unsignedAt(4), unsignedAt(5), unsignedAt(6), unsignedAt(7)};
    }

    @Override
    protected MessageResponse createResponse() {
        return new WakeUpMessageResponse(values[0], values[1], values[2], values[3], values[4]);
    }
}
