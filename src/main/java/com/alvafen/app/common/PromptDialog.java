/*
 * Holds the alert's contents in fields and builds the AlertDialog from them only when the fragment
 * creates its dialog. Every configure method first calls reset, so it replaces the whole previous
 * setup, including the listener; setPositiveText therefore has to come after the configure call to
 * take effect. Text given as a string wins over a resource id, and an id of 0 means that part is
 * absent. onCreateDialog reads the texts through getTitleText and getMessageText, adds only the
 * buttons that have text, and gives them one shared click listener.
 */
package com.alvafen.app.common;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.alvafen.R;
import com.alvafen.util.ViewUtils;

/**
 * The app's alert: a title, a message (or a text field, with or without a message above it) and
 * up to three buttons. Configure it with one of the configure* methods, then show it. Each button
 * calls the listener with DialogInterface.BUTTON_POSITIVE/NEUTRAL/NEGATIVE and closes the dialog;
 * without a listener the buttons just close it.
 */
public class PromptDialog extends DialogFragment {

    /**
     * Called with the button's constant before the dialog is dismissed; when null, the buttons
     * only close the dialog.
     */
    private DialogInterface.OnClickListener listener;
    /**
     * Each text has a string form and a resource form: the string is used when non-null, otherwise
     * the resource id when non-zero.
     */
    private CharSequence title;
    private int titleRes;
    private CharSequence message;
    private int messageRes;
    private CharSequence positive;
    private int positiveRes;
    /**
     * Only the six-argument configure sets a neutral button; every other configure leaves this at
     * 0, so no neutral button is shown.
     */
    private int neutralRes;
    private int negativeRes;
    /**
     * When set, it replaces the plain message: onCreateDialog shows it below the message inside
     * wrapCustomView.
     */
    private EditText customView;

    /**
     * Public no-argument constructor, which the fragment system needs to recreate a
     * DialogFragment.
     */
    public PromptDialog() {
    }

    // Configuration //////////////////////////////////////////////////////////////////////////////

    public void configure(DialogInterface.OnClickListener listener, String message, int title) {
        // reset clears every earlier setting before this call's values are applied; for example, a
        // negative button left by an earlier configurePositiveNegative disappears.
        reset(listener);
        this.message = message;
        this.titleRes = title;
        this.positiveRes = R.string.ok;
    }

    public void configure(DialogInterface.OnClickListener listener, String message, String title) {
        reset(listener);
        this.message = message;
        this.title = title;
        this.positiveRes = R.string.ok;
    }

    public void configure(DialogInterface.OnClickListener listener, int message, int title, int positive,
            int neutral, int negative) {
        reset(listener);
        this.messageRes = message;
        this.titleRes = title;
        this.positiveRes = positive;
        this.neutralRes = neutral;
        this.negativeRes = negative;
    }

    public void configurePositiveNegative(DialogInterface.OnClickListener listener, int message, int title,
            int positive, int negative) {
        reset(listener);
        this.messageRes = message;
        this.titleRes = title;
        this.positiveRes = positive;
        this.negativeRes = negative;
    }

    public void configurePositiveNegative(DialogInterface.OnClickListener listener, String message, int title,
            int positive, int negative) {
        reset(listener);
        this.message = message;
        this.titleRes = title;
        this.positiveRes = positive;
        this.negativeRes = negative;
    }

    /** A text field under a message, with an OK button. */
    public void configureOkCustomViewWithMessage(String title, String message, EditText editText,
            DialogInterface.OnClickListener listener) {
        reset(listener);
        this.title = title;
        this.message = message;
        this.customView = editText;
        this.positiveRes = R.string.ok;
        this.negativeRes = R.string.cancel;
    }

    /** A text field with an OK button. */
    public void configureOkCustomView(String title, EditText editText, DialogInterface.OnClickListener listener) {
        reset(listener);
        this.title = title;
        this.customView = editText;
        this.positiveRes = R.string.ok;
        this.negativeRes = R.string.cancel;
    }

    public void configureOk(int title, int message) {
        reset(null);
        this.titleRes = title;
        this.messageRes = message;
        this.positiveRes = R.string.ok;
    }

