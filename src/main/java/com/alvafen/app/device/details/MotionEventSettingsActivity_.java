/*
 * Runs the motion event settings screen on top of MotionEventSettingsActivity by filling in what
 * the base class declares: helper beans, launch values and view fields. In onCreate it installs
 * its own notifier, fills beans and extras, then runs the base onCreate. setContentView then fires
 * onViewChanged, which looks up every view field and then calls afterViews. Several base methods
 * are re-routed, some posted to the main thread and some run on background threads with optional
 * delays. IntentBuilder_ writes the extras under the same keys that injectExtras_ reads back.
 */
package com.alvafen.app.device.details;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.core.app.ActivityCompat;

import com.alvafen.R;
import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.PermissionsManager_;
import com.alvafen.app.common.ConnectionMessage;
import com.alvafen.app.common.OldOperableItemDetailsViewModel_;
import com.alvafen.app.common.PresetManager_;
import com.alvafen.app.common.SaveCancelHelper_;
import com.alvafen.app.common.SettingsHeader;
import com.alvafen.app.common.UserMessage;
import com.alvafen.app.device.details.ControllerDetailsViewModel_;
import com.alvafen.app.device.schedule.ScheduleAndScenesHelper_;
import com.alvafen.app.rating.AppRatingCoordinator_;
import com.alvafen.domain.ItemLocator;
import com.alvafen.domain.MotionEventSettingsData;
import com.alvafen.radar.TrackEventExecutor_;
import com.alvafen.util.AssociationComponent;
import com.alvafen.util.PermissionsHelper_;
import com.alvafen.util.WhiteSeekBar;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MotionEventSettingsActivity_
        extends MotionEventSettingsActivity
        implements HasViews, OnViewChangedListener {

    /**
     * Keys shared by the IntentBuilder_ setters and injectExtras_; renaming one side alone makes
     * the screen start with that field left unset.
     */
    public static final String TRANSPORT_DATA_EXTRA = "transportData";
    public static final String CONTROLLER_LOCATOR_EXTRA = "controllerLocator";
    public static final String LOCATOR_EXTRA = "locator";
    public static final String STAND_BY_AFTER_EXTRA = "standByAfter";
    /**
     * Collects this activity's view listeners; onViewChanged runs once notifyViewChanged is called
     * on it.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // While this notifier is installed, listener registration made during init_ lands here
        // rather than on another activity's notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before the base onCreate so that beans and launch values are already set if base
        // code reads them there.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Puts back whatever notifier was installed before, leaving the global slot as it was
        // found.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Goes through the override below, so the layout is inflated and then view binding and
        // afterViews run.
        setContentView(R.layout.activity_motion_event_settings);
    }

    private void init_(Bundle savedInstanceState) {
        // Adds this activity to the notifier installed in onCreate, which is
        // onViewChangedNotifier_.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Each helper bean is obtained for this activity before any base code runs; none of them
        // is reset later.
        aviOnApplication = AviOnApplication_.getInstance();
        session = AviOnSession_.getInstance_(this);
        permissionsHelper = PermissionsHelper_.getInstance_(this);
        permissionsManager = PermissionsManager_.getInstance_(this);
        trackEventExecutor = TrackEventExecutor_.getInstance_(this);
        scheduleAndScenesHelper = ScheduleAndScenesHelper_.getInstance_(this);
        appRatingCoordinator = AppRatingCoordinator_.getInstance_(this);
        viewModelController = ControllerDetailsViewModel_.getInstance_(this);
        viewModelDevice = OldOperableItemDetailsViewModel_.getInstance_(this);
        presetManager = PresetManager_.getInstance_(this);
        saveCancelHelper = SaveCancelHelper_.getInstance_(this);
        injectExtras_();
    }

    private void injectExtras_() {
        // getExtras returns null for an intent with no extras; then all four fields keep their
        // current values.
        Bundle extras_ = getIntent().getExtras();
        if (extras_ != null) {
            if (extras_.containsKey(TRANSPORT_DATA_EXTRA)) {
                // The extra is cast back to its declared type, so a value of another class stored
                // under this key throws ClassCastException.
                transportData = ((MotionEventSettingsData) extras_.getSerializable(TRANSPORT_DATA_EXTRA));
            }
            if (extras_.containsKey(CONTROLLER_LOCATOR_EXTRA)) {
                controllerLocator = ((ItemLocator) extras_.getSerializable(CONTROLLER_LOCATOR_EXTRA));
            }
            if (extras_.containsKey(LOCATOR_EXTRA)) {
                locator = ((ItemLocator) extras_.getSerializable(LOCATOR_EXTRA));
            }
            // A missing key leaves standByAfter unchanged, which differs from reading 0.
            if (extras_.containsKey(STAND_BY_AFTER_EXTRA)) {
                standByAfter = extras_.getInt(STAND_BY_AFTER_EXTRA);
            }
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        // The super call comes first so the views exist before listeners look them up.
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
        // Extras are read again from the new intent; keys the new intent lacks keep the values
        // from the previous one.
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
        // Each lookup uses findViewById, so an id absent from the inflated layout leaves its field
        // null.
        userMessage = ((UserMessage) hasViews.internalFindViewById(R.id.userMessage));
        connectionMessage = ((ConnectionMessage) hasViews.internalFindViewById(R.id.connectionMessage));
        durationCell = ((CustomCellView_) hasViews.internalFindViewById(R.id.duration_cell));
        associationComponent = ((AssociationComponent) hasViews.internalFindViewById(R.id.associate_component));
        settingsHeader = ((SettingsHeader) hasViews.internalFindViewById(R.id.settings_header));
        powerOnOffDim = ((LinearLayout) hasViews.internalFindViewById(R.id.power_on_off_dim));
        powerOnOffButton = ((Button) hasViews.internalFindViewById(R.id.power_on_off));
        powerOnOffSeekBar = ((SeekBar) hasViews.internalFindViewById(R.id.item_dimming));
        whiteDimming = ((WhiteSeekBar) hasViews.internalFindViewById(R.id.white_item_dimming));
        tempDimLayout = ((LinearLayout) hasViews.internalFindViewById(R.id.temp_dim));
        textCreateTv = ((TextView) hasViews.internalFindViewById(R.id.text_create));
        presetTitle = ((TextView) hasViews.internalFindViewById(R.id.preset_title));
        genericWhitePresetView = ((GenericPresetsView) hasViews.internalFindViewById(R.id.white_preset_view));
        // Called only after every field above is bound, and again each time setContentView runs.
        afterViews();
    }

    @Override
    protected void checkConnection() {
        // The base method is posted to the main thread with no delay, so it runs after this call
        // returns rather than inside it.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                MotionEventSettingsActivity_.super.checkConnection();
            }
        }, 0L);
    }

    @Override
    public void openLogin() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                MotionEventSettingsActivity_.super.openLogin();
            }
        }, 0L);
    }

    /**
     * Both resource ids are captured as finals so the posted task sees the values passed in.
     */
    @Override
    public void publishProgress(final int titleResId, final int msgResId) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                MotionEventSettingsActivity_.super.publishProgress(titleResId, msgResId);
            }
        }, 0L);
    }

    @Override
    public void showMessage(final int messageId) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                MotionEventSettingsActivity_.super.showMessage(messageId);
            }
        }, 0L);
    }

    @Override
    public void unpublishProgress() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                MotionEventSettingsActivity_.super.unpublishProgress();
            }
        }, 0L);
    }

    @Override
    protected void showProgressDialog(final Activity activity, final boolean cancelable, final String title, final String message) {
        // All four arguments are captured and passed unchanged to the base method on the main
        // thread.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                MotionEventSettingsActivity_.super.showProgressDialog(activity, cancelable, title, message);
            }
        }, 0L);
    }

    @Override
    protected void processDimModelChange(final int dim) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                MotionEventSettingsActivity_.super.processDimModelChange(dim);
            }
        }, 0L);
    }

    @Override
    protected void showDuration() {
        // Unlike the other main-thread hand-offs, this one waits 500 ms before the base method
        // runs.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                MotionEventSettingsActivity_.super.showDuration();
            }
        }, 500L);
    }

    @Override
    public void checkForLocationServiceOnRab() {
        // Tasks sharing the serial "checkLocation" run one at a time in submission order; this one
        // starts without delay.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "checkLocation") {
            @Override
            public void execute() {
                try {
                    MotionEventSettingsActivity_.super.checkForLocationServiceOnRab();
                } catch (Throwable e) {
                    // Any throwable from the base method goes to the thread's default handler
                    // instead of being dropped inside the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void checkStoragePermission() {
        // Starts on a background thread after a 1000 ms delay, with no serial, so it may overlap
        // other background tasks.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000L, "") {
            @Override
            public void execute() {
                try {
                    MotionEventSettingsActivity_.super.checkStoragePermission();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void migrateSchedules() {
        // Runs the base schedule migration on a background thread right away, with no serial
        // ordering.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    MotionEventSettingsActivity_.super.migrateSchedules();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void reEnableHelpDialog() {
        // Also delayed by 1000 ms and run on a background thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000L, "") {
            @Override
            public void execute() {
                try {
                    MotionEventSettingsActivity_.super.reEnableHelpDialog();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Starts a builder from a plain context; startForResult then uses an activity only if the
     * context is one.
     */
    public static MotionEventSettingsActivity_.IntentBuilder_ intent(Context context) {
        return new MotionEventSettingsActivity_.IntentBuilder_(context);
    }

    public static MotionEventSettingsActivity_.IntentBuilder_ intent(android.app.Fragment fragment) {
        return new MotionEventSettingsActivity_.IntentBuilder_(fragment);
    }

    public static MotionEventSettingsActivity_.IntentBuilder_ intent(androidx.fragment.app.Fragment supportFragment) {
        return new MotionEventSettingsActivity_.IntentBuilder_(supportFragment);
    }

    public static class IntentBuilder_
            extends ActivityIntentBuilder<MotionEventSettingsActivity_.IntentBuilder_> {

        /**
         * At most one of these two fields is set, by the matching constructor, and it decides who
         * launches the activity.
         */
        private android.app.Fragment fragment_;
        private androidx.fragment.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, MotionEventSettingsActivity_.class);
        }

        public IntentBuilder_(android.app.Fragment fragment) {
            // The fragment's host activity becomes the builder's context, so the fragment must be
            // attached when this runs.
            super(fragment.getActivity(), MotionEventSettingsActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            super(fragment.getActivity(), MotionEventSettingsActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Launch order: support fragment, then platform fragment, then activity context, then
            // plain startActivity. The result goes back to the fragment or activity that launched
            // it.
            if (fragmentSupport_ != null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_ != null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        // A context that is not an activity cannot receive a result, so
                        // requestCode is dropped here.
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            // Returned for chaining further calls after the launch, bound to the builder's
            // context.
            return new PostActivityStarter(context);
        }

        public MotionEventSettingsActivity_.IntentBuilder_ transportData(MotionEventSettingsData transportData) {
            // Stored as a Serializable under "transportData", which injectExtras_ casts back to
            // MotionEventSettingsData.
            return super.extra(TRANSPORT_DATA_EXTRA, ((java.io.Serializable) transportData));
        }

        public MotionEventSettingsActivity_.IntentBuilder_ controllerLocator(ItemLocator controllerLocator) {
            return super.extra(CONTROLLER_LOCATOR_EXTRA, ((java.io.Serializable) controllerLocator));
        }

        public MotionEventSettingsActivity_.IntentBuilder_ locator(ItemLocator locator) {
            return super.extra(LOCATOR_EXTRA, ((java.io.Serializable) locator));
        }

        public MotionEventSettingsActivity_.IntentBuilder_ standByAfter(int standByAfter) {
            // Stored as an int, matching the getInt in injectExtras_.
            return super.extra(STAND_BY_AFTER_EXTRA, standByAfter);
        }
    }
}
