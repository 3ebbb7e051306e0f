package com.alvafen.domain;

/**
 * An item whose state changes can be observed.
 */
public interface ItemStateObservable {

    void addStateObserver(ItemStateObserver observer);

    void removeStateObserver(ItemStateObserver observer);

    void notifyStateChange();
}
