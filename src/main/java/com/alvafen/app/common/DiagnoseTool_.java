/*
 * Holds one shared DiagnoseTool for the app, created on the first getInstance_ call.
 */
package com.alvafen.app.common;

import android.content.Context;

/**
 * Generated-style companion of DiagnoseTool (a singleton @EBean without injections).
 */
public final class DiagnoseTool_
    extends DiagnoseTool
{
    private Context context_;
    private static DiagnoseTool_ instance_;

    private DiagnoseTool_(Context context) {
        context_ = context;
    }

    public static DiagnoseTool_ getInstance_(Context context) {
        // The first call creates the instance with the application context, not the caller's;
        // later calls ignore their context and return the same object.
        if (instance_ == null) {
            instance_ = new DiagnoseTool_(context.getApplicationContext());
            instance_.init_();
        }
        return instance_;
    }

    private void init_() {
    }
}
