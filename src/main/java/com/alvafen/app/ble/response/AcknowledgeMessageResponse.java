package com.alvafen.app.ble.response;

import java.util.HashSet;
import java.util.Set;

/**
 * The acknowledge of a write, insert, delete or truncate. For operations over several devices it
 * also lists the devices that failed.
 */
public class AcknowledgeMessageResponse extends MessageResponse {
    private final MessageResponseCode code;
    private Set<Long> failIds = new HashSet<>();

    public AcknowledgeMessageResponse(MessageResponseCode code) {
        this.code = code;
    }

    public MessageResponseCode getCode() {
        return code;
    }

    public Set<Long> getFailIds() {
        return failIds;
    }

    public void setFailIds(Set<Long> failIds) {
        this.failIds = failIds != null ? failIds : new HashSet<>();
    }
}
