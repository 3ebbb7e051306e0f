package com.alvafen.bus;

/**
 * Posted while a mesh operation on several items runs: actual of total steps are done.
 */
public class MeshOperationProgressEvent {

    private final int actual;
    private final int total;

    public MeshOperationProgressEvent(int actual, int total) {
        this.actual = actual;
        this.total = total;
    }

    public int getActual() {
        return actual;
    }

    public int getTotal() {
        return total;
    }
}
