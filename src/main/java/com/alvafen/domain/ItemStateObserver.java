package com.alvafen.domain;

/**
 * Told when the state (on/off, dimming, colour...) of an observed item changed.
 */
public interface ItemStateObserver {

    void onStateChanged(ItemStateObservable observable);
}
