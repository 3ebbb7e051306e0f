/*
 * Wires a row of the apply-schedule list. Each constructor registers the row with its own notifier
 * and fetches the permissions manager. The static build methods then call onFinishInflate
 * themselves, so a row made in code gets its layout and view fields just as one inflated from XML
 * does. onFinishInflate fills the row and fires the notifier, whose onViewChanged assigns the
 * child views to the inherited fields before the superclass's onFinishInflate runs.
 */
package com.alvafen.app.device.schedule;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.app.PermissionsManager_;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Inflates item_list_add_device into itself on the first onFinishInflate, binds its views and
 * injects its bean.
 */
public final class ApplyScheduleOperableItemItemView_
        extends ApplyScheduleOperableItemItemView
        implements HasViews, OnViewChangedListener {

    /**
     * Set on the first onFinishInflate; a later call skips inflation and notification, so the
     * layout's children are never added to the row a second time.
     */
    private boolean alreadyInflated_ = false;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public ApplyScheduleOperableItemItemView_(Context context) {
        super(context);
        init_();
    }

    public ApplyScheduleOperableItemItemView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public static ApplyScheduleOperableItemItemView build(Context context) {
        ApplyScheduleOperableItemItemView_ view_ = new ApplyScheduleOperableItemItemView_(context);
        // Called by hand because the framework calls onFinishInflate only for views inflated from
        // XML; without it the row would have no children and null view fields.
        view_.onFinishInflate();
        return view_;
    }

    public static ApplyScheduleOperableItemItemView build(Context context, AttributeSet attrs) {
        ApplyScheduleOperableItemItemView_ view_ = new ApplyScheduleOperableItemItemView_(context, attrs);
        view_.onFinishInflate();
        return view_;
    }

    private void init_() {
        // The row's notifier is current only while the row registers itself, then the previous one
        // is restored, so a notifier an enclosing activity or view has installed stays in place.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        permissionsManager = PermissionsManager_.getInstance_(getContext());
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
            // Inflates with this row as the root, attaching the layout's children directly to it.
            RelativeLayout.inflate(getContext(), R.layout.item_list_add_device, this);
            // Fires onViewChanged now, so the view fields are set before the superclass's
            // onFinishInflate, which can then use them.
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        bgLayout = hasViews.internalFindViewById(R.id.bg_layout);
        checkItem = ((CheckedTextView) hasViews.internalFindViewById(R.id.item_selected));
        itemName = ((TextView) hasViews.internalFindViewById(R.id.item_name));
        macAddress = ((TextView) hasViews.internalFindViewById(R.id.item_device_mac));
        imageView = ((ImageView) hasViews.internalFindViewById(R.id.item_device_thumbnail));
    }
}
