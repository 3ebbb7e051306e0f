/*
 * Reads both fade times as unsigned bytes in tenths of a second and multiplies each by 100: bytes
 * 15 and 3 give 1500 ms and 300 ms.
 */
package com.alvafen.app.ble.gateway.csr.command.parser;

import com.alvafen.app.ble.gateway.csr.command.Noun;
import com.alvafen.app.ble.gateway.csr.command.Verb;
import com.alvafen.app.ble.response.MessageResponse;
import com.alvafen.app.ble.response.MessageResponseCode;
import com.alvafen.app.ble.response.dimming.FadeTimeMessageResponse;

/**
 * READ FADE_TIME: the fade times in tenths of a second at [3] and [4] (WRITE FADE_TIME sends
 * milliseconds / 100), returned in milliseconds.
 */
public class FadeTimeResponseParser extends ResponseParser {
    private int fadeTime;
    private int secondFadeTime;

    public FadeTimeResponseParser(long id, Verb verb, Noun noun, byte[] payload) {
        super(id, verb, noun, payload);
    }

    @Override
    protected void parse() {
        // SUCCESS needs only [3]; an absent [4] reads as 0 through unsignedAt, giving a second
        // fade time of 0.
        code = payload.length >= 4 ? MessageResponseCode.SUCCESS : MessageResponseCode.FAIL;
        fadeTime = unsignedAt(3) * 100;
        secondFadeTime = unsignedAt(4) * 100;
    }

    @Override
    protected MessageResponse createResponse() {
        return new FadeTimeMessageResponse(fadeTime, secondFadeTime);
    }
}
