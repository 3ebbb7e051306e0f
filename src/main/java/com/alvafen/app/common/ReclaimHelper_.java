package com.alvafen.app.common;

import android.content.Context;

import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnNotificationsCenter_;

/**
 * Generated-style companion of ReclaimHelper (an @EBean): each getInstance_ call returns a new
 * helper with the application and the notifications center injected.
 */
public final class ReclaimHelper_
    extends ReclaimHelper
{
    private Context context_;

    private ReclaimHelper_(Context context) {
        context_ = context;
        init_();
    }

    public static ReclaimHelper_ getInstance_(Context context) {
        return new ReclaimHelper_(context);
    }

    private void init_() {
        this.app = AviOnApplication_.getInstance();
        this.aviOnNotificationsCenter = AviOnNotificationsCenter_.getInstance_(context_);
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }
}
