package com.alvafen.app.common;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * A command run on the main thread after a delay.
 * <ul>
 * <li>post: runs the runnable once the delay has passed; a new post replaces the pending one
 * (so only the last of a burst runs), and cancel drops it;</li>
 * <li>execute: runs the runnable now, unless one was executed less than the delay ago (a double
 * tap runs once).</li>
 * </ul>
 */
public class ThrottledCommand {

    private static final int DEFAULT_DELAY_MS = 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final int delayMs;
    private Runnable pending;
    private long lastExecution = -1;

    public ThrottledCommand() {
        this(DEFAULT_DELAY_MS);
    }

    public ThrottledCommand(int delayMs) {
        this.delayMs = delayMs;
    }

    public static ThrottledCommand create(int delayMs) {
        return new ThrottledCommand(delayMs);
    }

    public synchronized void post(final Runnable runnable) {
        cancel();
        pending = new Runnable() {
            @Override
            public void run() {
                synchronized (ThrottledCommand.this) {
                    if (pending != this) {
                        return;
                    }
                    pending = null;
                }
                runnable.run();
            }
        };
        handler.postDelayed(pending, delayMs);
    }

    public synchronized void cancel() {
        if (pending != null) {
            handler.removeCallbacks(pending);
            pending = null;
        }
    }

    public void execute(Runnable runnable) {
        long now = SystemClock.uptimeMillis();
        synchronized (this) {
            if (lastExecution >= 0 && now - lastExecution < delayMs) {
                return;
            }
            lastExecution = now;
        }
        runnable.run();
    }
}
