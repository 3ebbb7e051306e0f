/*
 * Turns the level byte into an int from 0 to 255 without scaling.
 */
package com.alvafen.app.ble.gateway.csr.command.parser;

import com.alvafen.app.ble.gateway.csr.command.Noun;
import com.alvafen.app.ble.gateway.csr.command.Verb;
import com.alvafen.app.ble.response.MessageResponse;
import com.alvafen.app.ble.response.MessageResponseCode;
import com.alvafen.app.ble.response.dimming.ReadDimMessageResponse;

/**
 * READ DIMMING: the dim level is the unsigned byte at [3].
 */
public class ReadDimResponseParser extends ResponseParser {
    private int dimming;

    public ReadDimResponseParser(long id, Verb verb, Noun noun, byte[] payload) {
        super(id, verb, noun, payload);
    }

    @Override
    protected void parse() {
        // Under 4 bytes the answer is FAIL with level 0; a byte of 0xFF gives 255, not -1, through
        // unsignedAt.
        code = payload.length >= 4 ? MessageResponseCode.SUCCESS : MessageResponseCode.FAIL;
        dimming = unsignedAt(3);
    }

    @Override
    protected MessageResponse createResponse() {
        return new ReadDimMessageResponse(dimming);
    }
}
