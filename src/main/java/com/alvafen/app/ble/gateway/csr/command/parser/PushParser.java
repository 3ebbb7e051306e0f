package com.alvafen.app.ble.gateway.csr.command.parser;

import com.alvafen.app.ble.gateway.csr.command.Noun;
import com.alvafen.app.ble.gateway.csr.command.Verb;
import com.alvafen.app.ble.response.FirmwareVersionMessageResponse;
import com.alvafen.app.ble.response.MessageResponse;
import com.alvafen.app.ble.response.MessageResponseCallback;
import com.alvafen.app.ble.response.event.FirmwareVersionPushEvent;
import com.alvafen.event.EventManager;

/**
 * A parser for answers a device may also send unasked (firmware versions, Wi-Fi scan results).
 * {@link #notifyMessage()} hands the response to the callback of the request it belongs to, or,
 * when nobody asked, posts it on the event bus.
 */
public abstract class PushParser<T extends MessageResponse> extends ResponseParser {
    private MessageResponseCallback<T> pushCallback;

    public PushParser(long id, Verb verb, Noun noun, byte[] payload) {
        super(id, verb, noun, payload);
    }

    protected abstract T createNotificationResponse();

    @Override
    protected MessageResponse createResponse() {
        return createNotificationResponse();
    }

    /**
     * @param pushCallback the callback later notifications go to
     */
    public void setPushCallback(MessageResponseCallback<T> pushCallback) {
        this.pushCallback = pushCallback;
    }

    @SuppressWarnings("unchecked")
    public void notifyMessage() {
        if (pushCallback != null) {
            pushCallback.onMessageEnd((T) response, code);
        } else if (response instanceof FirmwareVersionMessageResponse) {
            new EventManager().post(new FirmwareVersionPushEvent(id, (FirmwareVersionMessageResponse) response));
        } else if (response != null) {
            new EventManager().post(response);
        }
    }
}
