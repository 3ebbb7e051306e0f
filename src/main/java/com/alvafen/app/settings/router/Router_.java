/*
 * Builds a Router whose membersRunner is looked up from a Context and whose inherited context
 * field is set to that same Context; each getInstance_ call creates a new object.
 */
package com.alvafen.app.settings.router;

import android.content.Context;

import com.alvafen.app.session.MembersRunner_;

public final class Router_
        extends Router {

    private Context appContext;

    private Router_(Context context) {
        appContext = context;
        init_();
    }

    public static Router_ getInstance_(Context context) {
        return new Router_(context);
    }

    private void init_() {
        membersRunner = MembersRunner_.getInstance_(appContext);
        context = appContext;
    }

    public void rebind(Context context) {
        appContext = context;
        init_();
    }

}
