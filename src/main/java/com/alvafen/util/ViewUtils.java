/*
 * Converts dp sizes to pixels, and enables or disables whole view trees while fading the disabled
 * ones.
 */
package com.alvafen.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

/**
 * View helpers.
 */
public final class ViewUtils {

    private ViewUtils() {
    }

    public static int dpToPixels(Context context, int dp) {
        // A null context falls back to the system resources. For example, 16 dp at density 2.0
        // gives 32 px, rounded to the nearest pixel.
        Resources resources = context != null ? context.getResources() : Resources.getSystem();
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics()));
    }

    /** Enables or disables a view and all its children; a disabled view is drawn faded. */
    public static void enableDisableView(View view, boolean enabled) {
        if (view == null) {
            return;
        }
        view.setEnabled(enabled);
        view.setAlpha(enabled ? 1f : 0.4f);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // The recursion reaches every descendant, depth-first, and each one gets the same
            // enabled state and alpha.
            for (int i = 0; i < group.getChildCount(); i++) {
                enableDisableView(group.getChildAt(i), enabled);
            }
        }
    }
}
