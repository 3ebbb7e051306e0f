/*
 * This subclass is the class the screen is really launched as. It injects the beans and the
 * deviceId extra before the parent's onCreate runs. When the content view is set, it binds the
 * view fields and the send click, then calls afterViews. Overridden methods either repost the
 * parent's version to the main thread through UiThreadExecutor or queue it on BackgroundExecutor.
 * IntentBuilder_ builds the launching intent with the deviceId extra and starts it from a context,
 * a platform fragment or a support fragment.
 */
package com.alvafen.app.device.test;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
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

public final class SendTestMessageActivity_
        extends SendTestMessageActivity
        implements HasViews, OnViewChangedListener {

    public static final String DEVICE_ID_EXTRA = "deviceId";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This object's notifier is made current while init_ and the parent's onCreate run, so
        // registerOnViewChangedListener in init_ adds this activity to it. The previous notifier
        // is put back afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // This runs after the notifier is restored, but the override below notifies this
        // activity's own notifier. So onViewChanged still fires, after the parent's action-bar and
        // title setup.
        setContentView(R.layout.activity_send_test_message);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // The beans are assigned before the parent's onCreate runs, so code there can already use
        // them.
        aviOnApplication = AviOnApplication_.getInstance();
        session = AviOnSession_.getInstance_(this);
        permissionsHelper = PermissionsHelper_.getInstance_(this);
        permissionsManager = PermissionsManager_.getInstance_(this);
        trackEventExecutor = TrackEventExecutor_.getInstance_(this);
        scheduleAndScenesHelper = ScheduleAndScenesHelper_.getInstance_(this);
        appRatingCoordinator = AppRatingCoordinator_.getInstance_(this);
        injectExtras_();
    }

    private void injectExtras_() {
        // With no extras, or no deviceId key, deviceId keeps its default of 0.
        Bundle extras_ = getIntent().getExtras();
        if (extras_ != null) {
            if (extras_.containsKey(DEVICE_ID_EXTRA)) {
                deviceId = extras_.getLong(DEVICE_ID_EXTRA);
            }
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each form of setContentView ends in onViewChanged, which binds every view field again
        // and calls afterViews again.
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
        // A replacing intent refreshes only the deviceId field. The target text written in
        // afterViews stays as it was.
        injectExtras_();
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // A view missing from the layout is bound as null. The click listener below is attached
        // only when the send button is found.
        userMessage = ((UserMessage) hasViews.internalFindViewById(R.id.userMessage));
        connectionMessage = ((ConnectionMessage) hasViews.internalFindViewById(R.id.connectionMessage));
        targetTv = ((TextView) hasViews.internalFindViewById(R.id.test_message_target));
        verbSpinner = ((Spinner) hasViews.internalFindViewById(R.id.test_message_verb));
        nounSpinner = ((Spinner) hasViews.internalFindViewById(R.id.test_message_noun));
        payloadEt = ((EditText) hasViews.internalFindViewById(R.id.test_message_payload));
        sendButton = ((Button) hasViews.internalFindViewById(R.id.test_message_send));
        logTv = ((TextView) hasViews.internalFindViewById(R.id.test_message_log));
        {
            View view_0 = hasViews.internalFindViewById(R.id.test_message_send);
            if (view_0 != null) {
                view_0.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Routes the click to send(), which is declared with @Click in the parent.
                        SendTestMessageActivity_.this.send();
                    }
                });
            }
        }
        // afterViews runs only after the fields above are bound, so targetTv and the spinners are
        // set when it fills them.
        afterViews();
    }

    @Override
    protected void checkConnection() {
        // Posts the parent's version to the main thread with no delay. The same pattern is used by
        // the UI-thread overrides that follow.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SendTestMessageActivity_.super.checkConnection();
            }
        }, 0L);
    }

    @Override
    public void openLogin() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SendTestMessageActivity_.super.openLogin();
            }
        }, 0L);
    }

    @Override
    public void publishProgress(final int titleResId, final int msgResId) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SendTestMessageActivity_.super.publishProgress(titleResId, msgResId);
            }
        }, 0L);
    }

    @Override
    public void showMessage(final int messageId) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SendTestMessageActivity_.super.showMessage(messageId);
            }
        }, 0L);
    }

    @Override
    public void unpublishProgress() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SendTestMessageActivity_.super.unpublishProgress();
            }
        }, 0L);
    }

    @Override
    protected void showProgressDialog(final Activity activity, final boolean cancelable, final String title, final String message) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SendTestMessageActivity_.super.showProgressDialog(activity, cancelable, title, message);
            }
        }, 0L);
    }

    @Override
    protected void appendLog(final String line) {
        // This is how lines logged from the BLE callback reach logTv on the main thread.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SendTestMessageActivity_.super.appendLog(line);
            }
        }, 0L);
    }

    @Override
    public void checkForLocationServiceOnRab() {
        // Runs the parent's version on a background thread under the serial key "checkLocation",
        // so tasks sharing that key run one at a time. Any throwable is handed to the default
        // uncaught-exception handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "checkLocation") {
            @Override
            public void execute() {
                try {
                    SendTestMessageActivity_.super.checkForLocationServiceOnRab();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void checkStoragePermission() {
        // Queued with a 1000 ms delay before the parent's version runs.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000L, "") {
            @Override
            public void execute() {
                try {
                    SendTestMessageActivity_.super.checkStoragePermission();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void migrateSchedules() {
        // Queued with no delay, and errors are reported the same way as in the tasks above.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    SendTestMessageActivity_.super.migrateSchedules();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void reEnableHelpDialog() {
        // Also delayed by 1000 ms before the parent's version runs.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000L, "") {
            @Override
            public void execute() {
                try {
                    SendTestMessageActivity_.super.reEnableHelpDialog();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * The builder's intent targets this subclass, so the injection above runs when the screen
     * opens.
     */
    public static SendTestMessageActivity_.IntentBuilder_ intent(Context context) {
        return new SendTestMessageActivity_.IntentBuilder_(context);
    }

    public static SendTestMessageActivity_.IntentBuilder_ intent(android.app.Fragment fragment) {
        return new SendTestMessageActivity_.IntentBuilder_(fragment);
    }

    public static SendTestMessageActivity_.IntentBuilder_ intent(androidx.fragment.app.Fragment supportFragment) {
        return new SendTestMessageActivity_.IntentBuilder_(supportFragment);
    }

    public static class IntentBuilder_
            extends ActivityIntentBuilder<SendTestMessageActivity_.IntentBuilder_> {

        private android.app.Fragment fragment_;
        private androidx.fragment.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, SendTestMessageActivity_.class);
        }

        public IntentBuilder_(android.app.Fragment fragment) {
            // The fragment's activity serves as the context. The fragment is kept so that
            // startForResult can start from it and the result comes back to the fragment.
            super(fragment.getActivity(), SendTestMessageActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            super(fragment.getActivity(), SendTestMessageActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // The support fragment is tried first, then the platform fragment, then an Activity
            // context. A context that is not an activity gets a plain start, and the request code
            // is dropped.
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

        public SendTestMessageActivity_.IntentBuilder_ deviceId(long deviceId) {
            // Stores the id under DEVICE_ID_EXTRA, the same key that injectExtras_ reads back.
            return super.extra(DEVICE_ID_EXTRA, deviceId);
        }
    }
}
