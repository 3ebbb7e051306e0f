/*
 * Prepares OperableItemSettingsActivity before its own onCreate runs, and keeps wiring it
 * afterwards. onCreate puts this activity's notifier in effect; init_ registers the activity with
 * it and fills the bean fields and the two locator extras. Only then does the superclass onCreate
 * set the layout. Each setContentView override then fires onViewChanged, which looks up the
 * message views and attaches the five click handlers. The listed callbacks are handed to the main
 * thread and the four checks and migrations run as background tasks, each delegating to the
 * superclass, while IntentBuilder_ writes the locator extras under the keys injectExtras_ reads.
 */
package com.alvafen.app.settings.activity;

import android.app.Activity;
import android.app.Fragment;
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
import com.alvafen.app.ble.response.SpeakerModeMessageResponse;
import com.alvafen.app.common.ConnectionMessage;
import com.alvafen.app.common.DiagnoseTool_;
import com.alvafen.app.common.OverlayDialogHelper_;
import com.alvafen.app.common.UserMessage;
import com.alvafen.app.device.details.TrimmingViewModel_;
import com.alvafen.app.device.schedule.ScheduleAndScenesHelper_;
import com.alvafen.app.device.schedule.ScheduleRepairLauncher_;
import com.alvafen.app.group.GroupRepairLauncher_;
import com.alvafen.app.rating.AppRatingCoordinator_;
import com.alvafen.app.settings.router.Router_;
import com.alvafen.app.settings.viewmodel.SettingsViewModel_;
import com.alvafen.domain.ItemLocator;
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
 * AndroidAnnotations enhanced OperableItemSettingsActivity: injects the beans and the two extras,
 * binds the click handlers once the data-bound layout is set (by the activity's own onCreate),
 * and runs the @UiThread / @Background methods on their threads.
 */
public final class OperableItemSettingsActivity_
        extends OperableItemSettingsActivity
        implements HasViews, OnViewChangedListener {

    /**
     * Key of the item's locator. IntentBuilder_.locator writes under it and injectExtras_ reads
     * it, so the two sides stay matched only through this constant.
     */
    public final static String LOCATOR_EXTRA = "com.alvafen.app.device.details.DEVICE";
    public final static String SCENE_LOCATOR_EXTRA = "sceneLocator";
    /**
     * Owned by this activity; it collects the listeners registered while it is the notifier in
     * effect and calls them whenever a content view is set.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    private void init_(Bundle savedInstanceState) {
        // Registers this activity with whichever notifier is in effect. Called from onCreate, that
        // is onViewChangedNotifier_, so onViewChanged runs on each later setContentView.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        aviOnApplication = AviOnApplication_.getInstance();
        session = AviOnSession_.getInstance_(this);
        permissionsHelper = PermissionsHelper_.getInstance_(this);
        permissionsManager = PermissionsManager_.getInstance_(this);
        trackEventExecutor = TrackEventExecutor_.getInstance_(this);
        scheduleAndScenesHelper = ScheduleAndScenesHelper_.getInstance_(this);
        // The coordinator is a process-wide singleton built on the application context, so passing
        // this activity does not tie it to this screen.
        appRatingCoordinator = AppRatingCoordinator_.getInstance_(this);
        viewModel = SettingsViewModel_.getInstance_(this);
        trimmingViewModel = TrimmingViewModel_.getInstance_(this);
        overlayDialogHelper = OverlayDialogHelper_.getInstance_(this);
        diagnoseTool = DiagnoseTool_.getInstance_(this);
        groupRepairLauncher = GroupRepairLauncher_.getInstance_(this);
        scheduleRepairLauncher = ScheduleRepairLauncher_.getInstance_(this);
        router = Router_.getInstance_(this);
        // Extras come last, after the beans, from the intent that started this activity.
        injectExtras_();
    }

    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        // A key absent from the bundle leaves its field untouched: null on a fresh creation, or
        // the previous value after setIntent. An intent carrying only LOCATOR_EXTRA keeps the old
        // sceneLocator.
        if (extras_ != null) {
            if (extras_.containsKey(LOCATOR_EXTRA)) {
                // The cast throws ClassCastException if the extra under this key is a Serializable
                // of another type.
                locator = ((ItemLocator) extras_.getSerializable(LOCATOR_EXTRA));
            }
            if (extras_.containsKey(SCENE_LOCATOR_EXTRA)) {
                sceneLocator = ((ItemLocator) extras_.getSerializable(SCENE_LOCATOR_EXTRA));
            }
        }
    }

    /**
     * The layout is set by OperableItemSettingsActivity.onCreate (data binding), which goes
     * through setContentView below and so binds the views.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Puts this activity's notifier in effect and keeps the one it replaces, which is restored
        // once onCreate is done.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Beans and extras must be in place before the superclass onCreate, which sets the layout
        // and so triggers onViewChanged within this call.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Puts the previous notifier back, so registrations made after onCreate no longer reach
        // this activity's notifier.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Notifies only after the superclass has installed the layout, so the lookups in
        // onViewChanged find the new views. Setting content again reruns them and attaches the
        // handlers afresh.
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
        super.setIntent(newIntent);
        // getIntent now returns newIntent, so the extras are re-read from it; keys it lacks keep
        // their current values.
        injectExtras_();
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Lookup used by onViewChanged; it returns null for an id that is not in the current
        // layout.
        return findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Either field stays null when the layout has no view with that id, and a view of another
        // class there makes the cast throw ClassCastException.
        userMessage = ((UserMessage) hasViews.internalFindViewById(R.id.userMessage));
        connectionMessage = ((ConnectionMessage) hasViews.internalFindViewById(R.id.connectionMessage));
        View view_deviceName = hasViews.internalFindViewById(R.id.deviceName);
        View view_pictureSelection = hasViews.internalFindViewById(R.id.pictureSelection);
        View view_powerOffButton = hasViews.internalFindViewById(R.id.powerOffButton);
        View view_onButton = hasViews.internalFindViewById(R.id.onButton);
        View view_onOffButton = hasViews.internalFindViewById(R.id.onOffButton);
        // Each handler is attached only when its view exists, so a layout without one of these ids
        // simply lacks that action instead of failing.
        if (view_deviceName != null) {
            view_deviceName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    editName();
                }
            });
        }
        if (view_pictureSelection != null) {
            view_pictureSelection.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    editPicture();
                }
            });
        }
        if (view_powerOffButton != null) {
            view_powerOffButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    powerOff();
                }
            });
        }
        if (view_onButton != null) {
            view_onButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    powerOn();
                }
            });
        }
        if (view_onOffButton != null) {
            view_onOffButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    powerOnOff();
                }
            });
        }
    }

    /**
     * Builders for starting this activity from a context, a platform fragment or an AndroidX
     * fragment; when built from a fragment, the result comes back to that fragment.
     */
    public static OperableItemSettingsActivity_.IntentBuilder_ intent(Context context) {
        return new OperableItemSettingsActivity_.IntentBuilder_(context);
    }

    public static OperableItemSettingsActivity_.IntentBuilder_ intent(android.app.Fragment fragment) {
        return new OperableItemSettingsActivity_.IntentBuilder_(fragment);
    }

    public static OperableItemSettingsActivity_.IntentBuilder_ intent(androidx.fragment.app.Fragment supportFragment) {
        return new OperableItemSettingsActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public void onDateAndTimeNotUpdated() {
        // Handed to the main thread with no delay, so callers on any thread may use it. The other
        // main-thread overrides below follow the same pattern.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                OperableItemSettingsActivity_.super.onDateAndTimeNotUpdated();
            }
        }, 0);
    }

    @Override
    public void onDateInfoLoaded(final String info) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                OperableItemSettingsActivity_.super.onDateInfoLoaded(info);
            }
        }, 0);
    }

    @Override
    public void onItemNotFound() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                OperableItemSettingsActivity_.super.onItemNotFound();
            }
        }, 0);
    }

    @Override
    public void onUnClaimCompleted() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                OperableItemSettingsActivity_.super.onUnClaimCompleted();
            }
        }, 0);
    }

    @Override
    public void onUnClaimFail() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                OperableItemSettingsActivity_.super.onUnClaimFail();
            }
        }, 0);
    }

    @Override
    public void onTimeInfoLoaded(final String hour) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                OperableItemSettingsActivity_.super.onTimeInfoLoaded(hour);
            }
        }, 0);
    }

    @Override
    public void speakerModeMessageFromDevice(final SpeakerModeMessageResponse.SpeakerMode mode) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                OperableItemSettingsActivity_.super.speakerModeMessageFromDevice(mode);
            }
        }, 0);
    }

    @Override
    public void speakerMessageFromDevice(final SpeakerMessageFromDeviceWrapper message) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                OperableItemSettingsActivity_.super.speakerMessageFromDevice(message);
            }
        }, 0);
    }

    @Override
    public void updateSpeakerSettings(final boolean showAsNoConnectivity, final boolean showAsNoReachability, final boolean success) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                OperableItemSettingsActivity_.super.updateSpeakerSettings(showAsNoConnectivity, showAsNoReachability, success);
            }
        }, 0);
    }

    @Override
    public void showSpeakerSettingsDialog(final boolean forceShowing, final boolean showAsNoReachability) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                OperableItemSettingsActivity_.super.showSpeakerSettingsDialog(forceShowing, showAsNoReachability);
            }
        }, 0);
    }

    @Override
    public void sensorProgrammingCompleted(final boolean success, final String sensorAviId) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                OperableItemSettingsActivity_.super.sensorProgrammingCompleted(success, sensorAviId);
            }
        }, 0);
    }

    @Override
    protected void checkConnection() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                OperableItemSettingsActivity_.super.checkConnection();
            }
        }, 0);
    }

    @Override
    public void openLogin() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                OperableItemSettingsActivity_.super.openLogin();
            }
        }, 0);
    }

    /**
     * The arguments are final so the queued runnable can carry them to the superclass call.
     */
    @Override
    public void publishProgress(final int titleResId, final int msgResId) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                OperableItemSettingsActivity_.super.publishProgress(titleResId, msgResId);
            }
        }, 0);
    }

    @Override
    public void showMessage(final int messageId) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                OperableItemSettingsActivity_.super.showMessage(messageId);
            }
        }, 0);
    }

    @Override
    protected void showProgressDialog(final Activity activity, final boolean cancelable, final String title, final String message) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                OperableItemSettingsActivity_.super.showProgressDialog(activity, cancelable, title, message);
            }
        }, 0);
    }

    @Override
    public void unpublishProgress() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                OperableItemSettingsActivity_.super.unpublishProgress();
            }
        }, 0);
    }

    @Override
    public void checkForLocationServiceOnRab() {
        // Runs on a background thread under the serial key checkLocation, so tasks sharing that
        // key run one after another, never at the same time. A throwable goes to the default
        // uncaught-exception handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "checkLocation") {
            @Override
            public void execute() {
                try {
                    OperableItemSettingsActivity_.super.checkForLocationServiceOnRab();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void checkStoragePermission() {
        // Waits 1000 ms before running the superclass check in the background.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000, "") {
            @Override
            public void execute() {
                try {
                    OperableItemSettingsActivity_.super.checkStoragePermission();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void migrateSchedules() {
        // No delay, so it may run alongside other background tasks.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
            @Override
            public void execute() {
                try {
                    OperableItemSettingsActivity_.super.migrateSchedules();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void reEnableHelpDialog() {
        // Also waits 1000 ms before running in the background.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000, "") {
            @Override
            public void execute() {
                try {
                    OperableItemSettingsActivity_.super.reEnableHelpDialog();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Each constructor sets at most one of the two fragment fields, and startForResult uses them
     * to decide which component receives the result.
     */
    public static class IntentBuilder_
            extends ActivityIntentBuilder<OperableItemSettingsActivity_.IntentBuilder_> {

        private Fragment fragment_;
        private androidx.fragment.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, OperableItemSettingsActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), OperableItemSettingsActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            super(fragment.getActivity(), OperableItemSettingsActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Preference order is: AndroidX fragment, then platform fragment, then an activity
            // context, then any other context. The AndroidX path passes no options, so lastOptions
            // is dropped there.
            if (fragmentSupport_ != null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_ != null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        // A context that is not an activity cannot receive results, so the request
                        // code is dropped and the activity starts as a plain launch.
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            // Built on the builder's context, whichever path started the activity.
            return new PostActivityStarter(context);
        }

        public OperableItemSettingsActivity_.IntentBuilder_ locator(ItemLocator locator) {
            // Stored as a Serializable under LOCATOR_EXTRA; injectExtras_ reads it back with
            // getSerializable.
            return super.extra(LOCATOR_EXTRA, locator);
        }

        public OperableItemSettingsActivity_.IntentBuilder_ sceneLocator(ItemLocator sceneLocator) {
            // Read back into sceneLocator under SCENE_LOCATOR_EXTRA.
            return super.extra(SCENE_LOCATOR_EXTRA, sceneLocator);
        }
    }
}
