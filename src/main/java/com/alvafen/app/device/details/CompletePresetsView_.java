/*
 * Subclass of CompletePresetsView that fetches its collaborators and inflates its own content.
 * Each constructor calls init_, which briefly makes this view's notifier the current one so the
 * listener registration lands on it, then restores the earlier notifier. onFinishInflate inflates
 * complete_presets_view into this view once and fires the notifier, which makes onViewChanged bind
 * presetContainer. The build factories call onFinishInflate themselves, so views created in code
 * get the same setup as views inflated from XML.
 */
package com.alvafen.app.device.details;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.alvafen.R;
import com.alvafen.app.PermissionsManager_;
import com.alvafen.app.common.PresetManager_;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class CompletePresetsView_
        extends CompletePresetsView
        implements HasViews, OnViewChangedListener {

    /**
     * Makes inflation happen once even if onFinishInflate runs twice, for example once from build
     * and again from the framework.
     */
    private boolean alreadyInflated_ = false;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public CompletePresetsView_(Context context) {
        super(context);
        init_();
    }

    public CompletePresetsView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public CompletePresetsView_(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init_();
    }

    public static CompletePresetsView build(Context context) {
        CompletePresetsView_ view_ = new CompletePresetsView_(context);
        view_.onFinishInflate();
        return view_;
    }

    public static CompletePresetsView build(Context context, AttributeSet attrs) {
        CompletePresetsView_ view_ = new CompletePresetsView_(context, attrs);
        view_.onFinishInflate();
        return view_;
    }

    public static CompletePresetsView build(Context context, AttributeSet attrs, int defStyleAttr) {
        CompletePresetsView_ view_ = new CompletePresetsView_(context, attrs, defStyleAttr);
        view_.onFinishInflate();
        return view_;
    }

    private void init_() {
        // replaceNotifier returns the notifier that was current, and the registration on the next
        // line attaches to whichever notifier is now current.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        permissionsManager = PermissionsManager_.getInstance_(getContext());
        presetManager = PresetManager_.getInstance_(getContext());
        // Putting back the earlier notifier leaves the static current notifier as it was, so a
        // screen being set up around this view keeps its own registrations.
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
            inflate(getContext(), R.layout.complete_presets_view, this);
            // Must follow inflate so that presets_container exists when onViewChanged looks it up.
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        // Runs whether or not this call inflated anything.
        super.onFinishInflate();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Gives null if the inflated layout has no view with this id.
        presetContainer = ((LinearLayout) hasViews.internalFindViewById(R.id.presets_container));
    }
}
