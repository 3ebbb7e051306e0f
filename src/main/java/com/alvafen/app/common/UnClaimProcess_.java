/*
 * Subclass that supplies UnClaimProcess with its session, notifications center and context,
 * resolving both beans from the Context it is given.
 */
package com.alvafen.app.common;

import android.content.Context;

import com.alvafen.app.AviOnNotificationsCenter_;
import com.alvafen.app.AviOnSession_;

public final class UnClaimProcess_<T extends com.alvafen.domain.Item & com.alvafen.domain.HardwareDescriptorable>
    extends UnClaimProcess<T>
{

    private Context context_;

    private UnClaimProcess_(Context context) {
        context_ = context;
        init_();
    }

    /**
     * Each call builds a new, separate process instance.
     */
    public static <T extends com.alvafen.domain.Item & com.alvafen.domain.HardwareDescriptorable> UnClaimProcess_<T> getInstance_(Context context) {
        return new UnClaimProcess_<T>(context);
    }

    private void init_() {
        session = AviOnSession_.getInstance_(context_);
        aviOnNotificationsCenter = AviOnNotificationsCenter_.getInstance_(context_);
        context = context_;
    }

    /**
     * Swaps in the new context and resolves the session and notifications center again from it.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
