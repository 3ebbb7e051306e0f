/*
 * Subclass of the adapter whose factory makes a new instance on each call and copies the given
 * context into the adapter's context field; rebind replaces that context.
 */
package com.alvafen.app.device.schedule;

import android.content.Context;

public final class ApplyScheduleOperableItemAdapter_
        extends ApplyScheduleOperableItemAdapter {

    private Context context_;

    private ApplyScheduleOperableItemAdapter_(Context context) {
        context_ = context;
        init_();
    }

    public static ApplyScheduleOperableItemAdapter_ getInstance_(Context context) {
        return new ApplyScheduleOperableItemAdapter_(context);
    }

    private void init_() {
        context = context_;
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
