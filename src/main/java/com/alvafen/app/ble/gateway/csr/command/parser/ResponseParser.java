package com.alvafen.app.ble.gateway.csr.command.parser;

import com.alvafen.app.ble.gateway.csr.command.Noun;
import com.alvafen.app.ble.gateway.csr.command.Verb;
import com.alvafen.app.ble.response.MessageResponse;
import com.alvafen.app.ble.response.MessageResponseCode;

/**
 * Turns the bytes a device answered into a {@link MessageResponse}.
 * <p>
 * The payload is the whole answer: [0] verb, [1] noun, [2] the message id, [3...] the values.
 * The response is built while the parser is constructed ({@link #parse()} then
 * {@link #createResponse()}), so subclasses must not rely on field initialisers of their own
 * for what parse() sets: those run after this constructor.
 */
public abstract class ResponseParser {
    protected final long id;
    protected final Verb verb;
    protected final Noun noun;
    protected byte[] payload;
    protected MessageResponseCode code;
    protected MessageResponse response;

    public ResponseParser(long id, Verb verb, Noun noun, byte[] payload) {
        this.id = id;
        this.verb = verb;
        this.noun = noun;
        this.payload = payload;
        this.code = MessageResponseCode.SUCCESS;
        parse();
        this.response = createResponse();
        if (this.response != null) {
            this.response.setBody(payload);
        }
    }

    protected abstract void parse();

    protected abstract MessageResponse createResponse();

    /**
     * @return the device that answered
     */
    public long getSenderId() {
        return id;
    }

    public Verb getVerb() {
        return verb;
    }

    public Noun getNoun() {
        return noun;
    }

    public MessageResponse getParsedResponse() {
        return response;
    }

    public MessageResponseCode getResponseCode() {
        return code;
    }

    /**
     * @return the unsigned byte at index, or 0 when the payload is shorter
     */
    protected int unsignedAt(int index) {
        return payload != null && payload.length > index ? payload[index] & 0xFF : 0;
    }
}
