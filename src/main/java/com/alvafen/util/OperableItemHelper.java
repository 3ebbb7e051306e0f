/*
 * Shows alert dialogs built on PromptDialog. The one-button overloads pass R.string.ok as the
 * button text to the single-button showAlert, which sets the button label after configure. The
 * two-button variant passes both labels to configurePositiveNegative. In every variant the click
 * handler first dismisses the dialog and then runs only the action that matches the pressed
 * button. A null FragmentManager shows nothing and runs no action.
 */
package com.alvafen.util;

import android.content.Context;
import android.content.DialogInterface;

import androidx.fragment.app.FragmentManager;

import com.alvafen.R;
import com.alvafen.app.common.PromptDialog;
import com.alvafen.domain.OperableItem;

/**
 * Alerts shown about an item: a message with a title and up to two buttons, each running its
 * action (if any) and closing the alert.
 */
public final class OperableItemHelper {

    /**
     * Used as the fragment tag in dialog.show, so every alert from this helper shares the same
     * tag.
     */
    private static final String TAG = OperableItemHelper.class.getSimpleName();

    private OperableItemHelper() {
    }

    public static void showAlert(FragmentManager fragmentManager, String message, int title) {
        showAlert(fragmentManager, message, title, R.string.ok, null);
    }

    public static void showAlert(FragmentManager fragmentManager, String message, int title, Runnable onOk) {
        showAlert(fragmentManager, message, title, R.string.ok, onOk);
    }

    public static void showAlert(FragmentManager fragmentManager, String message, int title, int positive,
            Runnable positiveAction) {
        if (fragmentManager == null) {
            return;
        }
        final PromptDialog dialog = new PromptDialog();
        dialog.configure((d, which) -> {
            dialog.dismiss();
            // Any other button value, or a null action, only closes the dialog.
            if (which == DialogInterface.BUTTON_POSITIVE && positiveAction != null) {
                positiveAction.run();
            }
        }, message, title);
        dialog.setPositiveText(positive);
        dialog.show(fragmentManager, TAG);
    }

    public static void showAlert(FragmentManager fragmentManager, String message, int title, int positive,
            int negative, Runnable positiveAction, Runnable negativeAction) {
        if (fragmentManager == null) {
            return;
        }
        final PromptDialog dialog = new PromptDialog();
        dialog.configurePositiveNegative((d, which) -> {
            dialog.dismiss();
            if (which == DialogInterface.BUTTON_POSITIVE && positiveAction != null) {
                positiveAction.run();
            } else if (which == DialogInterface.BUTTON_NEGATIVE && negativeAction != null) {
                negativeAction.run();
            }
        }, message, title, positive, negative);
        dialog.show(fragmentManager, TAG);
    }

    /**
     * Scenes for a device that cannot be a scene member: the user is told that its firmware must be
     * updated first.
     */
    public static void startScenes(Context context, FragmentManager fragmentManager, OperableItem item) {
        // The item's name is formatted into the message, so context and item must be non-null; the
        // alert gets the default OK button and no action.
        showAlert(fragmentManager, context.getString(R.string.scenes_not_supported_message, item.getName()),
                R.string.scenes_not_supported_title);
    }
}
