package com.alvafen.app.ble.response;

/**
 * A response together with its code, for passing both on as one value.
 */
public class MessageResponseWrapper<T extends MessageResponse> {
    private final T messageResponse;
    private final MessageResponseCode code;

    public MessageResponseWrapper(T messageResponse, MessageResponseCode code) {
        this.messageResponse = messageResponse;
        this.code = code;
    }

    public T getMessageResponse() {
        return messageResponse;
    }

    public MessageResponseCode getCode() {
        return code;
    }

    public boolean isSuccess() {
        return code != null && code.isSuccess();
    }
}
