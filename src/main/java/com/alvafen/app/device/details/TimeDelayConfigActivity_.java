/*
 * Subclass launched in place of TimeDelayConfigActivity. It fills the base class's collaborators
 * and launch extras, binds the views, and reroutes selected base methods onto the UI thread or a
 * background executor. onCreate injects fields and extras before the base onCreate runs. Its
 * setContentView then notifies onViewChanged, which looks up each view and calls afterViews. The
 * nested IntentBuilder_ writes the same extra keys that injectExtras_ reads, so the two must stay
 * in step; callers start the screen through the static intent methods.
 */
package com.alvafen.app.device.details;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.TextView;
import androidx.core.app.ActivityCompat;

import com.alvafen.R;
import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.PermissionsManager_;
import com.alvafen.app.common.ConnectionMessage;
import com.alvafen.app.common.UserMessage;
import com.alvafen.app.device.schedule.ScheduleAndScenesHelper_;
import com.alvafen.app.rating.AppRatingCoordinator_;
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
 * Implements HasViews so view lookups go through internalFindViewById, and OnViewChangedListener
 * to be told when the content view is set.
 */
public final class TimeDelayConfigActivity_
        extends TimeDelayConfigActivity
        implements HasViews, OnViewChangedListener {

    /**
     * Keys shared by injectExtras_ and IntentBuilder_; each equals the name of its field in the
     * base class.
     */
    public static final String CONFIG_TYPE_EXTRA = "configType";
    public static final String TITLE_EXTRA = "title";
    public static final String HOUR_SELECTED_EXTRA = "hourSelected";
    public static final String MINUTE_SELECTED_EXTRA = "minuteSelected";
    public static final String SECOND_SELECTED_EXTRA = "secondSelected";
    public static final String HAS_DUSK_TO_DAWN_EXTRA = "hasDuskToDawn";
    public static final String USE_HOUR_MIN_SEC_FORMAT_EXTRA = "useHourMinSecFormat";
    public static final String FULL_NIGHT_SELECTED_EXTRA = "fullNightSelected";
    public static final String IS_SAVING_DELAYED_EXTRA = "isSavingDelayed";
    /**
     * Notifier owned by this instance. Listeners registered during init_ attach to it, and every
     * setContentView variant fires it.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this instance's notifier current so the registration in init_ lands on it. The
        // previous notifier is restored once the base onCreate returns.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Set after the base onCreate, so the extras are already in place when this triggers
        // onViewChanged and hence afterViews.
        setContentView(R.layout.activity_time_delay_config);
    }

    private void init_(Bundle savedInstanceState) {
        // Registers with the notifier made current in onCreate.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Fills the base class's collaborators from their getInstance accessors before the base
        // onCreate can use them.
        aviOnApplication = AviOnApplication_.getInstance();
        session = AviOnSession_.getInstance_(this);
        permissionsHelper = PermissionsHelper_.getInstance_(this);
        permissionsManager = PermissionsManager_.getInstance_(this);
        trackEventExecutor = TrackEventExecutor_.getInstance_(this);
        scheduleAndScenesHelper = ScheduleAndScenesHelper_.getInstance_(this);
        appRatingCoordinator = AppRatingCoordinator_.getInstance_(this);
        // Extras are read before the base onCreate, so title is already set when that method calls
        // setTitle.
        injectExtras_();
    }

    private void injectExtras_() {
        // With no extras bundle, every field keeps its initializer, e.g. configType TIME_DELAY_1
        // and useHourMinSecFormat true.
        Bundle extras_ = getIntent().getExtras();
        if (extras_ != null) {
            // Each key is read only if present, so a missing key keeps the field's initializer
            // instead of turning into 0 or false. This matters for useHourMinSecFormat, whose
            // default is true.
            if (extras_.containsKey(CONFIG_TYPE_EXTRA)) {
                // Read back as Serializable and cast; a value of another type throws
                // ClassCastException here.
                configType = ((TimeDelayConfigActivity.ConfigType) extras_.getSerializable(CONFIG_TYPE_EXTRA));
            }
            if (extras_.containsKey(TITLE_EXTRA)) {
                title = extras_.getString(TITLE_EXTRA);
            }
            if (extras_.containsKey(HOUR_SELECTED_EXTRA)) {
                hourSelected = extras_.getInt(HOUR_SELECTED_EXTRA);
            }
            if (extras_.containsKey(MINUTE_SELECTED_EXTRA)) {
                minuteSelected = extras_.getInt(MINUTE_SELECTED_EXTRA);
            }
            if (extras_.containsKey(SECOND_SELECTED_EXTRA)) {
                secondSelected = extras_.getInt(SECOND_SELECTED_EXTRA);
            }
            if (extras_.containsKey(HAS_DUSK_TO_DAWN_EXTRA)) {
                hasDuskToDawn = extras_.getBoolean(HAS_DUSK_TO_DAWN_EXTRA);
            }
            if (extras_.containsKey(USE_HOUR_MIN_SEC_FORMAT_EXTRA)) {
                useHourMinSecFormat = extras_.getBoolean(USE_HOUR_MIN_SEC_FORMAT_EXTRA);
            }
            if (extras_.containsKey(FULL_NIGHT_SELECTED_EXTRA)) {
                fullNightSelected = extras_.getBoolean(FULL_NIGHT_SELECTED_EXTRA);
            }
            if (extras_.containsKey(IS_SAVING_DELAYED_EXTRA)) {
                isSavingDelayed = extras_.getBoolean(IS_SAVING_DELAYED_EXTRA);
            }
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        // Each setContentView variant notifies, so views are bound again and afterViews reruns
        // whenever the content is replaced.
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
        // A new intent refreshes the extra fields only; views are not bound again and afterViews
        // does not rerun here.
        super.setIntent(newIntent);
        injectExtras_();
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Lets onViewChanged find views through the HasViews interface.
        return findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Also binds userMessage and connectionMessage, fields of the base activity. An id missing
        // from the layout leaves its field null, and a view of another type fails the cast.
        userMessage = ((UserMessage) hasViews.internalFindViewById(R.id.userMessage));
        connectionMessage = ((ConnectionMessage) hasViews.internalFindViewById(R.id.connectionMessage));
        titleTv = ((TextView) hasViews.internalFindViewById(R.id.time_delay_title));
        hourContainer = hasViews.internalFindViewById(R.id.hour_container);
        hourPicker = ((NumberPicker) hasViews.internalFindViewById(R.id.hour_picker));
        minutePicker = ((NumberPicker) hasViews.internalFindViewById(R.id.minute_picker));
        secondPicker = ((NumberPicker) hasViews.internalFindViewById(R.id.second_picker));
        fullNightContainer = hasViews.internalFindViewById(R.id.full_night_container);
        fullNightSwitch = ((CompoundButton) hasViews.internalFindViewById(R.id.full_night_switch));
        // Runs only after every field above is assigned, since afterViews reads them all.
        afterViews();
    }

    @Override
    protected void checkConnection() {
        // Defers the base checkConnection to the UI thread through UiThreadExecutor with zero
        // delay.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                TimeDelayConfigActivity_.super.checkConnection();
            }
        }, 0L);
    }

    @Override
    public void openLogin() {
        // Same deferral for openLogin: the base method runs on the UI thread.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                TimeDelayConfigActivity_.super.openLogin();
            }
        }, 0L);
    }

    @Override
    public void publishProgress(final int titleResId, final int msgResId) {
        // The final parameters are captured by the Runnable and passed unchanged to the base
        // method on the UI thread.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                TimeDelayConfigActivity_.super.publishProgress(titleResId, msgResId);
            }
        }, 0L);
    }

    @Override
    public void showMessage(final int messageId) {
        // Lets showMessage be called from a background callback while the message is still shown
        // on the UI thread.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                TimeDelayConfigActivity_.super.showMessage(messageId);
            }
        }, 0L);
    }

    @Override
    public void unpublishProgress() {
        // Clears progress on the UI thread, matching publishProgress above.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                TimeDelayConfigActivity_.super.unpublishProgress();
            }
        }, 0L);
    }

    @Override
    protected void showProgressDialog(final Activity activity, final boolean cancelable, final String title, final String message) {
        // The activity, flag and strings are captured and forwarded to the base dialog code on the
        // UI thread.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                TimeDelayConfigActivity_.super.showProgressDialog(activity, cancelable, title, message);
            }
        }, 0L);
    }

    @Override
    public void checkForLocationServiceOnRab() {
        // Runs the base check on BackgroundExecutor with no delay under the serial key
        // "checkLocation", so calls sharing that key run one after another rather than at once.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "checkLocation") {
            @Override
            public void execute() {
                try {
                    TimeDelayConfigActivity_.super.checkForLocationServiceOnRab();
                } catch (Throwable e) {
                    // Any throwable goes to the default uncaught-exception handler instead of
                    // being swallowed by the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void checkStoragePermission() {
        // Runs the base storage check on a background thread after a 1000 ms delay.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000L, "") {
            @Override
            public void execute() {
                try {
                    TimeDelayConfigActivity_.super.checkStoragePermission();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void migrateSchedules() {
        // Runs the base migrateSchedules on a background thread with no delay; failures are routed
        // as above.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    TimeDelayConfigActivity_.super.migrateSchedules();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void reEnableHelpDialog() {
        // Runs the base reEnableHelpDialog on a background thread after a 1000 ms delay.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000L, "") {
            @Override
            public void execute() {
                try {
                    TimeDelayConfigActivity_.super.reEnableHelpDialog();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Entry points. Whether a Context, a framework Fragment or a support Fragment is given decides
     * how startForResult launches the screen.
     */
    public static TimeDelayConfigActivity_.IntentBuilder_ intent(Context context) {
        return new TimeDelayConfigActivity_.IntentBuilder_(context);
    }

    public static TimeDelayConfigActivity_.IntentBuilder_ intent(android.app.Fragment fragment) {
        return new TimeDelayConfigActivity_.IntentBuilder_(fragment);
    }

    public static TimeDelayConfigActivity_.IntentBuilder_ intent(androidx.fragment.app.Fragment supportFragment) {
        return new TimeDelayConfigActivity_.IntentBuilder_(supportFragment);
    }

    /**
     * Chainable builder that puts each extra under the key injectExtras_ reads back.
     */
    public static class IntentBuilder_
            extends ActivityIntentBuilder<TimeDelayConfigActivity_.IntentBuilder_> {

        private android.app.Fragment fragment_;
        private androidx.fragment.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, TimeDelayConfigActivity_.class);
        }

        public IntentBuilder_(android.app.Fragment fragment) {
            // The fragment's activity becomes the context; a fragment not attached to an activity
            // yields null here.
            super(fragment.getActivity(), TimeDelayConfigActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            super(fragment.getActivity(), TimeDelayConfigActivity_.class);
            fragmentSupport_ = fragment;
        }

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
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            // Returned so the caller can follow the launch with further calls on the context.
            return new PostActivityStarter(context);
        }

        public TimeDelayConfigActivity_.IntentBuilder_ configType(TimeDelayConfigActivity.ConfigType configType) {
            // The enum is stored as Serializable and read back with getSerializable in
            // injectExtras_.
            return super.extra(CONFIG_TYPE_EXTRA, ((java.io.Serializable) configType));
        }

        public TimeDelayConfigActivity_.IntentBuilder_ title(String title) {
            return super.extra(TITLE_EXTRA, title);
        }

        /**
         * Values are not range-checked here; afterViews clamps them when the screen opens.
         */
        public TimeDelayConfigActivity_.IntentBuilder_ hourSelected(int hourSelected) {
            return super.extra(HOUR_SELECTED_EXTRA, hourSelected);
        }

        public TimeDelayConfigActivity_.IntentBuilder_ minuteSelected(int minuteSelected) {
            return super.extra(MINUTE_SELECTED_EXTRA, minuteSelected);
        }

        public TimeDelayConfigActivity_.IntentBuilder_ secondSelected(int secondSelected) {
            return super.extra(SECOND_SELECTED_EXTRA, secondSelected);
        }

        public TimeDelayConfigActivity_.IntentBuilder_ hasDuskToDawn(boolean hasDuskToDawn) {
            return super.extra(HAS_DUSK_TO_DAWN_EXTRA, hasDuskToDawn);
        }

        public TimeDelayConfigActivity_.IntentBuilder_ useHourMinSecFormat(boolean useHourMinSecFormat) {
            // Must be set explicitly to false to get minutes:seconds, since the absent key means
            // true.
            return super.extra(USE_HOUR_MIN_SEC_FORMAT_EXTRA, useHourMinSecFormat);
        }

        public TimeDelayConfigActivity_.IntentBuilder_ fullNightSelected(boolean fullNightSelected) {
            return super.extra(FULL_NIGHT_SELECTED_EXTRA, fullNightSelected);
        }

        public TimeDelayConfigActivity_.IntentBuilder_ isSavingDelayed(boolean isSavingDelayed) {
            // Stored and injected like the others.
            return super.extra(IS_SAVING_DELAYED_EXTRA, isSavingDelayed);
        }
    }
}
