package com.alvafen.app.ble.gateway.csr.command;

import java.util.Arrays;

/**
 * A message of the app's data model to one device, group or (target 0) every device.
 * <p>
 * Body: [0] verb, [1] noun, [2..3] group (0), [4] message id (0 when no answer is awaited), then
 * the values, padded with zeros to at least five (the body is at least {@link #MIN_BODY_SIZE}
 * bytes long).
 */
public class CSRMessage {
    public static final int HEADER_SIZE = 5;
    public static final int SHORT_PAYLOAD_SIZE = 5;
    public static final int MIN_BODY_SIZE = HEADER_SIZE + SHORT_PAYLOAD_SIZE;

    private final long targetId;
    private final byte[] body;

    public CSRMessage(long targetId, byte[] body) {
        this.targetId = targetId;
        this.body = body;
    }

    public CSRMessage(long targetId, Verb verb, Noun noun, byte messageId, byte[] payload) {
        this(targetId, buildBody(verb, noun, messageId, payload));
    }

    public static byte[] buildBody(Verb verb, Noun noun, byte messageId, byte[] payload) {
        final int payloadLength = payload != null ? payload.length : 0;
        final byte[] body = new byte[Math.max(MIN_BODY_SIZE, HEADER_SIZE + payloadLength)];
        body[0] = verb.getCode();
        body[1] = noun.getCode();
        body[2] = 0;
        body[3] = 0;
        body[4] = messageId;
        if (payloadLength > 0) {
            System.arraycopy(payload, 0, body, HEADER_SIZE, payloadLength);
        }
        return body;
    }

    public long getTargetId() {
        return targetId;
    }

    public byte[] getBody() {
        return body;
    }

    public Verb getVerb() {
        return Verb.Companion.fromCode(body[0]);
    }

    public Noun getNoun() {
        return Noun.Companion.fromCode(body[1]);
    }

    public byte getMessageId() {
        return body[4];
    }

    public byte[] getPayload() {
        return Arrays.copyOfRange(body, HEADER_SIZE, body.length);
    }
}
