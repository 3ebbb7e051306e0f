package com.alvafen.bus;

import com.alvafen.app.common.OverlayDialog;

/**
 * Posted when the user taps retry on the overlay dialog of the given type.
 */
public class RetryEvent {

    private final OverlayDialog.OverlayType overlayType;

    public RetryEvent(OverlayDialog.OverlayType overlayType) {
        this.overlayType = overlayType;
    }

    public OverlayDialog.OverlayType getOverlayType() {
        return overlayType;
    }
}
