/*
 * Holds the single shared LoggingInterceptor. getInstance_ builds it on the first call with the
 * application context and returns that same object to every later caller. The view-change notifier
 * is set to null while the object is built and restored afterwards.
 */
package com.alvafen.rest;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class LoggingInterceptor_
    extends LoggingInterceptor
{

    private Context context_;

    private LoggingInterceptor_(Context context) {
        context_ = context;
    }

    public static LoggingInterceptor_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new LoggingInterceptor_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private static LoggingInterceptor_ instance_;

    private void init_() {
    }

}
