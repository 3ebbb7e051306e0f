package com.alvafen.app.common;

import android.content.Context;

import com.alvafen.app.AviOnApplication_;

/**
 * Generated-style companion of DiscoverHelper (an @EBean): each getInstance_ call returns a new
 * helper with the application injected.
 */
public final class DiscoverHelper_
    extends DiscoverHelper
{
    private Context context_;

    private DiscoverHelper_(Context context) {
        context_ = context;
        init_();
    }

    public static DiscoverHelper_ getInstance_(Context context) {
        return new DiscoverHelper_(context);
    }

    private void init_() {
        this.application = AviOnApplication_.getInstance();
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }
}
