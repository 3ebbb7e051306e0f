package com.alvafen.util;

import android.content.Context;

/**
 * Generated-style companion of PermissionsHelper (an @EBean without injections): each
 * getInstance_ call returns a new helper bound to the given context.
 */
public final class PermissionsHelper_
    extends PermissionsHelper
{
    private Context context_;

    private PermissionsHelper_(Context context) {
        context_ = context;
        init_();
    }

    public static PermissionsHelper_ getInstance_(Context context) {
        return new PermissionsHelper_(context);
    }

    private void init_() {
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }
}
