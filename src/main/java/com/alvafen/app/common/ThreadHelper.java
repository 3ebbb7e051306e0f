package com.alvafen.app.common;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs work off the calling thread, one task at a time in the order given (responses from the
 * mesh are processed in the order they arrive).
 */
public final class ThreadHelper {

    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "ThreadHelper");
        thread.setDaemon(true);
        return thread;
    });

    private ThreadHelper() {
    }

    public static void execute(Runnable runnable) {
        EXECUTOR.execute(runnable);
    }
}
