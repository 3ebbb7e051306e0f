/*
 * Builds the UserMessage view from code or from a layout, fills it from user_message_layout, binds
 * its child views and buttons, and moves its show and dismiss calls onto the main thread. Each
 * constructor registers this view with its own change notifier. The first onFinishInflate inflates
 * the layout and fires that notifier, which calls onViewChanged to set the view fields and click
 * handlers. After that, each overridden show or dismiss call is posted to the main thread and runs
 * the superclass's version there, so the change lands after the call returns.
 */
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
 * Generated subclass of UserMessage (an @EViewGroup): inflates user_message_layout into itself once, binds the views and click handlers
 * and runs the UI-thread methods on the main thread. Layouts name this class.
 */
public final class UserMessage_
    extends UserMessage
    implements HasViews, OnViewChangedListener
{
    /**
     * Set on the first onFinishInflate so later calls do not inflate the layout again and add a
     * second set of children.
     */
    private boolean alreadyInflated_ = false;
    /**
     * Holds this view's listener (itself) until onFinishInflate fires it, once the layout's
     * children exist.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    /**
     * Each constructor only registers the view with its notifier; no child views are bound until
     * onFinishInflate runs.
     */
    public UserMessage_(Context context) {
        super(context);
        init_();
    }

    public UserMessage_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public UserMessage_(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init_();
    }

    /**
     * Constructing a view in code does not make the framework call onFinishInflate, so build calls
     * it to inflate and bind before handing the view out.
     */
    public static UserMessage build(Context context) {
        UserMessage_ instance = new UserMessage_(context);
        instance.onFinishInflate();
        return instance;
    }

    /**
     * Same as the one-argument build, with the XML attributes passed on to the superclass.
     */
    public static UserMessage build(Context context, AttributeSet attrs) {
        UserMessage_ instance = new UserMessage_(context, attrs);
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
            inflate(getContext(), R.layout.user_message_layout, this);
            // Runs onViewChanged right after inflation, so the view fields and click handlers are
            // set before super.onFinishInflate runs.
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // replaceNotifier makes this view's notifier the current one so the registration lands in
        // it; putting the previous one back lets a view being built around this one keep its own
        // listeners.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    /**
     * Unchecked cast: a wrong target type fails with a ClassCastException where the result is
     * assigned, not here, and an id missing from the layout gives null.
     */
    @Override
    public<T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Any id missing from user_message_layout leaves its field null; these assignments do no
        // null checks, unlike the click bindings below.
        this.progress = hasViews.internalFindViewById(R.id.progress);
        this.titleImage = hasViews.internalFindViewById(R.id.titleImage);
        this.messageImage = hasViews.internalFindViewById(R.id.messageImage);
        this.titleLayout = hasViews.internalFindViewById(R.id.titleLayout);
        this.titleView = hasViews.internalFindViewById(R.id.titleView);
        this.dismissButton = hasViews.internalFindViewById(R.id.dismissButton);
        this.actionButton = hasViews.internalFindViewById(R.id.actionButton);
        this.retryButton = hasViews.internalFindViewById(R.id.retryButton);
        this.messageView = hasViews.internalFindViewById(R.id.messageView);
        {
            View view = hasViews.internalFindViewById(R.id.dismissButton);
            if (view!= null) {
                // Goes through this class's dismiss, so the superclass's dismiss runs on a later
                // main-thread turn rather than inside the click.
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        UserMessage_.this.dismiss();
                    }
                }
                );
            }
        }
        {
            View view = hasViews.internalFindViewById(R.id.retryButton);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // retry has no override in this class, so it runs at once inside the click
                        // on the main thread.
                        UserMessage_.this.retry();
                    }
                }
                );
            }
        }
    }

    /**
     * Each override below queues the superclass's method on the main thread with no delay and
     * returns at once; the view changes only when that task runs, so code that reads the view
     * right after the call still sees the old state.
     */
    @Override
    public void dismiss() {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                UserMessage_.super.dismiss();
            }
        }
        , 0L);
    }

    /**
     * Tasks posted with no delay run in the order they were posted, so show calls made one after
     * another from one thread reach the superclass in that same order.
     */
    @Override
    public void showReadingValuesSpinner() {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                UserMessage_.super.showReadingValuesSpinner();
            }
        }
        , 0L);
    }

    @Override
    public void showReadingFailMessage() {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                UserMessage_.super.showReadingFailMessage();
            }
        }
        , 0L);
    }

    /**
     * The listener is captured by the queued task and handed to the superclass unchanged when the
     * task runs on the main thread.
     */
    @Override
    public void showCouldNotConnectToDevice(final View.OnClickListener retryListener) {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                UserMessage_.super.showCouldNotConnectToDevice(retryListener);
            }
        }
        , 0L);
    }

    @Override
    public void showAddBackTheDevice(final View.OnClickListener addDeviceListener) {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                UserMessage_.super.showAddBackTheDevice(addDeviceListener);
            }
        }
        , 0L);
    }

    /**
     * names is passed through exactly as given; this override does nothing with it except forward
     * it.
     */
    @Override
    public void showDeviceRestored(final String names) {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                UserMessage_.super.showDeviceRestored(names);
            }
        }
        , 0L);
    }

    @Override
    public void showDevicesResetAndRestored(final String names, final View.OnClickListener addDevicesListener) {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                UserMessage_.super.showDevicesResetAndRestored(names, addDevicesListener);
            }
        }
        , 0L);
    }

    @Override
    public void showDeviceReset(final View.OnClickListener addDevicesListener) {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                UserMessage_.super.showDeviceReset(addDevicesListener);
            }
        }
        , 0L);
    }

    @Override
    public void showReachingDevice() {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                UserMessage_.super.showReachingDevice();
            }
        }
        , 0L);
    }

    @Override
    public void showReachedPleaseWait() {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                UserMessage_.super.showReachedPleaseWait();
            }
        }
        , 0L);
    }

    @Override
    public void showScanningForMissingDevices() {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                UserMessage_.super.showScanningForMissingDevices();
            }
        }
        , 0L);
    }

    @Override
    public void showRestoringPleaseWait() {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                UserMessage_.super.showRestoringPleaseWait();
            }
        }
        , 0L);
    }

    @Override
    public void showStandaloneSensorCannotSaveByRAB() {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                UserMessage_.super.showStandaloneSensorCannotSaveByRAB();
            }
        }
        , 0L);
    }

    @Override
    public void showStandaloneSensorUnsavedChanges() {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                UserMessage_.super.showStandaloneSensorUnsavedChanges();
            }
        }
        , 0L);
    }

    @Override
    public void showSafeModeDetail() {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                UserMessage_.super.showSafeModeDetail();
            }
        }
        , 0L);
    }

    @Override
    public void showReachingSpeaker() {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                UserMessage_.super.showReachingSpeaker();
            }
        }
        , 0L);
    }

    /**
     * scanAgainListener reaches the superclass only when the queued task runs, so it is not
     * attached yet when this method returns.
     */
    @Override
    public void showNoDevicesFound(final View.OnClickListener scanAgainListener) {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                UserMessage_.super.showNoDevicesFound(scanAgainListener);
            }
        }
        , 0L);
    }

    @Override
    public void showSafeModeUnavailable() {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                UserMessage_.super.showSafeModeUnavailable();
            }
        }
        , 0L);
    }

    @Override
    public void showBluetoothPairing() {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                UserMessage_.super.showBluetoothPairing();
            }
        }
        , 0L);
    }

    @Override
    public void showBluetoothPairingThroughRAB() {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                UserMessage_.super.showBluetoothPairingThroughRAB();
            }
        }
        , 0L);
    }

    @Override
    public void showSpeakerOutOfReach() {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                UserMessage_.super.showSpeakerOutOfReach();
            }
        }
        , 0L);
    }

    @Override
    public void showCannotReadSpeakerStatus() {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                UserMessage_.super.showCannotReadSpeakerStatus();
            }
        }
        , 0L);
    }

    /**
     * As with the other overrides, code that follows this call must not expect the new message to
     * be showing already.
     */
    @Override
    public void showDeviceScannedAndNoIssuesFound() {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                UserMessage_.super.showDeviceScannedAndNoIssuesFound();
            }
        }
        , 0L);
    }
}
