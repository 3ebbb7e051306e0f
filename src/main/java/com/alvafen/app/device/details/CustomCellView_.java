/*
 * Subclass of CustomCellView that inflates the row layout into itself, binds the child views by id
 * and then calls configure. Each constructor registers the view as a listener on its own notifier.
 * onFinishInflate inflates the layout once and fires that notifier, which leads into
 * onViewChanged. Views created in code should come from build, which calls onFinishInflate itself.
 */
package com.alvafen.app.device.details;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvafen.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class CustomCellView_
        extends CustomCellView
        implements HasViews, OnViewChangedListener {

    /**
     * Keeps the row layout from being inflated into this view more than once.
     */
    private boolean alreadyInflated_ = false;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public CustomCellView_(Context context) {
        super(context);
        init_();
    }

    public CustomCellView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public CustomCellView_(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init_();
    }

    /**
     * A view created in code gets no onFinishInflate from layout inflation, so build calls it here
     * to inflate and bind the children.
     */
    public static CustomCellView build(Context context) {
        CustomCellView_ view_ = new CustomCellView_(context);
        view_.onFinishInflate();
        return view_;
    }

    public static CustomCellView build(Context context, AttributeSet attrs) {
        CustomCellView_ view_ = new CustomCellView_(context, attrs);
        view_.onFinishInflate();
        return view_;
    }

    public static CustomCellView build(Context context, AttributeSet attrs, int defStyleAttr) {
        CustomCellView_ view_ = new CustomCellView_(context, attrs, defStyleAttr);
        view_.onFinishInflate();
        return view_;
    }

    private void init_() {
        // Swaps in this view's notifier so that the static register call attaches the listener to
        // it. It then restores the previous notifier, leaving any enclosing view's registration
        // untouched.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            // Adds the layout's children directly to this view.
            inflate(getContext(), R.layout.custom_cell_view, this);
            // Binding happens here, after the children exist, so every lookup in onViewChanged can
            // find its view.
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        labelTv = ((TextView) hasViews.internalFindViewById(R.id.cell_label));
        valueTv = ((TextView) hasViews.internalFindViewById(R.id.cell_value));
        arrowImage = ((ImageView) hasViews.internalFindViewById(R.id.cell_arrow));
        toggleSwitch = ((CompoundButton) hasViews.internalFindViewById(R.id.cell_toggle));
        checkImage = ((ImageView) hasViews.internalFindViewById(R.id.cell_check));
        colorSelectedView = hasViews.internalFindViewById(R.id.cell_color_selected);
        dividerView = hasViews.internalFindViewById(R.id.cell_divider);
        // Runs only after every field above is assigned, because configure uses these views
        // without null checks.
        configure();
    }
}
