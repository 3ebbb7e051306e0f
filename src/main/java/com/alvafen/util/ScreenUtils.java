package com.alvafen.util;

import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

/**
 * Screen helpers: keeping the screen on and telling tablets from phones.
 */
public final class ScreenUtils {

    private ScreenUtils() {
    }

    /** Keeps the window's screen on (or lets it turn off); a null window is ignored. */
    public static void keepScreenON(String tag, Window window, boolean keepOn) {
        if (window == null) {
            return;
        }
        Log.d(tag, "keepScreenON: " + keepOn);
        if (keepOn) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /** True when the screen's smallest side is wider than the given size in dp. */
    public static boolean screenSizeBiggerThan(WindowManager windowManager, int dp) {
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        float smallestDp = Math.min(metrics.widthPixels, metrics.heightPixels) / metrics.density;
        return smallestDp > dp;
    }
}
