/*
 * Subclass of AlertDialog.Builder whose overridden setters return the subclass, so a chain such as
 * setTitle followed by setCustomView still compiles. A setter not overridden here returns the base
 * builder, and setCustomView can no longer be reached in that chain.
 */
package com.alvafen.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * An AlertDialog.Builder whose setters return the builder itself, with setCustomView to show a
 * view (usually a text field) with the dialog's margins.
 */
public class CustomDialogBuilder extends AlertDialog.Builder {

    public CustomDialogBuilder(Context context) {
        super(context);
    }

    @Override
    public CustomDialogBuilder setTitle(CharSequence title) {
        super.setTitle(title);
        return this;
    }

    @Override
    public CustomDialogBuilder setCustomTitle(View customTitleView) {
        super.setCustomTitle(customTitleView);
        return this;
    }

    @Override
    public CustomDialogBuilder setMessage(CharSequence message) {
        super.setMessage(message);
        return this;
    }

    @Override
    public CustomDialogBuilder setView(View view) {
        super.setView(view);
        return this;
    }

    /** Shows the view inside a frame with the dialog's side margins. */
    public CustomDialogBuilder setCustomView(View view) {
        // A new frame is made per call and the view is added to it, so the view must not already
        // have a parent, or addView throws IllegalStateException.
        FrameLayout frame = new FrameLayout(getContext());
        int margin = ViewUtils.dpToPixels(getContext(), 20);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = margin;
        params.rightMargin = margin;
        // The top margin is half the side margin in pixels, rounded down; there is no bottom
        // margin.
        params.topMargin = margin / 2;
        frame.addView(view, params);
        // The frame becomes the dialog's only view, and a later setView or setCustomView replaces
        // it.
        super.setView(frame);
        return this;
    }

    @Override
    public CustomDialogBuilder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
        super.setPositiveButton(text, listener);
        return this;
    }

    @Override
    public CustomDialogBuilder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
        super.setNegativeButton(text, listener);
        return this;
    }

    @Override
    public CustomDialogBuilder setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        super.setOnDismissListener(onDismissListener);
        return this;
    }
}
