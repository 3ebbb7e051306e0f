/*
 * Log destinations, each constant with its own log method. LOCAL writes only to Logcat. SERVER,
 * the default, also sends the line to Crashlytics and, for an authenticated user whose credentials
 * have logging turned on, to the file logger.
 */
package com.alvafen.app.logger;

import android.util.Log;

import com.alvafen.app.AviOnApplication;
import com.alvafen.domain.User;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public enum LogType {
    LOCAL {
        @Override
        public void log(int priority, String tag, String message) {
            Log.println(priority, tag, message);
        }
    },

    SERVER {
        @Override
        public void log(int priority, String tag, String message) {
            FirebaseCrashlytics.getInstance().log("(" + priority + ")" + "(" + tag + ") : " + message);
            // Still writing to Logcat too
            Log.println(priority, tag, message);

            // The checks run left to right, so getCredentials is called only for an authenticated
            // user and isLoggingActive only on non-null credentials.
            if (User.isAuthenticated() &&
                    User.getInstance().getCredentials() != null &&
                    User.getInstance().getCredentials().isLoggingActive()) {
                FileLoggerExecutor filelogger = FileLoggerExecutor_.getInstance_(AviOnApplication.getInstance());
                filelogger.log(priority, tag, message);
            }
        }
    };

    public static LogType getDefault() {
        return SERVER;
    }

    public abstract void log(int priority, String tag, String message);
}
