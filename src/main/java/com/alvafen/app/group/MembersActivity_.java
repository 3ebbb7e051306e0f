/*
 * Builds the members screen on top of MembersActivity. Before the base onCreate runs, it fills the
 * bean fields and reads the locator, name and members type from the launching intent. It then sets
 * the layout, and the layout's change notice binds the views and calls afterViews. Each UI-facing
 * method is posted to the main thread's queue. The location check, storage permission check,
 * schedule migration and help-dialog re-enabling run on background threads. The static intent
 * methods return a builder that writes the same three extra keys the activity reads back.
 */
package com.alvafen.app.group;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import androidx.core.app.ActivityCompat;
import com.alvafen.R;
import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.PermissionsManager_;
import com.alvafen.app.common.ConnectionMessage;
import com.alvafen.app.common.OverlayDialogHelper_;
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

/**
 * Injecting subclass of MembersActivity: beans, extras, views and the thread hopping of the
 * annotated methods.
 */
public final class MembersActivity_
        extends MembersActivity
        implements HasViews, OnViewChangedListener {

    /**
     * These extra keys are shared by injectExtras_ and IntentBuilder_, so a value put by
     * locator(), name() or membersType() is found under the same key when the screen starts.
     */
    public final static String LOCATOR_EXTRA = "locator";
    public final static String NAME_EXTRA = "name";
    public final static String MEMBERS_TYPE_EXTRA = "membersType";
    /**
     * Each activity has its own notifier. init_ registers this activity on it, and every
     * setContentView call fires it, which is what triggers onViewChanged.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The static notifier is swapped in only around init_ and the base onCreate, so the
        // listener registration lands on this activity's notifier. The previous one is put back
        // right after, so other screens keep theirs.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The layout is set after the base onCreate returns. View binding and afterViews therefore
        // come after the base setup and after the beans and extras from init_.
        setContentView(R.layout.activity_members);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Beans are assigned before afterInject and before the base onCreate, so code in either
        // can use them. viewModel is a fresh instance tied to this activity.
        aviOnApplication = AviOnApplication_.getInstance();
        session = AviOnSession_.getInstance_(this);
        permissionsHelper = PermissionsHelper_.getInstance_(this);
        permissionsManager = PermissionsManager_.getInstance_(this);
        trackEventExecutor = TrackEventExecutor_.getInstance_(this);
        scheduleAndScenesHelper = ScheduleAndScenesHelper_.getInstance_(this);
        appRatingCoordinator = AppRatingCoordinator_.getInstance_(this);
        viewModel = MembersFragmentViewModel_.getInstance_(this);
        overlayDialogHelper = OverlayDialogHelper_.getInstance_(this);
        // Extras are read after the beans and before afterInject, so afterInject sees locator,
        // name and membersType already set.
        injectExtras_();
        afterInject();
    }

    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        // Absent keys leave the field as it was. A missing extra keeps the default, or through
        // setIntent the earlier value, rather than clearing it to null.
        if (extras_ != null) {
            if (extras_.containsKey(LOCATOR_EXTRA)) {
                locator = ((ItemLocator) extras_.getSerializable(LOCATOR_EXTRA));
            }
            if (extras_.containsKey(NAME_EXTRA)) {
                name = extras_.getString(NAME_EXTRA);
            }
            if (extras_.containsKey(MEMBERS_TYPE_EXTRA)) {
                membersType = ((MembersType) extras_.getSerializable(MEMBERS_TYPE_EXTRA));
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // Re-reading the extras here means an intent passed to setIntent, for example from
        // onNewIntent, replaces locator, name and membersType on the running screen.
        injectExtras_();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // All three setContentView forms notify, so onViewChanged rebinds the views and calls
        // afterViews again each time the content is replaced.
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
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each lookup is cast to the field's type. An id missing from the layout leaves the field
        // null, and a view of another class throws ClassCastException here. afterViews runs only
        // after all five fields are set.
        userMessage = ((UserMessage) hasViews.internalFindViewById(R.id.userMessage));
        connectionMessage = ((ConnectionMessage) hasViews.internalFindViewById(R.id.connectionMessage));
        membersList = ((ListView) hasViews.internalFindViewById(R.id.members_list));
        membersTitle = ((TextView) hasViews.internalFindViewById(R.id.members_title));
        emptyView = ((TextView) hasViews.internalFindViewById(R.id.empty));
        afterViews();
    }

    @Override
    public void membersUpdateComplete() {
        // Posting to the main thread lets the view model report completion from a background
        // thread. Because the call goes through the queue, the base method runs later even when it
        // is called on the main thread.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                MembersActivity_.super.membersUpdateComplete();
            }
        }, 0L);
    }

    @Override
    protected void checkConnection() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                MembersActivity_.super.checkConnection();
            }
        }, 0L);
    }

    @Override
    protected void showProgressDialog(final Activity activity, final boolean show, final String title, final String message) {
        // The four arguments are final, so the posted task captures them as they were at the call.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                MembersActivity_.super.showProgressDialog(activity, show, title, message);
            }
        }, 0L);
    }

    @Override
    public void openLogin() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                MembersActivity_.super.openLogin();
            }
        }, 0L);
    }

    @Override
    public void publishProgress(final int title, final int message) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                MembersActivity_.super.publishProgress(title, message);
            }
        }, 0L);
    }

    @Override
    public void showMessage(final int resource) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                MembersActivity_.super.showMessage(resource);
            }
        }, 0L);
    }

    @Override
    public void unpublishProgress() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                MembersActivity_.super.unpublishProgress();
            }
        }, 0L);
    }

    @Override
    public void checkForLocationServiceOnRab() {
        // Tasks that share the "checkLocation" serial run one at a time in order, so repeated
        // calls do not run the location check concurrently.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "checkLocation") {
            @Override
            public void execute() {
                try {
                    MembersActivity_.super.checkForLocationServiceOnRab();
                } catch (Throwable e) {
                    // Any throwable from the base method goes to the default uncaught exception
                    // handler, so it is reported there instead of ending silently inside the
                    // executor thread.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void checkStoragePermission() {
        // This task starts after a 1000 ms delay. reEnableHelpDialog uses the same delay, while
        // migrateSchedules starts at once.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000L, "") {
            @Override
            public void execute() {
                try {
                    MembersActivity_.super.checkStoragePermission();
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
                    MembersActivity_.super.migrateSchedules();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void reEnableHelpDialog() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000L, "") {
            @Override
            public void execute() {
                try {
                    MembersActivity_.super.reEnableHelpDialog();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * There are three entry points: an Activity or other Context, a framework fragment, or an
     * AndroidX fragment. The fragment forms take the context from fragment.getActivity(), so the
     * fragment must be attached.
     */
    public static MembersActivity_.IntentBuilder_ intent(Context context) {
        return new MembersActivity_.IntentBuilder_(context);
    }

    public static MembersActivity_.IntentBuilder_ intent(android.app.Fragment fragment) {
        return new MembersActivity_.IntentBuilder_(fragment);
    }

    public static MembersActivity_.IntentBuilder_ intent(androidx.fragment.app.Fragment supportFragment) {
        return new MembersActivity_.IntentBuilder_(supportFragment);
    }

    public static class IntentBuilder_
            extends ActivityIntentBuilder<MembersActivity_.IntentBuilder_> {

        private android.app.Fragment fragment_;
        private androidx.fragment.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, MembersActivity_.class);
        }

        public IntentBuilder_(android.app.Fragment fragment) {
            super(fragment.getActivity(), MembersActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            super(fragment.getActivity(), MembersActivity_.class);
            fragmentSupport_ = fragment;
        }

        /**
         * The launcher is chosen in this order: AndroidX fragment, framework fragment, Activity,
         * plain Context. From a fragment, the result returns to that fragment's onActivityResult.
         * From a non-Activity context, the intent is started without a request code, so no result
         * comes back.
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
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new PostActivityStarter(context);
        }


        /**
         * Each setter stores its value under the key that injectExtras_ reads and returns the
         * builder for chaining, as in intent(ctx).locator(l).name("Kitchen").start().
         */
        public MembersActivity_.IntentBuilder_ locator(ItemLocator locator) {
            return super.extra(LOCATOR_EXTRA, locator);
        }

        public MembersActivity_.IntentBuilder_ name(String name) {
            return super.extra(NAME_EXTRA, name);
        }

        public MembersActivity_.IntentBuilder_ membersType(MembersType membersType) {
            return super.extra(MEMBERS_TYPE_EXTRA, membersType);
        }
    }
}
