/*
 * Singleton holder. The first getInstance_ call builds the solver on the application context, and
 * later calls return that same instance whatever context they pass.
 */
package com.alvafen.app.ble.Bridge;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class BLEIssuesSolver_ extends BLEIssuesSolver {
    private static BLEIssuesSolver_ instance_;
    private Context context_;

    private BLEIssuesSolver_(Context context) {
        context_ = context;
    }

    public static BLEIssuesSolver_ getInstance_(Context context) {
        if (instance_ == null) {
            // The current view notifier is set to null while the bean is built and put back
            // afterwards, so construction registers nothing with it.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new BLEIssuesSolver_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        context = context_;
    }
}
