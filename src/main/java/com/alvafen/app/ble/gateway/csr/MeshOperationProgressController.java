package com.alvafen.app.ble.gateway.csr;

import com.alvafen.bus.MeshOperationProgressEvent;
import com.alvafen.event.EventManager;

/**
 * Counts the steps of a mesh operation over several devices and posts each step as a
 * {@link MeshOperationProgressEvent}.
 */
public class MeshOperationProgressController {
    private final EventManager eventManager = new EventManager();
    private final int total;
    private int actual = 0;

    /**
     * @param lastIndex the index of the last step (the step count minus one)
     */
    public MeshOperationProgressController(int lastIndex) {
        this.total = lastIndex + 1;
    }

    public synchronized void incrementProgress() {
        actual++;
        eventManager.post(new MeshOperationProgressEvent(Math.min(actual, total), total));
    }

    public synchronized int getActual() {
        return actual;
    }

    public int getTotal() {
        return total;
    }
}
