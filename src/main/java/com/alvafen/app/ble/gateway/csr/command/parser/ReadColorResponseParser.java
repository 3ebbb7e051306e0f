package com.alvafen.app.ble.gateway.csr.command.parser;

import com.alvafen.app.ble.gateway.csr.command.ColorMode;
import com.alvafen.app.ble.gateway.csr.command.Noun;
import com.alvafen.app.ble.gateway.csr.command.Verb;
import com.alvafen.app.ble.response.MessageResponse;
import com.alvafen.app.ble.response.MessageResponseCode;
import com.alvafen.app.ble.response.ReadColorResponse;

/**
 * READ COLOR: [3] the colour mode, then the values in the layout WRITE COLOR uses: RGB r,g,b;
 * WHITE the colour temperature as a big-endian short; RGBW r,g,b,w; HSLCCT hue, saturation and
 * the colour temperature as a big-endian short.
 */
public class ReadColorResponseParser extends ResponseParser {
    private ReadColorResponse color;

    public ReadColorResponseParser(long id, Verb verb, Noun noun, byte[] payload) {
        super(id, verb, noun, payload);
    }

    @Override
    protected void parse() {
        final ColorMode mode = payload.length >= 4 ? ColorMode.Companion.fromMode(payload[3]) : null;
        if (mode == null) {
            code = MessageResponseCode.FAIL;
            color = null;
            return;
        }
        code = MessageResponseCode.SUCCESS;
        switch (mode) {
            case WHITE:
                color = ReadColorResponse.createCCT((unsignedAt(4) << 8) | unsignedAt(5));
                break;
            case RGBW:
                color = ReadColorResponse.createRGBW(unsignedAt(4), unsignedAt(5), unsignedAt(6), unsignedAt(7));
                break;
            case HSL:
            case HSLCCT:
                color = ReadColorResponse.createHSCCT(unsignedAt(4), unsignedAt(5), (unsignedAt(6) << 8) | unsignedAt(7));
                break;
            case RGB:
            default:
                color = ReadColorResponse.createRGB(unsignedAt(4), unsignedAt(5), unsignedAt(6));
                break;
        }
    }

    @Override
    protected MessageResponse createResponse() {
        return color;
    }
}
