/*
 * Provides one shared MyAuthInterceptor. getInstance_ creates it lazily with the application
 * context, clearing and then restoring the view-change notifier around construction. It hands back
 * the stored object on every later call.
 */
package com.alvafen.rest;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MyAuthInterceptor_
    extends MyAuthInterceptor
{

    private Context context_;

    private MyAuthInterceptor_(Context context) {
        context_ = context;
    }

    public static MyAuthInterceptor_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new MyAuthInterceptor_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private static MyAuthInterceptor_ instance_;

    private void init_() {
    }

}
