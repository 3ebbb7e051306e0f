/*
 * Wraps BehaviorsListActivity with field injection, view binding, thread switching and a typed
 * launch builder. onCreate first installs this activity's own view notifier. init_ then fills the
 * collaborator fields, reads the controllerLocator extra and calls afterInject. After that the
 * base onCreate runs, the previous notifier is restored and the layout is set. Setting the layout
 * notifies onViewChanged, which binds the views and calls afterViews. UI-facing overrides re-post
 * the base call to the main thread, while the location, storage, schedule-migration and
 * help-dialog overrides run it on a background thread, and IntentBuilder_ builds the intent that
 * opens this screen carrying the locator.
 */
package com.alvafen.app.device.details;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.alvafen.R;
import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.PermissionsManager_;
import com.alvafen.app.common.ConnectionMessage;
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

public final class BehaviorsListActivity_
        extends BehaviorsListActivity
        implements HasViews, OnViewChangedListener {

    /**
     * Bundle key written by IntentBuilder_.controllerLocator and read by injectExtras_, so both
     * sides depend on this one string.
     */
    public static final String CONTROLLER_LOCATOR_EXTRA = "controllerLocator";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier returns the notifier that was current. Keeping it lets the static slot
        // be restored once super.onCreate returns, so only registrations made inside this window
        // land on onViewChangedNotifier_.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // init_ runs before super.onCreate, so the injected fields and the extra are already set
        // when the base onCreate executes.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Runs after the notifier is restored. It still reaches onViewChanged, because the
        // override below notifies onViewChangedNotifier_ directly and this activity registered
        // with it during init_.
        setContentView(R.layout.activity_behaviors_list);
    }

    private void init_(Bundle savedInstanceState) {
        // Registers with whichever notifier is current, which is onViewChangedNotifier_ only
        // because onCreate swapped it in before calling init_.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        aviOnApplication = AviOnApplication_.getInstance();
        session = AviOnSession_.getInstance_(this);
        permissionsHelper = PermissionsHelper_.getInstance_(this);
        permissionsManager = PermissionsManager_.getInstance_(this);
        trackEventExecutor = TrackEventExecutor_.getInstance_(this);
        scheduleAndScenesHelper = ScheduleAndScenesHelper_.getInstance_(this);
        appRatingCoordinator = AppRatingCoordinator_.getInstance_(this);
        injectExtras_();
        // Comes after injectExtras_, so afterInject can already read controllerLocator.
        afterInject();
    }

    private void injectExtras_() {
        // With no extras or no matching key, controllerLocator keeps its existing value: null on
        // first creation, or the previous locator when reached through setIntent.
        Bundle extras_ = getIntent().getExtras();
        if (extras_ != null) {
            if (extras_.containsKey(CONTROLLER_LOCATOR_EXTRA)) {
                controllerLocator = ((ItemLocator) extras_.getSerializable(CONTROLLER_LOCATOR_EXTRA));
            }
        }
    }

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
        // Re-reads the extras from the new intent; afterInject is not called again on this path.
        super.setIntent(newIntent);
        injectExtras_();
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each field is looked up by ID in the current content, and a view absent from the layout
        // leaves its field null.
        userMessage = ((UserMessage) hasViews.internalFindViewById(R.id.userMessage));
        connectionMessage = ((ConnectionMessage) hasViews.internalFindViewById(R.id.connectionMessage));
        behaviorsLeftTv = ((TextView) hasViews.internalFindViewById(R.id.leftBehaviors));
        emptyView = ((LinearLayout) hasViews.internalFindViewById(R.id.empty));
        recyclerView = ((RecyclerView) hasViews.internalFindViewById(R.id.list));
        {
            // The empty view is fetched again for the listener, which is attached only when the
            // view exists, so a layout without it does not fail here.
            View view_0 = hasViews.internalFindViewById(R.id.empty);
            if (view_0 != null) {
                view_0.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        BehaviorsListActivity_.this.emptyClick();
                    }
                });
            }
        }
        // Called last, once every view field has been assigned.
        afterViews();
    }

    @Override
    protected void checkConnection() {
        // UiThreadExecutor hands the base call to the main thread with zero delay, so this and the
        // UI overrides below may be invoked from background work.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                BehaviorsListActivity_.super.checkConnection();
            }
        }, 0L);
    }

    @Override
    public void openLogin() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                BehaviorsListActivity_.super.openLogin();
            }
        }, 0L);
    }

    @Override
    public void publishProgress(final int titleResId, final int msgResId) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                BehaviorsListActivity_.super.publishProgress(titleResId, msgResId);
            }
        }, 0L);
    }

    @Override
    public void showMessage(final int messageId) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                BehaviorsListActivity_.super.showMessage(messageId);
            }
        }, 0L);
    }

    @Override
    public void unpublishProgress() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                BehaviorsListActivity_.super.unpublishProgress();
            }
        }, 0L);
    }

    @Override
    protected void showProgressDialog(final Activity activity, final boolean cancelable, final String title, final String message) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                BehaviorsListActivity_.super.showProgressDialog(activity, cancelable, title, message);
            }
        }, 0L);
    }

    @Override
    public void showToast(final String text) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                BehaviorsListActivity_.super.showToast(text);
            }
        }, 0L);
    }

    @Override
    public void checkForLocationServiceOnRab() {
        // Runs the base check on a BackgroundExecutor thread; the serial name checkLocation makes
        // tasks sharing that name run one after another instead of in parallel.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "checkLocation") {
            @Override
            public void execute() {
                try {
                    BehaviorsListActivity_.super.checkForLocationServiceOnRab();
                } catch (Throwable e) {
                    // Any throwable from the base call is passed to the default uncaught exception
                    // handler instead of disappearing inside the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void checkStoragePermission() {
        // The 1000L delay starts the storage check about one second after the call, on a
        // background thread, with no serial ordering.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000L, "") {
            @Override
            public void execute() {
                try {
                    BehaviorsListActivity_.super.checkStoragePermission();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void migrateSchedules() {
        // No delay and no serial name, so schedule migration can overlap other unnamed background
        // tasks.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    BehaviorsListActivity_.super.migrateSchedules();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void reEnableHelpDialog() {
        // Uses the same one-second background delay as the storage check.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000L, "") {
            @Override
            public void execute() {
                try {
                    BehaviorsListActivity_.super.reEnableHelpDialog();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * The three factories pick an IntentBuilder_ constructor; the fragment forms let
     * startForResult deliver the result to that fragment.
     */
    public static BehaviorsListActivity_.IntentBuilder_ intent(Context context) {
        return new BehaviorsListActivity_.IntentBuilder_(context);
    }

    public static BehaviorsListActivity_.IntentBuilder_ intent(android.app.Fragment fragment) {
        return new BehaviorsListActivity_.IntentBuilder_(fragment);
    }

    public static BehaviorsListActivity_.IntentBuilder_ intent(androidx.fragment.app.Fragment supportFragment) {
        return new BehaviorsListActivity_.IntentBuilder_(supportFragment);
    }

    public static class IntentBuilder_
            extends ActivityIntentBuilder<BehaviorsListActivity_.IntentBuilder_> {

        private android.app.Fragment fragment_;
        private androidx.fragment.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, BehaviorsListActivity_.class);
        }

        public IntentBuilder_(android.app.Fragment fragment) {
            // The fragment's host activity becomes the builder's context, and the fragment itself
            // is kept for startForResult.
            super(fragment.getActivity(), BehaviorsListActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            super(fragment.getActivity(), BehaviorsListActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Launch order is support fragment first, then framework fragment, then an Activity
            // context through ActivityCompat. Any other context falls back to startActivity, so
            // requestCode is dropped and no result comes back.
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
            return new PostActivityStarter(context);
        }

        public BehaviorsListActivity_.IntentBuilder_ controllerLocator(ItemLocator controllerLocator) {
            // Stores the locator as a Serializable under CONTROLLER_LOCATOR_EXTRA, which
            // injectExtras_ later reads with getSerializable and casts back to ItemLocator.
            return super.extra(CONTROLLER_LOCATOR_EXTRA, ((java.io.Serializable) controllerLocator));
        }
    }
}
