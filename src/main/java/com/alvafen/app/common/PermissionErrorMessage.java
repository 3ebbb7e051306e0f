package com.alvafen.app.common;

import android.app.Activity;
import android.content.Context;

import com.alvafen.R;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

/**
 * Builds the alert shown when the user's role on the location lacks the permission an action
 * needs (for example ADMIN to change a speaker).
 */
@EBean
public class PermissionErrorMessage {

    @RootContext
    protected Context context;

    /**
     * @param permission the missing permission (PermissionsManager.Permission)
     * @param activity   the screen the alert is shown on
     */
    public PromptDialog build(Enum<?> permission, Activity activity) {
        Context ctx = activity != null ? activity : context;
        PromptDialog dialog = new PromptDialog();
        dialog.configure(null, ctx.getString(R.string.permission_error_message,
                permission.name().toLowerCase(java.util.Locale.US)), R.string.permission_error_title);
        return dialog;
    }
}
