package com.alvafen.app.common;

import android.content.DialogInterface;

import com.alvafen.R;

/**
 * Asks the user to confirm an action (removing an item): a title, a text, the confirming button
 * and Cancel. The listener hears which button was pressed.
 */
public class ConfirmationDialog extends PromptDialog {

    public ConfirmationDialog() {
    }

    public void configure(DialogInterface.OnClickListener listener, int title, int message, int confirm) {
        configurePositiveNegative(listener, message, title, confirm, R.string.cancel);
    }
}
