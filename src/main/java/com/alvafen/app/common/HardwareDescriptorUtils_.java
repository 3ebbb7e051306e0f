package com.alvafen.app.common;

import android.content.Context;

/**
 * Generated-style companion of HardwareDescriptorUtils (an @EBean without injections): each
 * getInstance_ call returns a new instance.
 */
public final class HardwareDescriptorUtils_
    extends HardwareDescriptorUtils
{
    private Context context_;

    private HardwareDescriptorUtils_(Context context) {
        context_ = context;
        init_();
    }

    public static HardwareDescriptorUtils_ getInstance_(Context context) {
        return new HardwareDescriptorUtils_(context);
    }

    private void init_() {
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }
}
