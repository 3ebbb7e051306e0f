/*
 * Builds the row view for the add-device list in two stages: the constructors load two strings and
 * the permissions bean into the base class fields, and the first onFinishInflate puts the layout
 * into the view and fills the view fields through the notifier. The build factories create the
 * view in code and call onFinishInflate themselves, so a row made without XML is still filled
 * before use.
 */
package com.alvafen.app.device.add;

import android.content.Context;
import android.content.res.Resources;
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
 * injects its strings and beans.
 */
public final class AddNewDeviceItemView_
        extends AddNewDeviceItemView
        implements HasViews, OnViewChangedListener {

    /**
     * Set on the first onFinishInflate, so a second call, whether from XML inflation or from
     * build, does not add the layout twice.
     */
    private boolean alreadyInflated_ = false;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public AddNewDeviceItemView_(Context context) {
        super(context);
        init_();
    }

    public AddNewDeviceItemView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    /**
     * Calls onFinishInflate by hand because a view created with new is not inflated from XML, so
     * the framework would never call it and the view fields would stay null.
     */
    public static AddNewDeviceItemView build(Context context) {
        AddNewDeviceItemView_ view_ = new AddNewDeviceItemView_(context);
        view_.onFinishInflate();
        return view_;
    }

    public static AddNewDeviceItemView build(Context context, AttributeSet attrs) {
        AddNewDeviceItemView_ view_ = new AddNewDeviceItemView_(context, attrs);
        view_.onFinishInflate();
        return view_;
    }

    private void init_() {
        // Makes this view's notifier current while registering, so the listener lands on
        // onViewChangedNotifier_ and not on another object's notifier; the previous one is put
        // back at the end.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        Resources resources_ = getContext().getResources();
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        tapToStart = resources_.getString(R.string.tap_to_start);
        tapToAdd = resources_.getString(R.string.tap_to_add);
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
            RelativeLayout.inflate(getContext(), R.layout.item_list_add_device, this);
            // Fires only after the layout's children exist, so the lookups in onViewChanged run
            // against the inflated views.
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        bgLayout = hasViews.internalFindViewById(R.id.bg_layout);
        itemName = ((TextView) hasViews.internalFindViewById(R.id.item_name));
        itemAction = ((TextView) hasViews.internalFindViewById(R.id.item_action));
        imageView = ((ImageView) hasViews.internalFindViewById(R.id.item_device_thumbnail));
        checkItem = ((CheckedTextView) hasViews.internalFindViewById(R.id.item_selected));
        macAddress = ((TextView) hasViews.internalFindViewById(R.id.item_device_mac));
    }
}
