/*
 * Subclass that supplies what ValidationActivity declares. onCreate injects the application, the
 * view model and the logout runner, then sets the verification layout. Any setContentView tells
 * the view-changed notifier, whose callback looks up the message, check and logout views, wires
 * the two clicks and then calls afterViews, which hands this activity to the view model.
 * openDashboard and the screen methods are overridden to run the parent's version on the main
 * thread, and intent builds the Intent that opens this class.
 */
package com.alvafen.app.validation;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;

import com.alvafen.R;
import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.session.LogoutRunner_;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Injects the application, the view model and the logout runner, sets the verification layout
 * and binds its views and clicks.
 */
public final class ValidationActivity_ extends ValidationActivity
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // init_ runs while this instance's notifier is current and before super.onCreate. The
        // registration therefore goes to that notifier, and viewModel and logoutRunner are set
        // before the superclass's onCreate runs and before afterViews uses viewModel.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        setContentView(R.layout.activity_validation);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        aviOnApplication = AviOnApplication_.getInstance();
        // Both beans are obtained with this activity as their context.
        viewModel = ValidationViewModel_.getInstance_(this);
        logoutRunner = LogoutRunner_.getInstance_(this);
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
        return ((T) findViewById(id));
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        messageView = hasViews.internalFindViewById(R.id.validation_message);
        checkButton = hasViews.internalFindViewById(R.id.validation_check);
        logoutButton = hasViews.internalFindViewById(R.id.validation_logout);
        // A view the layout lacks comes back null, and its click is then left unwired.
        if (checkButton != null) {
            checkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ValidationActivity_.this.checkNow();
                }
            });
        }
        if (logoutButton != null) {
            logoutButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ValidationActivity_.this.logout();
                }
            });
        }
        // afterViews comes after the three lookups because it writes to messageView and sets the
        // view model's view.
        afterViews();
    }

    @Override
    protected void openDashboard() {
        // openDashboard always reaches the parent through UiThreadExecutor. The validated flag and
        // the dashboard start therefore run on the main thread, even when onValidationSuccess
        // arrives from a background thread.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ValidationActivity_.super.openDashboard();
            }
        }, 0L);
    }

    @Override
    public void openLogin() {
        // openLogin, publishProgress, showMessage and unpublishProgress are likewise handed to the
        // main thread with no delay.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ValidationActivity_.super.openLogin();
            }
        }, 0L);
    }

    @Override
    public void publishProgress(final int title, final int message) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ValidationActivity_.super.publishProgress(title, message);
            }
        }, 0L);
    }

    @Override
    public void showMessage(final int resource) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ValidationActivity_.super.showMessage(resource);
            }
        }, 0L);
    }

    @Override
    public void unpublishProgress() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ValidationActivity_.super.unpublishProgress();
            }
        }, 0L);
    }

    /**
     * intent(context) and intent(fragment) both return a builder for this class; the fragment form
     * lets the result of startForResult go back to the fragment.
     */
    public static ValidationActivity_.IntentBuilder_ intent(Context context) {
        return new ValidationActivity_.IntentBuilder_(context);
    }

    public static ValidationActivity_.IntentBuilder_ intent(androidx.fragment.app.Fragment supportFragment) {
        return new ValidationActivity_.IntentBuilder_(supportFragment);
    }

    public static class IntentBuilder_ extends ActivityIntentBuilder<ValidationActivity_.IntentBuilder_> {

        private androidx.fragment.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, ValidationActivity_.class);
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            super(fragment.getActivity(), ValidationActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // A held fragment starts the activity itself. An activity context starts it for a
            // result with the last options, and any other context starts it without a result.
            if (fragmentSupport_ != null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else if (context instanceof Activity) {
                ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
            } else {
                context.startActivity(intent, lastOptions);
            }
            return new PostActivityStarter(context);
        }
    }
}
