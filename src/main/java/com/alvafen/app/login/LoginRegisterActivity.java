/*
 * Shows one form in two modes, login or account creation, toggled by a link; the chosen mode
 * survives recreation. A click trims the e-mail and names, clears old errors and lets the view
 * model check the input. If the input passes, the request runs on a background thread, and
 * onLoginStart or onRegisterStart lock the controls until an error arrives. A success value from
 * the view model's LiveData triggers push registration and openNextScreen, which starts a cleared
 * task and finishes this screen.
 */
package com.alvafen.app.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.lifecycle.Observer;

import com.alvafen.R;
import com.alvafen.app.AviOnActivity;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.app.device.DashboardActivity_;
import com.alvafen.app.validation.ValidationActivity_;
import com.alvafen.domain.User;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

/**
 * The first screen without a session: log in with e-mail and password, or create an account
 * (e-mail, password, first and last name, marketing opt-in). The checks, the requests and the
 * errors come from {@link LoginRegisterViewModel}; on success the dashboard opens, or the e-mail
 * verification screen while the account still needs it.
 */
@EActivity(R.layout.activity_login_register)
public class LoginRegisterActivity extends AviOnActivity implements LoginRegisterView {

    private static final String TAG = LoginRegisterActivity.class.getSimpleName();
    /**
     * This bundle key stores registerMode, so a rotation keeps the chosen mode.
     */
    private static final String STATE_REGISTER_MODE = "register_mode";

    @Bean
    protected LoginRegisterViewModel viewModel;

    @ViewById(R.id.login_title)
    protected TextView title;
    @ViewById(R.id.login_email)
    protected EditText emailView;
    @ViewById(R.id.login_password)
    protected EditText passwordView;
    @ViewById(R.id.register_fields)
    protected View registerFields;
    @ViewById(R.id.register_first_name)
    protected EditText firstNameView;
    @ViewById(R.id.register_last_name)
    protected EditText lastNameView;
    @ViewById(R.id.register_marketing)
    protected CheckBox marketingView;
    @ViewById(R.id.login_error)
    protected TextView errorView;
    @ViewById(R.id.login_progress)
    protected ProgressBar progressView;
    @ViewById(R.id.login_button)
    protected Button loginButton;
    @ViewById(R.id.register_button)
    protected Button registerButton;
    @ViewById(R.id.switch_mode)
    protected TextView switchModeView;

    /**
     * registerMode selects which fields and button showMode reveals; false means login.
     */
    protected boolean registerMode = false;
    /**
     * This flag is true from onLoginStart or onRegisterStart until an error arrives. While it is
     * set, every click handler returns at once, so a second tap cannot send a second request.
     */
    private boolean working = false;

    /**
     * Only an explicit TRUE moves on; false and null values are ignored. Push registration runs
     * before openNextScreen.
     */
    private final Observer<Boolean> loginObserver = success -> {
        if (Boolean.TRUE.equals(success)) {
            AviOnLogger.i(TAG, "Login succeeded in " + viewModel.getLoginTimeSpent() + " ms");
            viewModel.registerPushNotifications();
            openNextScreen();
        }
    };

    private final Observer<Boolean> registerObserver = success -> {
        if (Boolean.TRUE.equals(success)) {
            AviOnLogger.i(TAG, "Account created");
            viewModel.registerPushNotifications();
            openNextScreen();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            registerMode = savedInstanceState.getBoolean(STATE_REGISTER_MODE, false);
        }
        // This call is paired with setOnLogin(false) in onDestroy, so the flag is true only while
        // this screen exists.
        aviOnApplication.setOnLogin(true);
        // A user who is already signed in goes on at once.
        if (User.isAuthenticated()) {
            // Because openNextScreen is posted to the main thread, it runs only after onCreate and
            // the view binding have finished.
            openNextScreen();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_REGISTER_MODE, registerMode);
    }

    @Override
    protected void onDestroy() {
        aviOnApplication.setOnLogin(false);
        // Observers added with observeForever are not removed by the lifecycle. Without these two
        // calls, the view model would keep this destroyed activity and could still call
        // openNextScreen on it.
        viewModel.getLoginSucces().removeObserver(loginObserver);
        viewModel.getRegisterSucces().removeObserver(registerObserver);
        viewModel.setView(null);
        super.onDestroy();
    }

    @AfterViews
    protected void afterViews() {
        // The view is set before any observer is attached, so the view model's callbacks have a
        // target from the first request.
        viewModel.setView(this);
        // The view model posts each success once (postValue from the request thread); observed
        // for as long as this screen exists, so a success while it is paused still moves on.
        viewModel.getLoginSucces().observeForever(loginObserver);
        viewModel.getRegisterSucces().observeForever(registerObserver);
        // Unlike the success observers, this one follows the lifecycle, so errors are shown only
        // while the screen is started. A non-null error ends the working state and shows its
        // description; null hides the message.
        viewModel.getShowLoginRegisterError().observe(this, error -> {
            if (error != null) {
                setWorking(false);
                errorView.setText(error.getErrorDescription());
                errorView.setVisibility(View.VISIBLE);
            } else {
                errorView.setVisibility(View.GONE);
            }
        });
        showMode();
    }

