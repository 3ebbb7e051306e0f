/*
 * Lazily creates the single BridgeController on the application context and fills its session,
 * permissions manager and context before afterInject runs.
 */
package com.alvafen.app.ble.Bridge;

import android.content.Context;

import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.PermissionsManager_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class BridgeController_ extends BridgeController {
    private static BridgeController_ instance_;
    private Context context_;

    private BridgeController_(Context context) {
        context_ = context;
    }

    public static BridgeController_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new BridgeController_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        aviOnSession = AviOnSession_.getInstance_(context_);
        permissionsManager = PermissionsManager_.getInstance_(context_);
        // The context field comes from the application instance, not from the context passed to
        // getInstance_.
        context = AviOnApplication_.getInstance();
        // Runs last, so afterInject sees every field set above.
        afterInject();
    }
}
