/*
 * Subclass of ConnectionMessage that fills itself from the connection_message layout, binds
 * messageView and messageImage, and moves the display calls onto the main thread. Each constructor
 * registers this view with the view's own notifier. onFinishInflate, called by a layout inflater
 * or by build, inflates the layout once and fires that notifier, whose onViewChanged binds the
 * fields before the superclass's onFinishInflate runs. The show methods can be called from any
 * thread: each queues the superclass method on the UI thread with no delay and returns at once.
 */
package com.alvafen.app.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.alvafen.app.ble.Bridge.BLEBridge.LogicType;

import com.alvafen.R;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Generated subclass of ConnectionMessage (an @EViewGroup): inflates connection_message into itself once, binds the views
 * and runs the UI-thread methods on the main thread. Layouts name this class.
 */
public final class ConnectionMessage_
    extends ConnectionMessage
    implements HasViews, OnViewChangedListener
{
    /**
     * Keeps repeated onFinishInflate calls from adding a second copy of the layout.
     */
    private boolean alreadyInflated_ = false;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public ConnectionMessage_(Context context) {
        super(context);
        init_();
    }

    public ConnectionMessage_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public ConnectionMessage_(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init_();
    }

    /**
     * For code that creates the view directly: no inflater calls onFinishInflate then, so build
     * calls it to inflate and bind the views.
     */
    public static ConnectionMessage build(Context context) {
        ConnectionMessage_ instance = new ConnectionMessage_(context);
        instance.onFinishInflate();
        return instance;
    }

    public static ConnectionMessage build(Context context, AttributeSet attrs) {
        ConnectionMessage_ instance = new ConnectionMessage_(context, attrs);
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
            inflate(getContext(), R.layout.connection_message, this);
            // Binds the child views before super.onFinishInflate, so the superclass can already
            // use messageView and messageImage there.
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Swaps in this view's notifier only while registering, then restores the previous one, so
        // the registration goes to this instance's notifier and not to whichever one is current.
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
        // findViewById returns null for an id the layout lacks, so these fields can stay null.
        this.messageView = hasViews.internalFindViewById(R.id.messageView);
        this.messageImage = hasViews.internalFindViewById(R.id.messageImage);
    }

    @Override
    protected void showConnectionViaBle(final LogicType logicType) {
        // The superclass call runs later on the main thread, so the view has not changed yet when
        // this method returns.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                ConnectionMessage_.super.showConnectionViaBle(logicType);
            }
        }
        , 0L);
    }

    @Override
    protected void showConnectionViaRab() {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                ConnectionMessage_.super.showConnectionViaRab();
            }
        }
        , 0L);
    }

    @Override
    protected void showMessage() {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                ConnectionMessage_.super.showMessage();
            }
        }
        , 0L);
    }

    @Override
    public void showSceneAction(final boolean turnedOn) {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                ConnectionMessage_.super.showSceneAction(turnedOn);
            }
        }
        , 0L);
    }
}
