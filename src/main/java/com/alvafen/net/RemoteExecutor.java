package com.alvafen.net;

import android.content.Context;

import com.alvafen.app.AviOnSession;
import com.alvafen.app.logger.AviOnLogger;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.RootContext;
import org.springframework.web.client.RestTemplate;

/**
 * Base of the beans that talk to a server (ChangesExecutor, FileLoggerExecutor): the session, the
 * context, and a lock that keeps one remote exchange of an executor running at a time. A lock
 * held longer than {@link #LOCK_TIMEOUT_MS} (a request that never came back) counts as released.
 */
public abstract class RemoteExecutor {

    /**
     * Longer than the request factory's connect plus read timeouts (20 s + 60 s).
     */
    public static final long LOCK_TIMEOUT_MS = 90000;

    @RootContext
    protected Context context;

    @Bean
    protected AviOnSession session;

    private long lockedAt = 0;
    private boolean locked = false;

    protected abstract RestTemplate getRestTemplate();

    protected abstract String getTag();

    public synchronized boolean isLocked() {
        if (locked && System.currentTimeMillis() - lockedAt > LOCK_TIMEOUT_MS) {
            AviOnLogger.w(getTag(), "lock expired after " + (System.currentTimeMillis() - lockedAt) + " ms");
            locked = false;
        }
        return locked;
    }

    public synchronized void lock() {
        locked = true;
        lockedAt = System.currentTimeMillis();
        AviOnLogger.v(getTag(), "locked");
    }

    public synchronized void unlockIfNeeded() {
        if (locked) {
            locked = false;
            AviOnLogger.v(getTag(), "unlocked after " + (System.currentTimeMillis() - lockedAt) + " ms");
        }
    }
}
