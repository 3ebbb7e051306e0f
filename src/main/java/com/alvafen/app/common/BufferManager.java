package com.alvafen.app.common;

/**
 * Buffers the commands sent over the mesh: per target and command type, the first runs at once
 * and the ones that follow within a short window are merged into the latest (see
 * ThrottlerManager).
 */
public class BufferManager extends ThrottlerManager {

    private static final int BUFFER_DELAY_MS = 150;

    public BufferManager() {
        super(BUFFER_DELAY_MS);
    }

    public void buffering(long targetId, Object commandType, Runnable command) {
        throttling(targetId, commandType, command);
    }
}
