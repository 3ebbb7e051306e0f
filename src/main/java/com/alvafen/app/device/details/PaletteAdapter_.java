/*
 * Subclass of PaletteAdapter that can only be built through getInstance_, which stores the Context
 * and copies it into the inherited context field; rebind does the same with a new Context.
 */
package com.alvafen.app.device.details;

import android.content.Context;

public final class PaletteAdapter_
        extends PaletteAdapter {

    private Context context_;

    private PaletteAdapter_(Context context) {
        context_ = context;
        init_();
    }

    public static PaletteAdapter_ getInstance_(Context context) {
        return new PaletteAdapter_(context);
    }

    private void init_() {
        context = context_;
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }
}
