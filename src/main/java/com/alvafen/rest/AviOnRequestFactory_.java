/*
 * Holds the single shared AviOnRequestFactory. The first getInstance_ call builds it with the
 * application context and copies that context into the inherited context field through init_.
 * Every later call returns the same object and ignores the context it is given.
 */
package com.alvafen.rest;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AviOnRequestFactory_
    extends AviOnRequestFactory
{

    private Context context_;

    private AviOnRequestFactory_(Context context) {
        context_ = context;
    }

    public static AviOnRequestFactory_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new AviOnRequestFactory_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private static AviOnRequestFactory_ instance_;

    private void init_() {
        context = context_;
    }

}
