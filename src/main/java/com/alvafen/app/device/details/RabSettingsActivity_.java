/*
 * Wires a settings screen for an item identified by an ItemLocator. It fills the superclass's
 * helper fields from singletons, reads the locator from the launching Intent, and binds views and
 * click handlers once the content view is set. Many superclass methods are rerouted onto the main
 * thread or a background executor. In onCreate the helpers are injected before super.onCreate
 * runs, and the layout is set afterwards, which triggers onViewChanged and then afterViews. The
 * nested IntentBuilder_ builds the launching Intent and puts the locator under the same key that
 * injectExtras_ later reads.
 */
package com.alvafen.app.device.details;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.alvafen.R;
import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.PermissionsManager_;
import com.alvafen.app.common.ConnectionMessage;
import com.alvafen.app.common.OverlayDialogHelper_;
import com.alvafen.app.common.SettingsHeader;
import com.alvafen.app.common.UnClaimProcess_;
import com.alvafen.app.common.UserMessage;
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

public final class RabSettingsActivity_
        extends RabSettingsActivity
        implements HasViews, OnViewChangedListener {


    /**
     * Intent extra key for the serialized ItemLocator; IntentBuilder_.locator writes the same
     * literal string, so the two must change together.
     */
    public final static String LOCATOR_EXTRA = "com.alvafen.app.device.details.RAB";
    /**
     * Per-instance notifier; setContentView and its overloads fire it, so onViewChanged rebinds
     * the views each time the content changes.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    /**
     * Runs from onCreate while this activity's notifier is installed as the current one, so the
     * listener registration lands on onViewChangedNotifier_. Every helper field is set here before
     * super.onCreate, so the superclass can use them there; the locator is read last.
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
        unClaimProcess = UnClaimProcess_.getInstance_(this);
        overlayDialogHelper = OverlayDialogHelper_.getInstance_(this);
        injectExtras_();
    }

    /**
     * Leaves locator untouched when the Intent has no extras or lacks the key, so an earlier value
     * survives. A value stored under the key is cast to ItemLocator, so a value of another type
     * throws ClassCastException.
     */
    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey(LOCATOR_EXTRA)) {
                locator = ((ItemLocator)(extras_.getSerializable(LOCATOR_EXTRA)));
            }
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Notifying after the superclass call means the view tree is already in place when
        // onViewChanged looks views up.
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
        // Re-reading the extras keeps locator in step with a replacement Intent; a new Intent
        // without the key keeps the old locator.
        injectExtras_();
    }

    public static RabSettingsActivity_.IntentBuilder_ intent(Context context) {
        return new RabSettingsActivity_.IntentBuilder_(context);
    }

    @Override
    protected void checkConnection() {
        // Forwards the superclass check to the main thread through UiThreadExecutor with no delay;
        // the similar overrides below follow the same pattern.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                RabSettingsActivity_.super.checkConnection();
            }
        }, 0);
    }

    @Override
    public void checkForLocationServiceOnRab() {
        // Runs on a BackgroundExecutor thread with no delay under the serial name "checkLocation",
        // so repeated calls run one after another rather than overlapping. Any Throwable is handed
        // to the default uncaught exception handler instead of being lost on the worker thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "checkLocation") {
            @Override
            public void execute() {
                try {
                    RabSettingsActivity_.super.checkForLocationServiceOnRab();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void checkStoragePermission() {
        // Waits 1000 ms before running the superclass check off the main thread, with failures
        // sent to the default uncaught exception handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000, "") {
            @Override
            public void execute() {
                try {
                    RabSettingsActivity_.super.checkStoragePermission();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Lets onViewChanged look views up through the HasViews interface; an id absent from the
        // layout yields null.
        return findViewById(id);
    }

    @Override
    protected void launchOTAU() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                RabSettingsActivity_.super.launchOTAU();
            }
        }, 0);
    }

    @Override
    protected void migrateSchedules() {
        // Runs the superclass migration on a background thread with no delay, so the caller is not
        // blocked while it works.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
            @Override
            public void execute() {
                try {
                    RabSettingsActivity_.super.migrateSchedules();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swapping in this activity's notifier around init_ and super.onCreate makes any listener
        // registered in that window, this one included, attach to onViewChangedNotifier_. The
        // previous notifier is restored afterwards so later instances are unaffected.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout after super.onCreate fires onViewChanged, so views are bound and
        // afterViews runs only after the superclass has finished creating.
        setContentView(R.layout.activity_rab_settings);
    }

    @Override
    protected void onDateAndTimeNotUpdated() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                RabSettingsActivity_.super.onDateAndTimeNotUpdated();
            }
        }, 0);
    }

    @Override
    protected void onDateInfoLoaded(final String dateStr) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                RabSettingsActivity_.super.onDateInfoLoaded(dateStr);
            }
        }, 0);
    }

    @Override
    public void onItemNotFound() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                RabSettingsActivity_.super.onItemNotFound();
            }
        }, 0);
    }

    @Override
    protected void onTimeInfoLoaded(final String timeStr) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                RabSettingsActivity_.super.onTimeInfoLoaded(timeStr);
            }
        }, 0);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Casts each looked-up view to its field's type, so a view of the wrong type in the layout
        // throws ClassCastException here, while a missing id leaves the field null.
        userMessage = ((UserMessage) hasViews.internalFindViewById(R.id.userMessage));
        connectionMessage = ((ConnectionMessage) hasViews.internalFindViewById(R.id.connectionMessage));
        settingsHeader = ((SettingsHeader) hasViews.internalFindViewById(R.id.settings_header));
        statusImage = ((ImageView) hasViews.internalFindViewById(R.id.rab_status_image));
        rabNetwork = ((TextView) hasViews.internalFindViewById(R.id.rab_network));
        configureButton = ((Button) hasViews.internalFindViewById(R.id.configure_button));
        // These three views are kept only as locals because they are needed just to attach click
        // handlers.
        View view_edit_picture = hasViews.internalFindViewById(R.id.item_image);
        View view_edit_name = hasViews.internalFindViewById(R.id.edit_name);
        View rab_link = hasViews.internalFindViewById(R.id.rab_link);
        // Each listener is attached only when its view exists, so a layout lacking one of these
        // ids still binds the rest.
        if (view_edit_picture != null) {
            view_edit_picture.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    editPicture();
                }
            });
        }
        if (view_edit_name != null) {
            view_edit_name.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    editName();
                }
            });
        }
        if (rab_link != null) {
            rab_link.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    rabLink();
                }
            });
        }
        if (configureButton != null) {
            configureButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    configureWifi();
                }
            });
        }
        // Called last, after every field and listener is set, so afterViews can rely on them.
        afterViews();
    }

    @Override
    public void openLogin() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                RabSettingsActivity_.super.openLogin();
            }
        }, 0);
    }

    @Override
    public void publishProgress(final int titleResId, final int msgResId) {
        // Both resource ids are captured as final so the posted Runnable forwards them unchanged.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                RabSettingsActivity_.super.publishProgress(titleResId, msgResId);
            }
        }, 0);
    }

    @Override
    protected void reEnableHelpDialog() {
        // Takes the same delayed background path as checkStoragePermission: it waits 1000 ms, then
        // runs off the main thread with failures sent to the default handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000, "") {
            @Override
            public void execute() {
                try {
                    RabSettingsActivity_.super.reEnableHelpDialog();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void refresh() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                RabSettingsActivity_.super.refresh();
            }
        }, 0);
    }

    @Override
    public void refreshInfo() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                RabSettingsActivity_.super.refreshInfo();
            }
        }, 0);
    }

    @Override
    public void showMessage(final int messageId) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                RabSettingsActivity_.super.showMessage(messageId);
            }
        }, 0);
    }

    @Override
    protected void showProgressDialog(final Activity activity, final boolean cancelable, final String title, final String message) {
        // All four arguments are forwarded as captured; the activity passed in need not be this
        // one.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                RabSettingsActivity_.super.showProgressDialog(activity, cancelable, title, message);
            }
        }, 0);
    }

    @Override
    protected void toggleConfigureButton() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                RabSettingsActivity_.super.toggleConfigureButton();
            }
        }, 0);
    }

    @Override
    public void unpublishProgress() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                RabSettingsActivity_.super.unpublishProgress();
            }
        }, 0);
    }

    @Override
    protected void showMessage(final String msg) {
        // String overload of showMessage, also forwarded on the main thread; the overload above
        // takes a resource id instead.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                RabSettingsActivity_.super.showMessage(msg);
            }
        }, 0);
    }

    /**
     * Launching through a platform fragment makes startForResult deliver the result to that
     * fragment rather than to its activity.
     */
    public static RabSettingsActivity_.IntentBuilder_ intent(android.app.Fragment fragment) {
        return new RabSettingsActivity_.IntentBuilder_(fragment);
    }

    /**
     * Same as the platform-fragment overload, but for a support fragment, which startForResult
     * checks first.
     */
    public static RabSettingsActivity_.IntentBuilder_ intent(androidx.fragment.app.Fragment supportFragment) {
        return new RabSettingsActivity_.IntentBuilder_(supportFragment);
    }

    /**
     * Holds at most one fragment, set by whichever constructor was used, and that choice decides
     * where startForResult routes the launch.
     */
    public static class IntentBuilder_
            extends ActivityIntentBuilder<RabSettingsActivity_.IntentBuilder_> {

        private Fragment fragment_;
        private androidx.fragment.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, RabSettingsActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // Uses the fragment's host activity as the context, which getActivity returns only
            // while the fragment is attached.
            super(fragment.getActivity(), RabSettingsActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            super(fragment.getActivity(), RabSettingsActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_!= null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            // The returned starter wraps the builder's context whichever route was taken.
            return new PostActivityStarter(context);
        }

        /**
         * Stores the locator under the key that injectExtras_ reads back with getSerializable.
         */
        public RabSettingsActivity_.IntentBuilder_ locator(ItemLocator locator) {
            return super.extra("com.alvafen.app.device.details.RAB", locator);
        }

    }
}
