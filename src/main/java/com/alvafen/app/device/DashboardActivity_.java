/*
 * Sets up the dashboard screen in a fixed order. onCreate fills the beans and the boolean start
 * extras and calls afterInject before the base onCreate runs, then sets activity_dashboard, whose
 * setContentView override binds the views, wires the header long clicks and calls afterViews.
 * Several base methods are rerouted: some run as BackgroundExecutor tasks, others are posted to
 * the main thread through UiThreadExecutor, so a call returns at once from any thread.
 * IntentBuilder_ writes the same extra keys that injectExtras_ reads back.
 */
package com.alvafen.app.device;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.alvafen.R;
import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnNotificationsCenter_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.PermissionsManager_;
import com.alvafen.app.common.ConnectionMessage;
import com.alvafen.app.common.UserMessage;
import com.alvafen.app.device.schedule.ScheduleAndScenesHelper_;
import com.alvafen.app.rating.AppRatingCoordinator_;
import com.alvafen.app.session.LogoutRunner_;
import com.alvafen.radar.TrackEventExecutor_;
import com.alvafen.util.PermissionsHelper_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Injecting subclass of DashboardActivity: beans, extras, views, long clicks and the thread
 * hopping of the annotated methods. The launcher activity of the app.
 */
public final class DashboardActivity_
        extends DashboardActivity
        implements HasViews, OnViewChangedListener {

    /**
     * These keys are shared by the builder's extra setters and injectExtras_, so a value put by
     * startOnDevices(true) is read back here as the same boolean.
     */
    public final static String START_ON_DEVICES_EXTRA = "startOnDevices";
    public final static String START_ON_NOTIFICATIONS_EXTRA = "startOnNotifications";
    public final static String START_ON_CONTROLLERS_EXTRA = "startOnControllers";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // OnViewChangedNotifier keeps one current notifier; swapping in this activity's own while
        // init_ runs makes every listener registered during injection attach here, and restoring
        // the previous one afterwards keeps other screens' registrations apart.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Injection and afterInject run before super.onCreate, so the base onCreate already sees
        // the beans and the start flags.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Called after the notifier is restored; this still works because the override below
        // notifies onViewChangedNotifier_ directly, which binds the views and ends in afterViews.
        setContentView(R.layout.activity_dashboard);
    }

    private void init_(Bundle savedInstanceState) {
        // Registers on the notifier swapped in by onCreate, so onViewChanged fires when this
        // activity's content view is set.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        aviOnApplication = AviOnApplication_.getInstance();
        session = AviOnSession_.getInstance_(this);
        permissionsHelper = PermissionsHelper_.getInstance_(this);
        permissionsManager = PermissionsManager_.getInstance_(this);
        trackEventExecutor = TrackEventExecutor_.getInstance_(this);
        scheduleAndScenesHelper = ScheduleAndScenesHelper_.getInstance_(this);
        appRatingCoordinator = AppRatingCoordinator_.getInstance_(this);
        drawerAdapter = DrawerAdapter_.getInstance_(this);
        aviOnNotificationsCenter = AviOnNotificationsCenter_.getInstance_(this);
        logoutRunner = LogoutRunner_.getInstance_(this);
        // Extras are read before afterInject, so that method can already branch on the start
        // flags.
        injectExtras_();
        afterInject();
    }

    /**
     * Only keys that are present are applied: an intent carrying just startOnDevices=true sets
     * that flag and leaves the notifications and controllers flags at their current values, and
     * with no extras at all nothing changes.
     */
    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        if (extras_ != null) {
            if (extras_.containsKey(START_ON_DEVICES_EXTRA)) {
                setStartOnDevices(extras_.getBoolean(START_ON_DEVICES_EXTRA));
            }
            if (extras_.containsKey(START_ON_NOTIFICATIONS_EXTRA)) {
                setStartOnNotifications(extras_.getBoolean(START_ON_NOTIFICATIONS_EXTRA));
            }
            if (extras_.containsKey(START_ON_CONTROLLERS_EXTRA)) {
                setStartOnControllers(extras_.getBoolean(START_ON_CONTROLLERS_EXTRA));
            }
        }
    }

    /**
     * Each setContentView variant notifies after the base call, so the views exist when
     * onViewChanged looks them up.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setIntent(Intent newIntent) {
        // Extras are injected again whenever the intent is replaced; as with the first read,
        // absent keys keep their earlier values rather than resetting to false.
        super.setIntent(newIntent);
        injectExtras_();
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // internalFindViewById returns null for an id missing from the layout, so any of these
        // fields can stay null.
        userMessage = ((UserMessage) hasViews.internalFindViewById(R.id.userMessage));
        connectionMessage = ((ConnectionMessage) hasViews.internalFindViewById(R.id.connectionMessage));
        mDrawerLayout = ((DrawerLayout) hasViews.internalFindViewById(R.id.drawer_layout));
        mDrawerList = ((ListView) hasViews.internalFindViewById(R.id.list_menu));
        mToolbar = ((Toolbar) hasViews.internalFindViewById(R.id.custom_toolbar));
        avionFullHeader = hasViews.internalFindViewById(R.id.avion_full_header);
        avionMiniHeader = hasViews.internalFindViewById(R.id.avion_mini_header);
        helpImage = ((ImageView) hasViews.internalFindViewById(R.id.avion_header_icon_help));
        avionToolbarTitle = ((TextView) hasViews.internalFindViewById(R.id.avion_header_title));
        userEmail = ((TextView) hasViews.internalFindViewById(R.id.current_user_email));
        avionToolbarSubtitle = ((TextView) hasViews.internalFindViewById(R.id.avion_header_subtitle));
        // The listener is attached only when the header exists in the loaded layout; both headers
        // share the same action.
        if (avionFullHeader != null) {
            avionFullHeader.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    clickFullHeader();
                    // Returning true consumes the long click, so no further long-click handling
                    // follows.
                    return true;
                }
            });
        }
        if (avionMiniHeader != null) {
            avionMiniHeader.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    clickFullHeader();
                    return true;
                }
            });
        }
        // afterViews runs last, once every view field above is assigned.
        afterViews();
    }

    @Override
    protected void getRemoteNotification() {
        // getRemoteNotification runs on a BackgroundExecutor thread, so the caller does not wait
        // and the base method must not touch views directly.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    DashboardActivity_.super.getRemoteNotification();
                } catch (Throwable e) {
                    // A failure is passed to the default uncaught exception handler, so it behaves
                    // like an uncaught crash on that thread instead of being lost inside the
                    // executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void updateItems() {
        // UiThreadExecutor posts the call to the main thread even when the caller is already on
        // it, so the base updateItems runs later, after the current main-thread work finishes.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                DashboardActivity_.super.updateItems();
            }
        }, 0L);
    }

    @Override
    protected void updateSideMenu() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                DashboardActivity_.super.updateSideMenu();
            }
        }, 0L);
    }

    @Override
    protected void checkConnection() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                DashboardActivity_.super.checkConnection();
            }
        }, 0L);
    }

    @Override
    public void checkForLocationServiceOnRab() {
        // The serial key checkLocation makes BackgroundExecutor run tasks that share it one after
        // another, so overlapping calls do not check the location service at the same time.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "checkLocation") {
            @Override
            public void execute() {
                try {
                    DashboardActivity_.super.checkForLocationServiceOnRab();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void checkStoragePermission() {
        // The storage permission check starts one second (1000 ms) after the call.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000L, "") {
            @Override
            public void execute() {
                try {
                    DashboardActivity_.super.checkStoragePermission();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void migrateSchedules() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    DashboardActivity_.super.migrateSchedules();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void reEnableHelpDialog() {
        // The help dialog is re-enabled with the same one-second delay.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000L, "") {
            @Override
            public void execute() {
                try {
                    DashboardActivity_.super.reEnableHelpDialog();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void showProgressDialog(final Activity activity, final boolean show, final String title, final String message) {
        // The arguments are final and captured, so the posted call uses the values given at the
        // time of the call.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                DashboardActivity_.super.showProgressDialog(activity, show, title, message);
            }
        }, 0L);
    }

    @Override
    public void openLogin() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                DashboardActivity_.super.openLogin();
            }
        }, 0L);
    }

    @Override
    public void publishProgress(final int title, final int message) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                DashboardActivity_.super.publishProgress(title, message);
            }
        }, 0L);
    }

    @Override
    public void showMessage(final int resource) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                DashboardActivity_.super.showMessage(resource);
            }
        }, 0L);
    }

    @Override
    public void unpublishProgress() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                DashboardActivity_.super.unpublishProgress();
            }
        }, 0L);
    }

    /**
     * The three factories differ only in what starts the activity; see startForResult.
     */
    public static DashboardActivity_.IntentBuilder_ intent(Context context) {
        return new DashboardActivity_.IntentBuilder_(context);
    }

    public static DashboardActivity_.IntentBuilder_ intent(android.app.Fragment fragment) {
        return new DashboardActivity_.IntentBuilder_(fragment);
    }

    public static DashboardActivity_.IntentBuilder_ intent(androidx.fragment.app.Fragment supportFragment) {
        return new DashboardActivity_.IntentBuilder_(supportFragment);
    }

    public static class IntentBuilder_
            extends ActivityIntentBuilder<DashboardActivity_.IntentBuilder_> {

        private android.app.Fragment fragment_;
        private androidx.fragment.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, DashboardActivity_.class);
        }

        public IntentBuilder_(android.app.Fragment fragment) {
            // The builder's context comes from the fragment's activity, so the fragment must be
            // attached when the builder is created.
            super(fragment.getActivity(), DashboardActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            super(fragment.getActivity(), DashboardActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // The launch source is chosen in order: a support fragment first, then a platform
            // fragment, then an activity context, so the result goes back to whoever built the
            // intent.
            if (fragmentSupport_ != null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_ != null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        // A context that is not an Activity cannot receive a result, so the
                        // activity is only started and requestCode has no effect.
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new PostActivityStarter(context);
        }

        /**
         * Each setter stores a boolean under the key injectExtras_ reads, so setting
         * startOnDevices(true) here sets the same flag in the new activity.
         */
        public DashboardActivity_.IntentBuilder_ startOnDevices(boolean startOnDevices) {
            return super.extra(START_ON_DEVICES_EXTRA, startOnDevices);
        }

        public DashboardActivity_.IntentBuilder_ startOnNotifications(boolean startOnNotifications) {
            return super.extra(START_ON_NOTIFICATIONS_EXTRA, startOnNotifications);
        }

        public DashboardActivity_.IntentBuilder_ startOnControllers(boolean startOnControllers) {
            return super.extra(START_ON_CONTROLLERS_EXTRA, startOnControllers);
        }
    }
}
