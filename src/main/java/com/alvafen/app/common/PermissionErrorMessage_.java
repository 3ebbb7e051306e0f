package com.alvafen.app.common;

import android.content.Context;

/**
 * Generated-style companion of PermissionErrorMessage: created with its context (the callers use
 * the constructor), which it keeps as the bean's root context.
 */
public final class PermissionErrorMessage_
    extends PermissionErrorMessage
{
    private Context context_;

    public PermissionErrorMessage_(Context context) {
        context_ = context;
        init_();
    }

    public static PermissionErrorMessage_ getInstance_(Context context) {
        return new PermissionErrorMessage_(context);
    }

    private void init_() {
        this.context = context_;
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }
}