    private void showMode() {
        registerFields.setVisibility(registerMode ? View.VISIBLE : View.GONE);
        loginButton.setVisibility(registerMode ? View.GONE : View.VISIBLE);
        registerButton.setVisibility(registerMode ? View.VISIBLE : View.GONE);
        title.setText(registerMode ? R.string.login_title_register : R.string.login_title_login);
        switchModeView.setText(registerMode ? R.string.login_switch_to_login : R.string.login_switch_to_register);
        // Each switch also hides any error left from the other mode.
        errorView.setVisibility(View.GONE);
    }

    /**
     * The working state shows the spinner and disables both buttons and the mode link. It does not
     * disable the text fields.
     */
    private void setWorking(boolean working) {
        this.working = working;
        progressView.setVisibility(working ? View.VISIBLE : View.GONE);
        loginButton.setEnabled(!working);
        registerButton.setEnabled(!working);
        switchModeView.setEnabled(!working);
    }

    @Click(R.id.switch_mode)
    protected void switchMode() {
        if (working) {
            return;
        }
        // For example, in login mode a tap sets registerMode to true and clears the field and
        // view-model errors. showMode then reveals the name fields and the register button.
        registerMode = !registerMode;
        clearFieldErrors();
        viewModel.resetError();
        showMode();
    }

    @Click(R.id.login_button)
    protected void login() {
        if (working) {
            return;
        }
        clearFieldErrors();
        viewModel.resetError();
        // The e-mail is trimmed but the password is taken as typed, so spaces count toward its
        // length.
        String email = emailView.getText().toString().trim();
        String password = passwordView.getText().toString();
        if (viewModel.checkCredentials(email, password)) {
            doLogin();
        }
    }

    @Click(R.id.register_button)
    protected void register() {
        if (working) {
            return;
        }
        clearFieldErrors();
        viewModel.resetError();
        // The opt-in is passed before validation, so the view model holds the checkbox state even
        // when the input is rejected.
        viewModel.setMarketingOptIn(marketingView.isChecked());
        String email = emailView.getText().toString().trim();
        String password = passwordView.getText().toString();
        String firstName = firstNameView.getText().toString().trim();
        String lastName = lastNameView.getText().toString().trim();
        if (viewModel.validateRegisterInfo(email, password, firstName, lastName)) {
            doRegister();
        }
    }

    @Background
    protected void doLogin() {
        // This runs off the main thread, and its outcome comes back through the LiveData observed
        // in afterViews.
        viewModel.createSession();
    }

    @Background
    protected void doRegister() {
        viewModel.createUser();
    }

    private void clearFieldErrors() {
        // Passing null removes the error icon and message from each field.
        emailView.setError(null);
        passwordView.setError(null);
    }

    // LoginRegisterView

    @Override
    public void onLoginStart() {
        setWorking(true);
    }

    /**
     * Marks the fields that failed the view model's checks (the same rules: both required, a
     * password of at least 4 characters, an e-mail with an '@').
     */
    @Override
    public void onLoginValidationError() {
        // The fields are read again rather than passed in. For example, password "abc" has 3
        // characters and gets the invalid-password error, and e-mail "user" has no '@' and gets
        // the invalid-email error, both at once.
        String email = emailView.getText().toString().trim();
        String password = passwordView.getText().toString();
        if (TextUtils.isEmpty(password)) {
            passwordView.setError(getString(R.string.error_field_required));
        } else if (password.length() < 4) {
            passwordView.setError(getString(R.string.error_invalid_password));
        }
        if (TextUtils.isEmpty(email)) {
            emailView.setError(getString(R.string.error_field_required));
        } else if (!email.contains("@")) {
            emailView.setError(getString(R.string.error_invalid_email));
        }
    }

    @Override
    public void onRegisterStart() {
        setWorking(true);
    }

    /**
     * The dashboard, or the e-mail verification screen while the account still needs it.
     */
    @UiThread
    protected void openNextScreen() {
        // openNextScreen can be reached from onCreate and from both success observers. Once
        // finish() has run, later calls do nothing, so only one next screen starts.
        if (isFinishing()) {
            return;
        }
        // Both branches clear the task, so pressing back on the next screen does not return here.
        if (User.isAuthenticated() && User.getInstance().needEmailVerification()) {
            ValidationActivity_.intent(this)
                    .flags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    .start();
        } else {
            DashboardActivity_.intent(this)
                    .flags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    .start();
        }
        finish();
    }
}
