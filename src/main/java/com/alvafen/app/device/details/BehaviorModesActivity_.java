/*
 * Sets up the behavior modes screen on top of BehaviorModesActivity: on create it injects the
 * app-wide beans, reads the mode and locator extras and calls afterInject, then sets the layout,
 * which binds the views, wires the ALS, motion and occupancy cells to their click handlers and
 * calls afterViews. Several base methods are wrapped so that UI work is posted to the main thread
 * and slower checks run on AndroidAnnotations' BackgroundExecutor. IntentBuilder_ writes the same
 * extra keys that injectExtras_ reads, so a caller starts the screen with the modes, behavior id
 * and controller locator already set.
 */
package com.alvafen.app.device.details;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import androidx.core.app.ActivityCompat;

import com.alvafen.R;
import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.PermissionsManager_;
import com.alvafen.app.common.ConnectionMessage;
import com.alvafen.app.common.SaveCancelHelper_;
import com.alvafen.app.common.UserMessage;
import com.alvafen.app.device.schedule.ScheduleAndScenesHelper_;
import com.alvafen.app.rating.AppRatingCoordinator_;
import com.alvafen.domain.ALSMode;
import com.alvafen.domain.IdLocator;
import com.alvafen.domain.ItemLocator;
import com.alvafen.domain.MotionSensorMode;
import com.alvafen.domain.OccupancyMode;
import com.alvafen.radar.TrackEventExecutor_;
import com.alvafen.util.PermissionsHelper_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class BehaviorModesActivity_
        extends BehaviorModesActivity
        implements HasViews, OnViewChangedListener {

    /**
     * Extra keys shared by IntentBuilder_, which writes them, and injectExtras_, which reads them;
     * renaming one side without the other leaves the field unset.
     */
    public static final String MS_MODE_EXTRA = "msMode";
    public static final String OCCUPANCY_MODE_EXTRA = "occupancyMode";
    public static final String ALS_MODE_EXTRA = "alsMode";
    public static final String IS_START_MODE_EXTRA = "isStartMode";
    public static final String IS_ALSMODE_ONLY_EXTRA = "isALSModeOnly";
    public static final String IS_MSMODE_ONLY_EXTRA = "isMSModeOnly";
    public static final String BEHAVIOR_ID_EXTRA = "behaviorId";
    public static final String CONTROLLER_LOCATOR_EXTRA = "controllerLocator";
    public static final String IS_NEW_BEHAVIOR_EXTRA = "isNewBehavior";
    /**
     * Notifier owned by this activity; setContentView fires it, and it calls back onViewChanged,
     * which init_ registers on it.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swaps in this activity's notifier before init_ so that registerOnViewChangedListener
        // attaches onViewChanged to it; the previous notifier comes back after super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Set after super.onCreate, so view binding and afterViews happen only once the beans, the
        // extras and the base set-up are done.
        setContentView(R.layout.activity_behavior_modes);
    }

    /**
     * Order matters: the beans are set before the extras are read, and afterExtras then
     * afterInject run last, so both see the beans and the injected fields.
     */
    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        aviOnApplication = AviOnApplication_.getInstance();
        session = AviOnSession_.getInstance_(this);
        permissionsHelper = PermissionsHelper_.getInstance_(this);
        permissionsManager = PermissionsManager_.getInstance_(this);
        trackEventExecutor = TrackEventExecutor_.getInstance_(this);
        scheduleAndScenesHelper = ScheduleAndScenesHelper_.getInstance_(this);
        appRatingCoordinator = AppRatingCoordinator_.getInstance_(this);
        saveCancelHelper = SaveCancelHelper_.getInstance_(this);
        injectExtras_();
        afterInject();
    }

    private void injectExtras_() {
        // With no extras at all nothing is set, but afterExtras still runs, so it has to cope with
        // fields left at their defaults.
        Bundle extras_ = getIntent().getExtras();
        if (extras_ != null) {
            // Each key is applied only when present, so a missing key keeps the field's current
            // value, while a key present with a null value sets null.
            if (extras_.containsKey(MS_MODE_EXTRA)) {
                setMsMode(((MotionSensorMode) extras_.getSerializable(MS_MODE_EXTRA)));
            }
            if (extras_.containsKey(OCCUPANCY_MODE_EXTRA)) {
                setOccupancyMode(((OccupancyMode) extras_.getSerializable(OCCUPANCY_MODE_EXTRA)));
            }
            if (extras_.containsKey(ALS_MODE_EXTRA)) {
                setAlsMode(((ALSMode) extras_.getSerializable(ALS_MODE_EXTRA)));
            }
            // getBoolean is reached only when the key exists, so its false default never overrides
            // a value set earlier.
            if (extras_.containsKey(IS_START_MODE_EXTRA)) {
                setStartMode(extras_.getBoolean(IS_START_MODE_EXTRA));
            }
            if (extras_.containsKey(IS_ALSMODE_ONLY_EXTRA)) {
                setALSModeOnly(extras_.getBoolean(IS_ALSMODE_ONLY_EXTRA));
            }
            if (extras_.containsKey(IS_MSMODE_ONLY_EXTRA)) {
                setMSModeOnly(extras_.getBoolean(IS_MSMODE_ONLY_EXTRA));
            }
            if (extras_.containsKey(BEHAVIOR_ID_EXTRA)) {
                behaviorId = ((IdLocator) extras_.getSerializable(BEHAVIOR_ID_EXTRA));
            }
            if (extras_.containsKey(CONTROLLER_LOCATOR_EXTRA)) {
                controllerLocator = ((ItemLocator) extras_.getSerializable(CONTROLLER_LOCATOR_EXTRA));
            }
            if (extras_.containsKey(IS_NEW_BEHAVIOR_EXTRA)) {
                setNewBehavior(extras_.getBoolean(IS_NEW_BEHAVIOR_EXTRA));
            }
        }
        // Called on every extras read, including again from setIntent.
        afterExtras();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Every setContentView form fires the notifier, so a new content view rebinds all view
        // fields and click listeners and calls afterViews again.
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
        // A new intent re-reads the extras: keys it carries overwrite the fields, keys it lacks
        // leave the old values, and afterExtras runs again.
        super.setIntent(newIntent);
        injectExtras_();
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    /**
     * Binds the fields, then attaches the cell listeners; a cell missing from the layout is
     * skipped by its null check instead of failing.
     */
    @Override
    public void onViewChanged(HasViews hasViews) {
        // userMessage and connectionMessage are cast to their view types, so an id bound to a view
        // of another type fails here with ClassCastException.
        userMessage = ((UserMessage) hasViews.internalFindViewById(R.id.userMessage));
        connectionMessage = ((ConnectionMessage) hasViews.internalFindViewById(R.id.connectionMessage));
        motionModeContainer = hasViews.internalFindViewById(R.id.motion_mode_container);
        alsModeContainer = hasViews.internalFindViewById(R.id.als_mode_container);
        alsModeTitle = ((CustomCellView) hasViews.internalFindViewById(R.id.als_mode_title));
        motionModeTitle = ((CustomCellView) hasViews.internalFindViewById(R.id.motion_mode_title));
        {
            // The three ALS cells share onALSModeCellCheckedChanged, which receives the clicked
            // view to tell them apart.
            View view_0 = hasViews.internalFindViewById(R.id.open_loop_mode);
            if (view_0 != null) {
                view_0.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        BehaviorModesActivity_.this.onALSModeCellCheckedChanged(view);
                    }
                });
            }
        }
        {
            View view_1 = hasViews.internalFindViewById(R.id.closed_loop_mode);
            if (view_1 != null) {
                view_1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        BehaviorModesActivity_.this.onALSModeCellCheckedChanged(view);
                    }
                });
            }
        }
        {
            View view_2 = hasViews.internalFindViewById(R.id.disable_als_mode);
            if (view_2 != null) {
                view_2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        BehaviorModesActivity_.this.onALSModeCellCheckedChanged(view);
                    }
                });
            }
        }
        {
            // The two motion sensor cells share onMotionSensorModeCellCheckedChanged.
            View view_3 = hasViews.internalFindViewById(R.id.disabled_motion_mode);
            if (view_3 != null) {
                view_3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        BehaviorModesActivity_.this.onMotionSensorModeCellCheckedChanged(view);
                    }
                });
            }
        }
        {
            View view_4 = hasViews.internalFindViewById(R.id.vacancy_motion_mode);
            if (view_4 != null) {
                view_4.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        BehaviorModesActivity_.this.onMotionSensorModeCellCheckedChanged(view);
                    }
                });
            }
        }
        {
            // The five occupancy cells share onMultipleOccupancyCellCheckedChanged.
            View view_5 = hasViews.internalFindViewById(R.id.standard_occupancy_motion_mode);
            if (view_5 != null) {
                view_5.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        BehaviorModesActivity_.this.onMultipleOccupancyCellCheckedChanged(view);
                    }
                });
            }
        }
        {
            View view_6 = hasViews.internalFindViewById(R.id.day_to_night_occupancy_motion_mode);
            if (view_6 != null) {
                view_6.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        BehaviorModesActivity_.this.onMultipleOccupancyCellCheckedChanged(view);
                    }
                });
            }
        }
        {
            View view_7 = hasViews.internalFindViewById(R.id.emergency_night_occupancy_motion_mode);
            if (view_7 != null) {
                view_7.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        BehaviorModesActivity_.this.onMultipleOccupancyCellCheckedChanged(view);
                    }
                });
            }
        }
        {
            View view_8 = hasViews.internalFindViewById(R.id.last_dimming_occupancy_motion_mode);
            if (view_8 != null) {
                view_8.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        BehaviorModesActivity_.this.onMultipleOccupancyCellCheckedChanged(view);
                    }
                });
            }
        }
        {
            View view_9 = hasViews.internalFindViewById(R.id.endless_occupancy_motion_mode);
            if (view_9 != null) {
                view_9.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        BehaviorModesActivity_.this.onMultipleOccupancyCellCheckedChanged(view);
                    }
                });
            }
        }
        // Called last, so afterViews sees every field and listener above already set.
        afterViews();
    }

    @Override
    protected void checkConnection() {
        // The base call is posted to the main thread's queue rather than run in place, so this
        // method returns before it runs, even when called from the main thread.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                BehaviorModesActivity_.super.checkConnection();
            }
        }, 0L);
    }

    @Override
    public void openLogin() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                BehaviorModesActivity_.super.openLogin();
            }
        }, 0L);
    }

    @Override
    public void publishProgress(final int titleResId, final int msgResId) {
        // The resource ids are final so the posted task carries the values passed in.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                BehaviorModesActivity_.super.publishProgress(titleResId, msgResId);
            }
        }, 0L);
    }

    @Override
    public void showMessage(final int messageId) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                BehaviorModesActivity_.super.showMessage(messageId);
            }
        }, 0L);
    }

    @Override
    public void unpublishProgress() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                BehaviorModesActivity_.super.unpublishProgress();
            }
        }, 0L);
    }

    @Override
    protected void showProgressDialog(final Activity activity, final boolean cancelable, final String title, final String message) {
        // All four arguments travel with the posted task; the dialog is shown on the main thread
        // whatever thread called.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                BehaviorModesActivity_.super.showProgressDialog(activity, cancelable, title, message);
            }
        }, 0L);
    }

    @Override
    protected void checkEnableDisableElements() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                BehaviorModesActivity_.super.checkEnableDisableElements();
            }
        }, 0L);
    }

    @Override
    public void checkForLocationServiceOnRab() {
        // Runs the base check on a background thread without delay; tasks with the serial
        // "checkLocation" run one after another.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "checkLocation") {
            @Override
            public void execute() {
                try {
                    BehaviorModesActivity_.super.checkForLocationServiceOnRab();
                } catch (Throwable e) {
                    // Any failure is handed to the thread's default uncaught-exception handler
                    // instead of being lost on the worker.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void checkStoragePermission() {
        // Starts after a 1000 ms delay on a background thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000L, "") {
            @Override
            public void execute() {
                try {
                    BehaviorModesActivity_.super.checkStoragePermission();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void migrateSchedules() {
        // Runs on a background thread with no delay.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    BehaviorModesActivity_.super.migrateSchedules();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void reEnableHelpDialog() {
        // Delayed by 1000 ms, like checkStoragePermission.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000L, "") {
            @Override
            public void execute() {
                try {
                    BehaviorModesActivity_.super.reEnableHelpDialog();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Entry points for starting the screen; each returns a builder tied to the context or fragment
     * that will receive the result.
     */
    public static BehaviorModesActivity_.IntentBuilder_ intent(Context context) {
        return new BehaviorModesActivity_.IntentBuilder_(context);
    }

    public static BehaviorModesActivity_.IntentBuilder_ intent(android.app.Fragment fragment) {
        return new BehaviorModesActivity_.IntentBuilder_(fragment);
    }

    public static BehaviorModesActivity_.IntentBuilder_ intent(androidx.fragment.app.Fragment supportFragment) {
        return new BehaviorModesActivity_.IntentBuilder_(supportFragment);
    }

    public static class IntentBuilder_
            extends ActivityIntentBuilder<BehaviorModesActivity_.IntentBuilder_> {

        /**
         * At most one of these two is set, by the fragment constructors; a builder made from a
         * context leaves both null.
         */
        private android.app.Fragment fragment_;
        private androidx.fragment.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, BehaviorModesActivity_.class);
        }

        /**
         * The fragment's getActivity supplies the context; the fragment is kept so the result goes
         * back to it.
         */
        public IntentBuilder_(android.app.Fragment fragment) {
            super(fragment.getActivity(), BehaviorModesActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            super(fragment.getActivity(), BehaviorModesActivity_.class);
            fragmentSupport_ = fragment;
        }

        /**
         * Picks the starter in this order: support fragment, platform fragment, an Activity
         * context, and only then a plain startActivity, where requestCode is not used and no
         * result comes back.
         */
        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (fragmentSupport_ != null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_ != null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        // A context that is not an Activity cannot receive a result, so the screen
                        // is only started.
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new PostActivityStarter(context);
        }

        /**
         * The enum modes and locators go in as Serializable under the keys that injectExtras_
         * reads back with getSerializable.
         */
        public BehaviorModesActivity_.IntentBuilder_ msMode(MotionSensorMode msMode) {
            return super.extra(MS_MODE_EXTRA, ((java.io.Serializable) msMode));
        }

        public BehaviorModesActivity_.IntentBuilder_ occupancyMode(OccupancyMode occupancyMode) {
            return super.extra(OCCUPANCY_MODE_EXTRA, ((java.io.Serializable) occupancyMode));
        }

        public BehaviorModesActivity_.IntentBuilder_ alsMode(ALSMode alsMode) {
            return super.extra(ALS_MODE_EXTRA, ((java.io.Serializable) alsMode));
        }

        /**
         * Returns the builder so extras chain, for example
         * intent(ctx).isStartMode(true).behaviorId(id).startForResult(code).
         */
        public BehaviorModesActivity_.IntentBuilder_ isStartMode(boolean isStartMode) {
            return super.extra(IS_START_MODE_EXTRA, isStartMode);
        }

        public BehaviorModesActivity_.IntentBuilder_ isALSModeOnly(boolean isALSModeOnly) {
            return super.extra(IS_ALSMODE_ONLY_EXTRA, isALSModeOnly);
        }

        public BehaviorModesActivity_.IntentBuilder_ isMSModeOnly(boolean isMSModeOnly) {
            return super.extra(IS_MSMODE_ONLY_EXTRA, isMSModeOnly);
        }

        public BehaviorModesActivity_.IntentBuilder_ behaviorId(IdLocator behaviorId) {
            return super.extra(BEHAVIOR_ID_EXTRA, ((java.io.Serializable) behaviorId));
        }

        public BehaviorModesActivity_.IntentBuilder_ controllerLocator(ItemLocator controllerLocator) {
            return super.extra(CONTROLLER_LOCATOR_EXTRA, ((java.io.Serializable) controllerLocator));
        }

        public BehaviorModesActivity_.IntentBuilder_ isNewBehavior(boolean isNewBehavior) {
            return super.extra(IS_NEW_BEHAVIOR_EXTRA, isNewBehavior);
        }
    }
}
