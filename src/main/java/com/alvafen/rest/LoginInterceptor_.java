/*
 * Keeps one LoginInterceptor for the whole process. The first getInstance_ call creates it with
 * the application context, with the view-change notifier cleared and then restored around that
 * step. Later calls return the stored object.
 */
package com.alvafen.rest;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class LoginInterceptor_
    extends LoginInterceptor
{

    private Context context_;

    private LoginInterceptor_(Context context) {
        context_ = context;
    }

    public static LoginInterceptor_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new LoginInterceptor_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private static LoginInterceptor_ instance_;

    private void init_() {
    }

}
