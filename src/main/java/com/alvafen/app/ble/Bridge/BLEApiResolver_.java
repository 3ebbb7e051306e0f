/*
 * Default-scope bean: getInstance_ builds a new resolver on every call and copies the given
 * context into its context field. rebind swaps that context but keeps any adapter already fetched,
 * because it does not call init().
 */
package com.alvafen.app.ble.Bridge;

import android.content.Context;

public final class BLEApiResolver_ extends BLEApiResolver {
    private Context context_;

    private BLEApiResolver_(Context context) {
        context_ = context;
        init_();
    }

    public static BLEApiResolver_ getInstance_(Context context) {
        return new BLEApiResolver_(context);
    }

    private void init_() {
        context = context_;
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }
}
