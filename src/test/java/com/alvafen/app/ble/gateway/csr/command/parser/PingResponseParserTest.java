/*
 * Feeds PingResponseParser raw ping answers directly, with no mesh, and checks the fields of the
 * PingMessageResponse it builds, including for an answer too short to hold them all.
 */
package com.alvafen.app.ble.gateway.csr.command.parser;

import static org.junit.Assert.assertEquals;

import com.alvafen.app.ble.gateway.csr.command.Noun;
import com.alvafen.app.ble.gateway.csr.command.Verb;
import com.alvafen.app.ble.response.PingMessageResponse;

import org.junit.Test;

/** The ping answer that claiming, restoring and the info dialog read a device's identity from. */
public class PingResponseParserTest {

    @Test
    public void readsVersionVendorAndProductFromTheirPlaces() {
        // The (byte) cast is needed because Java bytes are signed. Expecting product id 200 below
        // means the parser must read that byte as unsigned.
        byte[] answer = {6, 0, 9, 2, 5, 17, 1, 0x12, 0x34, (byte) 200};
        PingMessageResponse ping = new PingResponseParser(42, Verb.PING, Noun.NONE, answer).getPingResponse();

        assertEquals("2.5.17", ping.getVersion());
        assertEquals(0x1234, ping.getVendorId());
        assertEquals(200, ping.getProductId());
        assertEquals(1, ping.getRawFlags());
    }

    @Test
    public void fieldsMissingFromAShortAnswerAreZero() {
        // With this five-byte answer the version's missing last part becomes 0, and the absent
        // vendor and product read as 0 instead of failing on the short array.
        byte[] answer = {6, 0, 9, 3, 1};
        PingMessageResponse ping = new PingResponseParser(42, Verb.PING, Noun.NONE, answer).getPingResponse();

        assertEquals("3.1.0", ping.getVersion());
        assertEquals(0, ping.getVendorId());
        assertEquals(0, ping.getProductId());
    }
}
