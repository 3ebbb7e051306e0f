package com.alvafen.app.common;

import android.content.Context;

/**
 * Generated-style companion of PresetManager (an @EBean without injections): each getInstance_ call
 * returns a new instance.
 */
public final class PresetManager_
    extends PresetManager
{
    private Context context_;

    private PresetManager_(Context context) {
        context_ = context;
        init_();
    }

    public static PresetManager_ getInstance_(Context context) {
        return new PresetManager_(context);
    }

    private void init_() {
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }
}
