/*
 * Subclass of RoundedImageViewWithShadow that layouts instantiate. Each constructor registers the
 * view as a listener on its own notifier. onFinishInflate inflates the layout into the view once
 * and notifies, and onViewChanged then binds imageView. build does the same for views created in
 * code.
 */
package com.alvafen.app.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.alvafen.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Generated subclass of RoundedImageViewWithShadow (an @EViewGroup): inflates
 * rounded_image_view_with_shadow into itself once and binds the image view. Layouts name this
 * class.
 */
public final class RoundedImageViewWithShadow_
    extends RoundedImageViewWithShadow
    implements HasViews, OnViewChangedListener
{
    /**
     * Guards against inflating twice, which would add a second copy of the layout's children.
     */
    private boolean alreadyInflated_ = false;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public RoundedImageViewWithShadow_(Context context) {
        super(context);
        init_();
    }

    public RoundedImageViewWithShadow_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public RoundedImageViewWithShadow_(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init_();
    }

    public static RoundedImageViewWithShadow build(Context context) {
        RoundedImageViewWithShadow_ instance = new RoundedImageViewWithShadow_(context);
        // A view created in code is not inflated from XML, so the framework never calls
        // onFinishInflate; build calls it so the layout exists and the image view is bound before
        // the instance is returned.
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.rounded_image_view_with_shadow, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Registration goes to whichever notifier is current, so this view's own is swapped in and
        // the previous one restored, leaving an enclosing notifier (such as an activity's during
        // its setup) unchanged.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public<T extends View> T internalFindViewById(int id) {
        // The cast is unchecked, so a view of the wrong type only fails where the result is
        // assigned.
        return ((T) findViewById(id));
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        this.imageView = hasViews.internalFindViewById(R.id.rounded_image);
    }
}
