/*
 * Subclass of CreeBacklightControllerDetailsActivity that fills its collaborators, including a
 * palette adapter, reads the locator extra, binds the backlight setting cells, and moves many base
 * methods onto the main thread or a background executor. In onCreate, dependencies and extras are
 * set before the base onCreate, and then setting the activity_cree_controller_settings layout
 * fires onViewChanged, which binds the views and finishes with afterViews. Each override keeps the
 * base behaviour and changes only the thread it runs on, and none waits for the result.
 * IntentBuilder_ launches the screen with a locator from a context or a fragment.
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
import com.alvafen.app.ble.response.WakeUpMessageResponse;
import com.alvafen.app.common.ConnectionMessage;
import com.alvafen.app.common.OverlayDialogHelper_;
import com.alvafen.app.common.SaveCancelHelper_;
import com.alvafen.app.common.SettingsHeader;
import com.alvafen.app.common.UnClaimProcess_;
import com.alvafen.app.common.UserMessage;
import com.alvafen.app.device.details.PaletteAdapter_;
import com.alvafen.app.device.schedule.ScheduleAndScenesHelper_;
import com.alvafen.app.rating.AppRatingCoordinator_;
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

public final class CreeBacklightControllerDetailsActivity_
        extends CreeBacklightControllerDetailsActivity
        implements HasViews, OnViewChangedListener {

    /**
     * The extra name is shared by injectExtras_ and IntentBuilder_.locator, so the locator written
     * by a launcher is the one read here.
     */
    public static final String LOCATOR_EXTRA = "locator";
    /**
     * Owned by this activity; init_ registers on it while it is the current static notifier, which
     * is how onViewChanged gets called.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // While this notifier is current, the listener registration made in init_ is attached to
        // it; the notifier it replaces is kept for restoring.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        // The base onCreate runs after init_, so it can already use every injected helper and the
        // locator.
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Called after the earlier notifier is restored; the overridden setContentView then fires
        // this activity's notifier, which runs onViewChanged.
        setContentView(R.layout.activity_cree_controller_settings);
    }

    private void init_(Bundle savedInstanceState) {
        // Attaches to the notifier onCreate made current just before calling this method.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        aviOnApplication = AviOnApplication_.getInstance();
        session = AviOnSession_.getInstance_(this);
        permissionsHelper = PermissionsHelper_.getInstance_(this);
        permissionsManager = PermissionsManager_.getInstance_(this);
        trackEventExecutor = TrackEventExecutor_.getInstance_(this);
        scheduleAndScenesHelper = ScheduleAndScenesHelper_.getInstance_(this);
        appRatingCoordinator = AppRatingCoordinator_.getInstance_(this);
        unClaimProcess = UnClaimProcess_.getInstance_(this);
        overlayDialogHelper = OverlayDialogHelper_.getInstance_(this);
        saveCancelHelper = SaveCancelHelper_.getInstance_(this);
        // paletteAdapter is filled like the other helpers, but this screen alone in this package's
        // activities obtains it here.
        paletteAdapter = PaletteAdapter_.getInstance_(this);
        // The locator is read before afterInject runs, so that hook sees it.
        injectExtras_();
        afterInject();
    }

    private void injectExtras_() {
        // Reads the current intent, which is the replacement one after setIntent.
        Bundle extras_ = getIntent().getExtras();
        if (extras_ != null) {
            // With no locator key, the field keeps whatever value it had.
            if (extras_.containsKey(LOCATOR_EXTRA)) {
                locator = ((ItemLocator) extras_.getSerializable(LOCATOR_EXTRA));
            }
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Every setContentView overload fires the notifier once the content is set, so
        // onViewChanged looks up the new layout and afterViews runs again each time.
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
        // Reading extras again keeps locator matched to the new intent. If that intent lacks the
        // key, the previous locator remains.
        super.setIntent(newIntent);
        injectExtras_();
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Any id missing from the layout binds its field to null, and each cast expects the
        // layout's view type.
        userMessage = ((UserMessage) hasViews.internalFindViewById(R.id.userMessage));
        connectionMessage = ((ConnectionMessage) hasViews.internalFindViewById(R.id.connectionMessage));
        settingsHeader = ((SettingsHeader) hasViews.internalFindViewById(R.id.settings_header));
        // The four CustomCellView fields bound here are the backlight cells this screen adds to
        // the shared header and message views.
        associatedDeviceCell = ((CustomCellView) hasViews.internalFindViewById(R.id.associated_device_cell));
        enableBacklightCell = ((CustomCellView) hasViews.internalFindViewById(R.id.enable_backlight_cell));
        colorSelectedCell = ((CustomCellView) hasViews.internalFindViewById(R.id.color_selected_cell));
        toneEnableCell = ((CustomCellView) hasViews.internalFindViewById(R.id.tone_enable_cell));
        {
            // Each menu listener is attached only if that view exists, so a layout without it
            // still binds without error.
            View view_0 = hasViews.internalFindViewById(R.id.menu_edit_name);
            if (view_0 != null) {
                view_0.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CreeBacklightControllerDetailsActivity_.this.editName();
                    }
                });
            }
        }
        {
            View view_1 = hasViews.internalFindViewById(R.id.menu_take_picture);
            if (view_1 != null) {
                view_1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CreeBacklightControllerDetailsActivity_.this.editPicture();
                    }
                });
            }
        }
        // Runs after all bindings, so afterViews can rely on every field and listener set above.
        afterViews();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 980 is the only one handled; super.onActivityResult has already seen every
        // result first.
        switch (requestCode) {
            case 980: {
                // Without a result intent or extras an empty Bundle is used, so a child returning
                // no data leads to onResult(resultCode, null).
                Bundle extras_ = (((data != null) && (data.getExtras() != null)) ? data.getExtras() : new Bundle());
                ItemLocator locator = ((ItemLocator) extras_.get("locator"));
                onResult(resultCode, locator);
                break;
            }
        }
    }

    @Override
    protected void checkConnection() {
        // The base checkConnection is queued to the main thread through UiThreadExecutor with zero
        // delay, and the call returns without waiting. The main-thread overrides that follow all
        // use this form.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                CreeBacklightControllerDetailsActivity_.super.checkConnection();
            }
        }, 0L);
    }

    @Override
    public void openLogin() {
        // The base openLogin starts its UI work on the main thread even when a background task
        // triggers it.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                CreeBacklightControllerDetailsActivity_.super.openLogin();
            }
        }, 0L);
    }

    @Override
    public void publishProgress(final int titleResId, final int msgResId) {
        // The title and message resource ids are final so the queued runnable can capture the
        // values passed in.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                CreeBacklightControllerDetailsActivity_.super.publishProgress(titleResId, msgResId);
            }
        }, 0L);
    }

    @Override
    public void showMessage(final int messageId) {
        // The base showMessage gets messageId only when the queued task runs, not during this
        // call.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                CreeBacklightControllerDetailsActivity_.super.showMessage(messageId);
            }
        }, 0L);
    }

    @Override
    public void unpublishProgress() {
        // Queued in the same way as publishProgress, so a hide requested after a show runs after
        // it on the main thread.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                CreeBacklightControllerDetailsActivity_.super.unpublishProgress();
            }
        }, 0L);
    }

    @Override
    protected void showProgressDialog(final Activity activity, final boolean cancelable, final String title, final String message) {
        // The activity, the flag and both strings are captured and handed unchanged to the base
        // method on the main thread.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                CreeBacklightControllerDetailsActivity_.super.showProgressDialog(activity, cancelable, title, message);
            }
        }, 0L);
    }

    @Override
    protected void launchOTAU() {
        // The firmware update launch always happens on the main thread, whatever thread triggers
        // it.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                CreeBacklightControllerDetailsActivity_.super.launchOTAU();
            }
        }, 0L);
    }

    @Override
    public void onBatteryDeviceUnclaimProcess() {
        // A battery-device unclaim step that finishes on another thread continues its UI work on
        // the main thread.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                CreeBacklightControllerDetailsActivity_.super.onBatteryDeviceUnclaimProcess();
            }
        }, 0L);
    }

    @Override
    public void onClickALSCell(final View view) {
        // The clicked view is captured and passed to the base handler; every cell-click override
        // below does the same.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                CreeBacklightControllerDetailsActivity_.super.onClickALSCell(view);
            }
        }, 0L);
    }

    @Override
    public void onClickAssociatedDeviceCell(final View view) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                CreeBacklightControllerDetailsActivity_.super.onClickAssociatedDeviceCell(view);
            }
        }, 0L);
    }

    @Override
    public void onClickBehaviorsCell(final View view) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                CreeBacklightControllerDetailsActivity_.super.onClickBehaviorsCell(view);
            }
        }, 0L);
    }

    @Override
    public void onClickColorCell(final View view) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                CreeBacklightControllerDetailsActivity_.super.onClickColorCell(view);
            }
        }, 0L);
    }

    @Override
    public void onClickLevelCell(final View view) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                CreeBacklightControllerDetailsActivity_.super.onClickLevelCell(view);
            }
        }, 0L);
    }

    @Override
    public void onClickMSCell(final View view) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                CreeBacklightControllerDetailsActivity_.super.onClickMSCell(view);
            }
        }, 0L);
    }

    @Override
    public void onClickMotionEvent(final View view) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                CreeBacklightControllerDetailsActivity_.super.onClickMotionEvent(view);
            }
        }, 0L);
    }

    @Override
    public void onClickSensitivityCell(final View view) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                CreeBacklightControllerDetailsActivity_.super.onClickSensitivityCell(view);
            }
        }, 0L);
    }

    @Override
    public void onClickStandByEvent(final View view) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                CreeBacklightControllerDetailsActivity_.super.onClickStandByEvent(view);
            }
        }, 0L);
    }

    @Override
    public void onClickTimeCell(final View view) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                CreeBacklightControllerDetailsActivity_.super.onClickTimeCell(view);
            }
        }, 0L);
    }

    @Override
    protected void onDateAndTimeNotUpdated() {
        // A date and time update failure is reported on the main thread, whichever thread detected
        // it.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                CreeBacklightControllerDetailsActivity_.super.onDateAndTimeNotUpdated();
            }
        }, 0L);
    }

    @Override
    protected void onDateInfoLoaded(final String date) {
        // The date string is captured as given; onTimeInfoLoaded treats the time string the same
        // way.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                CreeBacklightControllerDetailsActivity_.super.onDateInfoLoaded(date);
            }
        }, 0L);
    }

    @Override
    public void onItemNotFound() {
        // A missing item is handled on the main thread, so the base method may change or close the
        // UI.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                CreeBacklightControllerDetailsActivity_.super.onItemNotFound();
            }
        }, 0L);
    }

    @Override
    protected void onTimeInfoLoaded(final String time) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                CreeBacklightControllerDetailsActivity_.super.onTimeInfoLoaded(time);
            }
        }, 0L);
    }

    @Override
    public void onUnClaimCompleted() {
        // Unclaim completion, and failure in onUnClaimFail, both move to the main thread before
        // the base method runs.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                CreeBacklightControllerDetailsActivity_.super.onUnClaimCompleted();
            }
        }, 0L);
    }

    @Override
    public void onUnClaimFail() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                CreeBacklightControllerDetailsActivity_.super.onUnClaimFail();
            }
        }, 0L);
    }

    @Override
    public void refresh() {
        // Each call queues its own task; repeated refresh calls are not merged here.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                CreeBacklightControllerDetailsActivity_.super.refresh();
            }
        }, 0L);
    }

    @Override
    public void refreshInfoView(final WakeUpMessageResponse wakeUp) {
        // The wakeUp reference is captured, so the base method receives the same response object
        // the caller passed.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                CreeBacklightControllerDetailsActivity_.super.refreshInfoView(wakeUp);
            }
        }, 0L);
    }

    @Override
    public void setUpOperableItems() {
        // Operable items are set up on the main thread no matter where the request comes from.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                CreeBacklightControllerDetailsActivity_.super.setUpOperableItems();
            }
        }, 0L);
    }

    @Override
    protected void updateAssociatedItem() {
        // updateAssociatedItem and dismissOverlay both defer their base versions to the main
        // thread.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                CreeBacklightControllerDetailsActivity_.super.updateAssociatedItem();
            }
        }, 0L);
    }

    @Override
    protected void dismissOverlay() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                CreeBacklightControllerDetailsActivity_.super.dismissOverlay();
            }
        }, 0L);
    }

    @Override
    protected void checkEnableDisableElements() {
        // Unlike the other screen, this activity also queues checkEnableDisableElements, so
        // enabling or disabling cells happens on the main thread.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                CreeBacklightControllerDetailsActivity_.super.checkEnableDisableElements();
            }
        }, 0L);
    }

    @Override
    public void checkForLocationServiceOnRab() {
        // The base method runs on a background thread. Tasks sharing the serial checkLocation run
        // one after another, in submission order.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "checkLocation") {
            @Override
            public void execute() {
                try {
                    CreeBacklightControllerDetailsActivity_.super.checkForLocationServiceOnRab();
                } catch (Throwable e) {
                    // Any Throwable goes to the default uncaught handler; the other background
                    // overrides below handle failures the same way.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void checkStoragePermission() {
        // The 1000 ms delay starts the base storage permission check about a second after this
        // call, on a background thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000L, "") {
            @Override
            public void execute() {
                try {
                    CreeBacklightControllerDetailsActivity_.super.checkStoragePermission();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void migrateSchedules() {
        // Starts at once on a background thread, so the caller is not held up while schedules
        // migrate.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    CreeBacklightControllerDetailsActivity_.super.migrateSchedules();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void reEnableHelpDialog() {
        // Waits the same one second as the storage check before running the base method in the
        // background.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000L, "") {
            @Override
            public void execute() {
                try {
                    CreeBacklightControllerDetailsActivity_.super.reEnableHelpDialog();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * There is one factory for each launch source, and each returns a builder already aimed at
     * this activity class.
     */
    public static CreeBacklightControllerDetailsActivity_.IntentBuilder_ intent(Context context) {
        return new CreeBacklightControllerDetailsActivity_.IntentBuilder_(context);
    }

    public static CreeBacklightControllerDetailsActivity_.IntentBuilder_ intent(android.app.Fragment fragment) {
        return new CreeBacklightControllerDetailsActivity_.IntentBuilder_(fragment);
    }

    public static CreeBacklightControllerDetailsActivity_.IntentBuilder_ intent(androidx.fragment.app.Fragment supportFragment) {
        return new CreeBacklightControllerDetailsActivity_.IntentBuilder_(supportFragment);
    }

    /**
     * Keeps the fragment it was created from, so a result started through it returns to that
     * fragment.
     */
    public static class IntentBuilder_
            extends ActivityIntentBuilder<CreeBacklightControllerDetailsActivity_.IntentBuilder_> {

        private android.app.Fragment fragment_;
        private androidx.fragment.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, CreeBacklightControllerDetailsActivity_.class);
        }

        public IntentBuilder_(android.app.Fragment fragment) {
            // The fragment's activity is the context; a fragment that is not attached has no
            // activity and getActivity returns null.
            super(fragment.getActivity(), CreeBacklightControllerDetailsActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            super(fragment.getActivity(), CreeBacklightControllerDetailsActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // A support fragment is tried first, then a platform fragment, then an Activity
            // context, then any other context.
            if (fragmentSupport_ != null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_ != null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        // A context that is not an Activity cannot receive results, so this is a
                        // plain startActivity and requestCode is dropped.
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new PostActivityStarter(context);
        }

        public CreeBacklightControllerDetailsActivity_.IntentBuilder_ locator(ItemLocator locator) {
            // Puts the locator into the intent as a Serializable extra under LOCATOR_EXTRA, where
            // injectExtras_ finds it.
            return super.extra(LOCATOR_EXTRA, ((java.io.Serializable) locator));
        }
    }
}
