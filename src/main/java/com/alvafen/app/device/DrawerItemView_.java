/*
 * Builds the drawer row view so that its child views are bound no matter how it is created. init_
 * registers the row with its own notifier, onFinishInflate inflates drawer_row the first time it
 * runs, and onViewChanged then fills the row's view fields.
 */
package com.alvafen.app.device;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.alvafen.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Inflates drawer_row into itself on the first onFinishInflate and binds the row's views.
 */
public final class DrawerItemView_
        extends DrawerItemView
        implements HasViews, OnViewChangedListener {

    private boolean alreadyInflated_ = false;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public DrawerItemView_(Context context) {
        super(context);
        init_();
    }

    public DrawerItemView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    /**
     * A view made in code never gets onFinishInflate from the framework, so build calls it
     * directly; without this, drawer_row would not be inflated and every row field would stay
     * null.
     */
    public static DrawerItemView build(Context context) {
        DrawerItemView_ view_ = new DrawerItemView_(context);
        view_.onFinishInflate();
        return view_;
    }

    public static DrawerItemView build(Context context, AttributeSet attrs) {
        DrawerItemView_ view_ = new DrawerItemView_(context, attrs);
        view_.onFinishInflate();
        return view_;
    }

    private void init_() {
        // The row's notifier is made current only long enough to register this listener, then the
        // previous notifier is restored, so other views' registrations are unaffected.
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
        // The flag stops a second call, from the framework or from build, from inflating
        // drawer_row into the row again and duplicating its children.
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            LinearLayout.inflate(getContext(), R.layout.drawer_row, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        rowText = ((TextView) hasViews.internalFindViewById(R.id.rowText));
        rowIcon = ((ImageView) hasViews.internalFindViewById(R.id.rowIcon));
        switchOption = ((SwitchCompat) hasViews.internalFindViewById(R.id.check_option));
        unreadIcon = ((ImageView) hasViews.internalFindViewById(R.id.unread_icon));
        topDivider = hasViews.internalFindViewById(R.id.top_divider);
        bottomDivider = hasViews.internalFindViewById(R.id.bottom_divider);
    }
}
