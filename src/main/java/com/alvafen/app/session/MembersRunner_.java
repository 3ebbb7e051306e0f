package com.alvafen.app.session;

import android.content.Context;

/**
 * A new runner for every getInstance_ call, on the given context.
 */
public final class MembersRunner_ extends MembersRunner {

    private Context context_;

    private MembersRunner_(Context context) {
        context_ = context;
        init_();
    }

    public static MembersRunner_ getInstance_(Context context) {
        return new MembersRunner_(context);
    }

    private void init_() {
        context = context_;
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }
}
