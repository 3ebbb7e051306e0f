/*
 * Builds SunConfigurationHelper objects and sets their application field from the application
 * singleton in init_. Each getInstance_ call makes a new object. rebind swaps in another context
 * and runs init_ again.
 */
package com.alvafen.app.device.schedule;

import android.content.Context;

import com.alvafen.app.AviOnApplication_;

public final class SunConfigurationHelper_
        extends SunConfigurationHelper {

    private Context context_;

    private SunConfigurationHelper_(Context context) {
        context_ = context;
        init_();
    }

    public static SunConfigurationHelper_ getInstance_(Context context) {
        return new SunConfigurationHelper_(context);
    }

    private void init_() {
        this.application = AviOnApplication_.getInstance();
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }
}
