/*
 * Subclass whose factory, getInstance_, builds a new adapter with the given context on each call;
 * rebind only stores the context, because init_ is empty.
 */
package com.alvafen.app.help;

import android.content.Context;

public final class HelpAdapter_
		extends HelpAdapter
{

    private Context context_;

    private HelpAdapter_(Context context) {
        super(context);
        context_ = context;
        init_();
    }

    public static HelpAdapter_ getInstance_(Context context) {
        return new HelpAdapter_(context);
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    private void init_() {
    }

}
