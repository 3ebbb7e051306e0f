package com.alvafen.app.logger;

import android.util.Log;

/**
 * The app's logger. Every line goes to the given {@link LogType} destination, the default one
 * (SERVER: Logcat, Crashlytics and, when the user's logging is active, the remote log file)
 * unless a caller names another.
 */
public final class AviOnLogger {

    private AviOnLogger() {
    }

    public static void v(String tag, String message) {
        log(Log.VERBOSE, tag, message, LogType.getDefault());
    }

    public static void v(String tag, String message, LogType logType) {
        log(Log.VERBOSE, tag, message, logType);
    }

    public static void d(String tag, String message) {
        log(Log.DEBUG, tag, message, LogType.getDefault());
    }

    public static void d(String tag, String message, LogType logType) {
        log(Log.DEBUG, tag, message, logType);
    }

    public static void i(String tag, String message) {
        log(Log.INFO, tag, message, LogType.getDefault());
    }

    public static void i(String tag, String message, LogType logType) {
        log(Log.INFO, tag, message, logType);
    }

    public static void w(String tag, String message) {
        log(Log.WARN, tag, message, LogType.getDefault());
    }

    public static void w(String tag, String message, LogType logType) {
        log(Log.WARN, tag, message, logType);
    }

    public static void e(String tag, String message) {
        log(Log.ERROR, tag, message, LogType.getDefault());
    }

    public static void e(String tag, String message, LogType logType) {
        log(Log.ERROR, tag, message, logType);
    }

    private static void log(int priority, String tag, String message, LogType logType) {
        // Log.println rejects a null message, and callers pass exception messages that may be
        // null.
        String text = String.valueOf(message);
        String safeTag = tag != null ? tag : "AviOn";
        try {
            (logType != null ? logType : LogType.getDefault()).log(priority, safeTag, text);
        } catch (RuntimeException e) {
            // A failing destination (e.g. the file logger before the application exists) must
            // not break the caller: the line still reaches Logcat.
            Log.println(priority, safeTag, text);
        }
    }
}
