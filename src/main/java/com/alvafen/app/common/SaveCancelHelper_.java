package com.alvafen.app.common;

import android.content.Context;

/**
 * Generated-style companion of SaveCancelHelper (an @EBean without injections): each getInstance_ call
 * returns a new helper.
 */
public final class SaveCancelHelper_
    extends SaveCancelHelper
{
    private Context context_;

    private SaveCancelHelper_(Context context) {
        context_ = context;
        init_();
    }

    public static SaveCancelHelper_ getInstance_(Context context) {
        return new SaveCancelHelper_(context);
    }

    private void init_() {
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }
}
