/*
 * Lazily creates one shared ProductsSerializer_ bound to the application context; init_ has no
 * fields to inject.
 */
package com.alvafen.persistence;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ProductsSerializer_
    extends ProductsSerializer
{

    private Context context_;
    private static ProductsSerializer_ instance_;

    private ProductsSerializer_(Context context) {
        context_ = context;
    }

    /**
     * The first call's application context is kept, and later calls return that instance.
     */
    public static ProductsSerializer_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new ProductsSerializer_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
    }

}
