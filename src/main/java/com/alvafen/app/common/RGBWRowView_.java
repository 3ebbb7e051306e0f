package com.alvafen.app.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.alvafen.R;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Generated subclass of RGBWRowView (an @EViewGroup): inflates rgbw_row_view into itself once, binds the views
 * and runs the UI-thread methods on the main thread. Layouts name this class.
 */
public final class RGBWRowView_
    extends RGBWRowView
    implements HasViews, OnViewChangedListener
{
    private boolean alreadyInflated_ = false;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public RGBWRowView_(Context context) {
        super(context);
        init_();
    }

    public RGBWRowView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public RGBWRowView_(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init_();
    }

    public static RGBWRowView build(Context context) {
        RGBWRowView_ instance = new RGBWRowView_(context);
        instance.onFinishInflate();
        return instance;
    }

    public static RGBWRowView build(Context context, AttributeSet attrs) {
        RGBWRowView_ instance = new RGBWRowView_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    /**
     * The layout is inflated on the first call only; then the views are bound.
     */
    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.rgbw_row_view, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public<T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        this.colorSlider = hasViews.internalFindViewById(R.id.dimming_color);
        this.colorSliderContainer = hasViews.internalFindViewById(R.id.color_slider_container);
        this.colorValue = hasViews.internalFindViewById(R.id.color_value);
        this.colorName = hasViews.internalFindViewById(R.id.color_name);
        afterViews();
    }
}
