/*
 * Gives ChangeErrorParser a stored context; each getInstance_ call builds a new instance, and
 * rebind swaps the context and reruns init_, which sets nothing.
 */
package com.alvafen.app.changes;

import android.content.Context;

public final class ChangeErrorParser_
    extends ChangeErrorParser
{

    private Context context_;

    private ChangeErrorParser_(Context context) {
        context_ = context;
        init_();
    }

    public static ChangeErrorParser_ getInstance_(Context context) {
        return new ChangeErrorParser_(context);
    }

    private void init_() {
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
