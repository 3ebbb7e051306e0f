package com.alvafen.app.common;

/**
 * The screen that runs an UnClaimProcess: it is told of each step and outcome of removing an item.
 */
public interface UnclaimInterface {
    void onUnClaimFail();

    void onItemNotFound();

    void onUnClaimCompleted();

    void onDeviceUnclaimProcess();

    void onBatteryDeviceUnclaimProcess();

    void askForForceRemove();
}
