package com.alvafen.utilities;

import android.app.Activity;
import android.content.Intent;

import androidx.core.app.NavUtils;

/**
 * Up navigation shared by the screens with a back arrow.
 */
public final class NavigationUtils {

    private NavigationUtils() {
    }

    /**
     * Goes to the parent declared in the manifest, bringing it to the top instead of starting a new
     * copy; a screen without a declared parent is just finished.
     */
    public static void navigateParent(Activity activity) {
        if (activity == null) {
            return;
        }
        Intent upIntent = NavUtils.getParentActivityIntent(activity);
        if (upIntent == null) {
            activity.finish();
            return;
        }
        upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        NavUtils.navigateUpTo(activity, upIntent);
    }
}
