package com.alvafen.app.ble.gateway.csr.command.parser;

import com.alvafen.app.ble.gateway.csr.command.Noun;
import com.alvafen.app.ble.gateway.csr.command.Verb;
import com.alvafen.app.ble.response.MessageResponse;
import com.alvafen.app.ble.response.MessageResponseCode;
import com.alvafen.app.ble.response.RabIPMessageResponse;

/**
 * READ RAB_IP: the four bytes of the IPv4 address at [3..6].
 */
public class RabIPResponseParser extends ResponseParser {
    private String ip;

    public RabIPResponseParser(long id, Verb verb, Noun noun, byte[] payload) {
        super(id, verb, noun, payload);
    }

    @Override
    protected void parse() {
        // Fewer than 7 bytes gives FAIL, and absent parts read as 0 in the string.
        code = payload.length >= 7 ? MessageResponseCode.SUCCESS : MessageResponseCode.FAIL;
        ip = unsignedAt(3) + "." + unsignedAt(4) + "." + unsignedAt(5) + "." + unsignedAt(6);
    }

    @Override
    protected MessageResponse createResponse() {
        return new RabIPMessageResponse(ip);
    }
}
