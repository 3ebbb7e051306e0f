/*
 * Turns a plain dialog fragment into one whose dependencies are already set and whose location
 * checks run off the calling thread. onCreate installs this fragment's own view-change notifier.
 * It then runs init_, which registers the fragment and sets the application, session, logout
 * runner and permissions helper fields, and only then lets the parent's onCreate run. Later,
 * onViewCreated fires that notifier, which reaches onViewChanged and so afterViews. The overridden
 * methods wrap the parent's method in a task, so the caller returns at once and the real work runs
 * later, on the background executor or the main thread.
 */
package com.alvafen.app.common;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alvafen.R;
import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.session.LogoutRunner_;
import com.alvafen.util.PermissionsHelper_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Generated subclass of NoConnectionOverlayDialog: injects the application, session, logout
 * runner and permissions helper, inflates no_connection_layout, calls afterViews, and runs the
 * location checks in the background (one of them 10 s later) and the info dialog on the UI
 * thread.
 */
public final class NoConnectionOverlayDialog_
    extends NoConnectionOverlayDialog
    implements HasViews, OnViewChangedListener
{
    /**
     * The inflated root view. It is null before onCreateView and after onDestroyView, and
     * internalFindViewById relies on that to answer null.
     */
    private View contentView_;
    /**
     * Notifier owned by this fragment: listeners registered while it is the current notifier are
     * the ones notified by notifyViewChanged in onViewCreated.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    /**
     * Entry point for creating the dialog; build() makes this subclass, so the field setup in
     * onCreate takes place.
     */
    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    /**
     * Called from onCreate while onViewChangedNotifier_ is the current notifier, so the
     * registration lands on this fragment's notifier. getActivity() is usable here because a
     * fragment is attached to its activity before onCreate runs.
     */
    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        this.aviOnApplication = AviOnApplication_.getInstance();
        this.session = AviOnSession_.getInstance_(getActivity());
        this.logoutRunner = LogoutRunner_.getInstance_(getActivity());
        this.permissionsHelper = PermissionsHelper_.getInstance_(getActivity());
    }

    @Override
    public<T extends View> T internalFindViewById(int id) {
        // Answers null when no view exists yet or it was destroyed, instead of searching a stale
        // hierarchy.
        if (contentView_ == null) {
            return null;
        }
        return ((T) contentView_.findViewById(id));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swaps in this fragment's notifier and restores the previous one afterwards, so
        // registrations made during init_ and super.onCreate go here and nowhere else. init_ runs
        // first so the dependency fields are set before any code in the parent's onCreate runs.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent's view wins; no_connection_layout is inflated only when the parent returns
        // null, with attachToRoot false because the fragment system attaches the returned view
        // itself.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.no_connection_layout, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the reference once the view is gone, so lookups return null and this fragment no
        // longer holds the old hierarchy.
        contentView_ = null;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Reached through notifyViewChanged in onViewCreated, so afterViews runs only once the
        // view exists.
        afterViews();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void checkForLocationService() {
        // The parent's check runs later on a background thread and the caller does not wait for
        // it. Any Throwable it throws is passed, with the worker thread, to the default
        // uncaught-exception handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    NoConnectionOverlayDialog_.super.checkForLocationService();
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void checkForLocationServiceWithDelay() {
        // Same wrapping as checkForLocationService, but the task carries a 10000 ms delay, so the
        // parent's check starts about 10 seconds after this call.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 10000L, "") {

            @Override
            public void execute() {
                try {
                    NoConnectionOverlayDialog_.super.checkForLocationServiceWithDelay();
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void checkForLocationServicesEnabled() {
        // The parent's method runs on the background executor with no delay; failures go to the
        // default uncaught-exception handler as above.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    NoConnectionOverlayDialog_.super.checkForLocationServicesEnabled();
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void askForLocationServicesEnabled() {
        // Also moved onto the background executor, so a caller on the main thread is not held up
        // by the parent's work.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    NoConnectionOverlayDialog_.super.askForLocationServicesEnabled();
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void showInfoDialog() {
        // The parent's method is handed to UiThreadExecutor with no delay, so the dialog is shown
        // from the main thread even when a background check calls this method.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                NoConnectionOverlayDialog_.super.showInfoDialog();
            }
        }
        , 0L);
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, NoConnectionOverlayDialog>
    {

        @Override
        public NoConnectionOverlayDialog build() {
            // Creates this subclass rather than the parent, so the setup in onCreate applies; the
            // builder's args bundle becomes the fragment's arguments.
            NoConnectionOverlayDialog_ fragment_ = new NoConnectionOverlayDialog_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }
}
