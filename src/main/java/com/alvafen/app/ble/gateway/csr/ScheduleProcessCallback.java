package com.alvafen.app.ble.gateway.csr;

import com.alvafen.app.ble.response.AcknowledgeMessageResponse;
import com.alvafen.app.ble.response.MessageResponseCode;

/**
 * Told when the schedule messages to one device are done.
 */
@FunctionalInterface
public interface ScheduleProcessCallback {
    void onUpdateCompleted(AcknowledgeMessageResponse response, MessageResponseCode code);
}
