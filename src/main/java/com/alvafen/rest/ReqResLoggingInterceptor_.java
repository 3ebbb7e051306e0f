/*
 * Supplies one shared ReqResLoggingInterceptor. The first getInstance_ call builds it with the
 * application context, and init_ fills its inherited application and requestFactory fields from
 * their own shared instances. Later calls return the same object. Because requestFactory comes
 * from AviOnRequestFactory_.getInstance_, it is the same factory instance other callers obtain.
 */
package com.alvafen.rest;

import android.content.Context;

import com.alvafen.app.AviOnApplication_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ReqResLoggingInterceptor_
    extends ReqResLoggingInterceptor
{

    private Context context_;

    private ReqResLoggingInterceptor_(Context context) {
        context_ = context;
    }

    public static ReqResLoggingInterceptor_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new ReqResLoggingInterceptor_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private static ReqResLoggingInterceptor_ instance_;

    private void init_() {
        application = AviOnApplication_.getInstance();
        requestFactory = AviOnRequestFactory_.getInstance_(context_);
    }

}