    public void configureOkNoTitle(String message) {
        reset(null);
        this.message = message;
        this.positiveRes = R.string.ok;
    }

    public void configureOkCancel(int title, int message, DialogInterface.OnClickListener listener) {
        reset(listener);
        this.titleRes = title;
        this.messageRes = message;
        this.positiveRes = R.string.ok;
        this.negativeRes = R.string.cancel;
    }

    public void configurePositiveCancel(int title, int message, int positive, DialogInterface.OnClickListener listener) {
        reset(listener);
        this.titleRes = title;
        this.messageRes = message;
        this.positiveRes = positive;
        this.negativeRes = R.string.cancel;
    }

    /** Replaces the text of the positive button. */
    public void setPositiveText(int positive) {
        // Clears the string form so the resource id is shown. The string setter below does not
        // clear positiveRes, but its text wins anyway.
        this.positiveRes = positive;
        this.positive = null;
    }

    public void setPositiveText(CharSequence positive) {
        this.positive = positive;
    }

    private void reset(DialogInterface.OnClickListener listener) {
        this.listener = listener;
        this.title = null;
        this.titleRes = 0;
        this.message = null;
        this.messageRes = 0;
        this.positive = null;
        this.positiveRes = 0;
        this.neutralRes = 0;
        this.negativeRes = 0;
        this.customView = null;
    }

    // Accessors (what is shown) ///////////////////////////////////////////////////////////////////

    public CharSequence getTitleText() {
        // Resource ids are resolved only while the fragment is added. Before the dialog is shown,
        // configureOk(title, message) gives null here, because only ids were stored.
        return title != null ? title : (titleRes != 0 && isAdded() ? getString(titleRes) : null);
    }

    public CharSequence getMessageText() {
        return message != null ? message : (messageRes != 0 && isAdded() ? getString(messageRes) : null);
    }

    // Dialog /////////////////////////////////////////////////////////////////////////////////////

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        CharSequence titleText = getTitleText();
        if (titleText != null) {
            builder.setTitle(titleText);
        }
        CharSequence messageText = getMessageText();
        if (customView != null) {
            builder.setView(wrapCustomView(messageText));
        } else if (messageText != null) {
            builder.setMessage(messageText);
        }
        // One listener for all buttons: the caller's listener first learns which button was
        // pressed, then the dialog is dismissed in every case.
        DialogInterface.OnClickListener clickListener = (dialog, which) -> {
            if (listener != null) {
                listener.onClick(dialog, which);
            }
            dialog.dismiss();
        };
        // A string positive text overrides positiveRes; with neither set, the dialog has no
        // positive button.
        if (positive != null) {
            builder.setPositiveButton(positive, clickListener);
        } else if (positiveRes != 0) {
            builder.setPositiveButton(positiveRes, clickListener);
        }
        if (neutralRes != 0) {
            builder.setNeutralButton(neutralRes, clickListener);
        }
        if (negativeRes != 0) {
            builder.setNegativeButton(negativeRes, clickListener);
        }
        AlertDialog dialog = builder.create();
        // Touching outside closes the dialog only when the fragment's cancelable flag is on.
        dialog.setCanceledOnTouchOutside(isCancelable());
        return dialog;
    }

    private LinearLayout wrapCustomView(CharSequence messageText) {
        LinearLayout container = new LinearLayout(requireContext());
        container.setOrientation(LinearLayout.VERTICAL);
        // Example: if dpToPixels returns 60 for 20 dp, the padding is 60 on the left and right, 30
        // on top (integer half) and 0 at the bottom.
        int margin = ViewUtils.dpToPixels(requireContext(), 20);
        container.setPadding(margin, margin / 2, margin, 0);
        if (messageText != null) {
            TextView messageView = new TextView(requireContext());
            messageView.setText(messageText);
            container.addView(messageView, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // A view can have only one parent, and adding a view that already has one throws.
        // Detaching it first lets onCreateDialog run again with the same EditText, for example
        // after the dialog is recreated.
        if (customView.getParent() instanceof ViewGroup) {
            ((ViewGroup) customView.getParent()).removeView(customView);
        }
        container.addView(customView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return container;
    }
}
