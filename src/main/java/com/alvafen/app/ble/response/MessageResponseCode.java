package com.alvafen.app.ble.response;

/**
 * Result codes. The byte of each is the one a device puts in its acknowledge.
 */
public enum MessageResponseCode {
    SUCCESS((byte) 0),
    FAIL((byte) 1),
    RECEIVED((byte) 2),
    DUPLICATE((byte) 3),
    OUT_OF_MEMORY((byte) 4);

    private final byte code;

    MessageResponseCode(byte code) {
        this.code = code;
    }

    public byte getCode() {
        return code;
    }

    public boolean isSuccess() {
        return this == SUCCESS;
    }

    public boolean isDuplicated() {
        return this == DUPLICATE;
    }

    /**
     * @return the code with this byte, FAIL for an unknown byte
     */
    public static MessageResponseCode fromCode(byte code) {
        for (MessageResponseCode value : values()) {
            if (value.code == code) {
                return value;
            }
        }
        return FAIL;
    }
}
