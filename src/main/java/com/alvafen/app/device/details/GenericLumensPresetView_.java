/*
 * Subclass of GenericLumensPresetView that inflates the generic_presets_lumens layout into itself
 * and binds its three preset buttons. Each constructor runs init_, which registers this view as a
 * listener on its own notifier. onFinishInflate then inflates the layout once and fires that
 * notifier, which calls onViewChanged to assign lmPreset1 to lmPreset3. The build factories call
 * onFinishInflate themselves, so a view built in code is bound the same way as one inflated from
 * XML.
 */
package com.alvafen.app.device.details;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.alvafen.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class GenericLumensPresetView_
        extends GenericLumensPresetView
        implements HasViews, OnViewChangedListener {

    /**
     * Guards against inflating twice when onFinishInflate runs more than once; a second inflate
     * would add a duplicate copy of the layout's children.
     */
    private boolean alreadyInflated_ = false;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public GenericLumensPresetView_(Context context) {
        super(context);
        init_();
    }

    public GenericLumensPresetView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public GenericLumensPresetView_(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init_();
    }

    public static GenericLumensPresetView build(Context context) {
        GenericLumensPresetView_ view_ = new GenericLumensPresetView_(context);
        view_.onFinishInflate();
        return view_;
    }

    public static GenericLumensPresetView build(Context context, AttributeSet attrs) {
        GenericLumensPresetView_ view_ = new GenericLumensPresetView_(context, attrs);
        view_.onFinishInflate();
        return view_;
    }

    public static GenericLumensPresetView build(Context context, AttributeSet attrs, int defStyleAttr) {
        GenericLumensPresetView_ view_ = new GenericLumensPresetView_(context, attrs, defStyleAttr);
        view_.onFinishInflate();
        return view_;
    }

    private void init_() {
        // replaceNotifier makes this view's notifier the current one, so that
        // registerOnViewChangedListener attaches to it. The previous notifier is then restored, so
        // an enclosing activity or view that is still being set up keeps its own.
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
            // Passing this as root adds the layout's children directly to this view.
            // notifyViewChanged must come after this, so the button lookups run once the children
            // exist.
            inflate(getContext(), R.layout.generic_presets_lumens, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        // The superclass hook runs on every call, including calls where inflation is skipped.
        super.onFinishInflate();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each result is cast to Button; if the layout lacks an id, the matching field is left
        // null.
        lmPreset1 = ((Button) hasViews.internalFindViewById(R.id.lm_preset_1));
        lmPreset2 = ((Button) hasViews.internalFindViewById(R.id.lm_preset_2));
        lmPreset3 = ((Button) hasViews.internalFindViewById(R.id.lm_preset_3));
    }
}
