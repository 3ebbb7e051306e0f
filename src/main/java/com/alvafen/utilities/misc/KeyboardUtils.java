/*
 * Hides or shows the soft keyboard for a view through InputMethodManager, or asks a dialog's
 * window to open the keyboard when it appears. Null arguments are ignored, and a missing
 * InputMethodManager skips the call.
 */
package com.alvafen.utilities.misc;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

/**
 * Shows and hides the soft keyboard.
 */
public final class KeyboardUtils {

    private KeyboardUtils() {
    }

    public static void dismissKeyboard(Context context, View view) {
        if (context == null || view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // The view only identifies its window through the window token; flag 0 sets no special
            // hiding conditions.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void showKeyboard(Context context, View view) {
        if (context == null || view == null) {
            return;
        }
        // The view takes focus first because showSoftInput opens the keyboard for the view that
        // receives input. SHOW_IMPLICIT is only a request, and the system may decline it.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /** Opens the keyboard together with a dialog that holds a text field. */
    public static void showKeyboard(Dialog dialog) {
        if (dialog == null) {
            return;
        }
        Window window = dialog.getWindow();
        if (window != null) {
            // The flag is stored on the window and applies when the dialog window gains focus; a
            // dialog without a window is skipped.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }
}
