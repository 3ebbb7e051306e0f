package com.alvafen.app.common;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

/**
 * Limits how often a command of one type is sent to one target (a slider sends a value per pixel
 * moved): the first command runs at once; commands that follow within the delay are held and only
 * the latest of them runs once the delay has passed since the last run.
 */
public class ThrottlerManager {

    private final int delayMs;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Long> lastRun = new HashMap<>();
    private final Map<String, Runnable> pending = new HashMap<>();

    public ThrottlerManager(int delayMs) {
        this.delayMs = delayMs;
    }

    /**
     * @param targetId    the device, group or scene the command goes to
     * @param commandType the kind of command (BluetoothLeService.CommandType)
     * @param command     sends the command
     */
    public void throttling(long targetId, Object commandType, final Runnable command) {
        final String key = targetId + ":" + commandType;
        long now = SystemClock.uptimeMillis();
        boolean runNow;
        synchronized (this) {
            Long last = lastRun.get(key);
            if (pending.containsKey(key)) {
                // a held command is waiting: the new one replaces it
                pending.put(key, command);
                return;
            }
            runNow = last == null || now - last >= delayMs;
            if (runNow) {
                lastRun.put(key, now);
            } else {
                pending.put(key, command);
                handler.postDelayed(() -> runPending(key), delayMs - (now - last));
            }
        }
        if (runNow) {
            command.run();
        }
    }

    private void runPending(String key) {
        Runnable command;
        synchronized (this) {
            command = pending.remove(key);
            lastRun.put(key, SystemClock.uptimeMillis());
        }
        if (command != null) {
            command.run();
        }
    }
}
