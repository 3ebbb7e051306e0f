/*
 * Subclass of PermissionErrorMessage that copies the Context given to its constructor into the
 * inherited context field. getInstance_ returns a new instance on every call, and rebind replaces
 * the context later.
 */
package com.alvafen.app.settings.activity;

import android.content.Context;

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
