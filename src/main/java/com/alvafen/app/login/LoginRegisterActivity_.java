/*
 * Wires LoginRegisterActivity: it fills the application and a new view model before the base
 * onCreate, then sets the login layout. The layout's change notice binds twelve views, attaches
 * the three click handlers and calls afterViews. doLogin and doRegister are sent to background
 * threads, while openNextScreen and the progress and message methods are posted to the main
 * thread's queue. The static intent methods return a builder that starts this screen from a
 * context or a fragment.
 */
package com.alvafen.app.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.alvafen.R;
import com.alvafen.app.AviOnApplication_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Injects the application and the view model, sets the login layout, binds its views and
 * clicks, and runs the requests in the background.
 */
public final class LoginRegisterActivity_ extends LoginRegisterActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Each setContentView override fires this notifier to bind the views, and init_ registers this
     * activity on it.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // init_ runs with this notifier as the static one, so the registration lands here. The
        // earlier notifier is restored right after the base onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout after the base onCreate means afterViews, and with it setView, the
        // observers and showMode, starts only once registerMode has been restored.
        setContentView(R.layout.activity_login_register);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        aviOnApplication = AviOnApplication_.getInstance();
        // Each activity gets a fresh view model, so setView in afterViews and the observer
        // removals in onDestroy concern this screen only.
        viewModel = LoginRegisterViewModel_.getInstance_(this);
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
    public <T extends View> T internalFindViewById(int id) {
        // The unchecked cast lets onViewChanged assign to fields of any view type without its own
        // cast. A view of the wrong type fails with ClassCastException at the assignment.
        return ((T) findViewById(id));
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        title = hasViews.internalFindViewById(R.id.login_title);
        emailView = hasViews.internalFindViewById(R.id.login_email);
        passwordView = hasViews.internalFindViewById(R.id.login_password);
        registerFields = hasViews.internalFindViewById(R.id.register_fields);
        firstNameView = hasViews.internalFindViewById(R.id.register_first_name);
        lastNameView = hasViews.internalFindViewById(R.id.register_last_name);
        marketingView = hasViews.internalFindViewById(R.id.register_marketing);
        errorView = hasViews.internalFindViewById(R.id.login_error);
        progressView = hasViews.internalFindViewById(R.id.login_progress);
        loginButton = hasViews.internalFindViewById(R.id.login_button);
        registerButton = hasViews.internalFindViewById(R.id.register_button);
        switchModeView = hasViews.internalFindViewById(R.id.switch_mode);
        // Listeners are attached only to views found in the layout. A layout without one of these
        // ids leaves that field null and that action without a handler.
        if (switchModeView != null) {
            switchModeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LoginRegisterActivity_.this.switchMode();
                }
            });
        }
        if (loginButton != null) {
            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LoginRegisterActivity_.this.login();
                }
            });
        }
        if (registerButton != null) {
            registerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LoginRegisterActivity_.this.register();
                }
            });
        }
        // This is called last, so afterViews sees all twelve fields assigned.
        afterViews();
    }

    @Override
    protected void doLogin() {
        // The request starts at once on an executor thread, and any throwable from it goes to the
        // default uncaught exception handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    LoginRegisterActivity_.super.doLogin();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void doRegister() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    LoginRegisterActivity_.super.doRegister();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void openNextScreen() {
        // Posting makes the switch to the next screen run on the main thread even when a success
        // arrives from a request thread. It also runs only after the current main-thread work,
        // such as onCreate, completes.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                LoginRegisterActivity_.super.openNextScreen();
            }
        }, 0L);
    }

    /**
     * These screen updates are posted to the main thread, so the background request can call them.
     */
    @Override
    public void openLogin() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                LoginRegisterActivity_.super.openLogin();
            }
        }, 0L);
    }

    @Override
    public void publishProgress(final int title, final int message) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                LoginRegisterActivity_.super.publishProgress(title, message);
            }
        }, 0L);
    }

    @Override
    public void showMessage(final int resource) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                LoginRegisterActivity_.super.showMessage(resource);
            }
        }, 0L);
    }

    @Override
    public void unpublishProgress() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                LoginRegisterActivity_.super.unpublishProgress();
            }
        }, 0L);
    }

    public static LoginRegisterActivity_.IntentBuilder_ intent(Context context) {
        return new LoginRegisterActivity_.IntentBuilder_(context);
    }

    public static LoginRegisterActivity_.IntentBuilder_ intent(android.app.Fragment fragment) {
        return new LoginRegisterActivity_.IntentBuilder_(fragment);
    }

    /**
     * The fragment forms read fragment.getActivity() at once, so the fragment must be attached
     * when the builder is made.
     */
    public static LoginRegisterActivity_.IntentBuilder_ intent(androidx.fragment.app.Fragment supportFragment) {
        return new LoginRegisterActivity_.IntentBuilder_(supportFragment);
    }

    public static class IntentBuilder_ extends ActivityIntentBuilder<LoginRegisterActivity_.IntentBuilder_> {

        private android.app.Fragment fragment_;
        private androidx.fragment.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, LoginRegisterActivity_.class);
        }

        public IntentBuilder_(android.app.Fragment fragment) {
            super(fragment.getActivity(), LoginRegisterActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            super(fragment.getActivity(), LoginRegisterActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // The launcher is checked from most to least specific. With an AndroidX or framework
            // fragment, the result returns to that fragment; with an Activity, to the Activity. A
            // plain Context starts the screen with no request code, so nothing comes back.
            if (fragmentSupport_ != null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else if (fragment_ != null) {
                fragment_.startActivityForResult(intent, requestCode, lastOptions);
            } else if (context instanceof Activity) {
                ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
            } else {
                context.startActivity(intent, lastOptions);
            }
            return new PostActivityStarter(context);
        }
    }
}
