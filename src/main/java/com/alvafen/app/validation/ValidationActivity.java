/*
 * Runs the e-mail verification screen's lifecycle around ValidationViewModel. It binds itself as
 * the model's view, starts a check on every resume and stops polling on pause, on check now and on
 * logout. A confirmed verification, or a user already verified at resume, leads to openDashboard,
 * which starts the dashboard in a fresh task once and closes this screen; a logged-out user is
 * sent to login.
 */
package com.alvafen.app.validation;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.app.AviOnActivity;
import com.alvafen.app.device.DashboardActivity_;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.app.session.LogoutRunner;
import com.alvafen.domain.User;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

/**
 * Waits for the e-mail verification of a new account: {@link ValidationViewModel} asks the server
 * every 10 s while the screen is visible (and at once on "check now"); once the e-mail is
 * verified the dashboard opens. The user can also log out from here.
 */
@EActivity(R.layout.activity_validation)
public class ValidationActivity extends AviOnActivity implements ValidationView {

    private static final String TAG = ValidationActivity.class.getSimpleName();

    @Bean
    protected ValidationViewModel<ValidationActivity> viewModel;

    @Bean
    protected LogoutRunner logoutRunner;

    @ViewById(R.id.validation_message)
    protected TextView messageView;

    @ViewById(R.id.validation_check)
    protected Button checkButton;

    @ViewById(R.id.validation_logout)
    protected View logoutButton;

    /**
     * Set once by openDashboard, so a second success, for example from polling and a manual check
     * both answering, does not start the dashboard twice.
     */
    private boolean validated = false;

    @AfterViews
    protected void afterViews() {
        viewModel.view = this;
        viewModel.setVerificationType(ValidationViewModel.VerificationType.EMAIL);
        // The address is read only for a logged-in user; otherwise an empty one fills the
        // message's argument.
        String email = User.isAuthenticated() ? User.getInstance().getEmail() : "";
        messageView.setText(getString(R.string.validation_message, email));
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!User.isAuthenticated()) {
            // Logged out meanwhile (e.g. the session expired).
            openLogin();
            return;
        }
        if (!User.getInstance().needEmailVerification()) {
            openDashboard();
            return;
        }
        viewModel.checkIfValidated();
    }

    @Override
    protected void onPause() {
        viewModel.pausePolling();
        super.onPause();
    }

    @Click(R.id.validation_check)
    protected void checkNow() {
        viewModel.pausePolling();
        viewModel.checkIfValidated();
    }

    @Click(R.id.validation_logout)
    protected void logout() {
        viewModel.pausePolling();
        logoutRunner.logout();
    }

    @Override
    public void onValidationSuccess() {
        AviOnLogger.i(TAG, "E-mail verified");
        openDashboard();
    }

    @UiThread
    protected void openDashboard() {
        if (validated || isFinishing()) {
            return;
        }
        validated = true;
        viewModel.pausePolling();
        DashboardActivity_.intent(this)
                .flags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                .start();
        finish();
    }
}
