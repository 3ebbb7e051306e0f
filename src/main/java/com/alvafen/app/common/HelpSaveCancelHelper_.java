package com.alvafen.app.common;

import android.content.Context;

/**
 * Generated-style companion of HelpSaveCancelHelper (an @EBean without injections): each getInstance_ call
 * returns a new helper.
 */
public final class HelpSaveCancelHelper_
    extends HelpSaveCancelHelper
{
    private Context context_;

    private HelpSaveCancelHelper_(Context context) {
        context_ = context;
        init_();
    }

    public static HelpSaveCancelHelper_ getInstance_(Context context) {
        return new HelpSaveCancelHelper_(context);
    }

    private void init_() {
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }
}
