/*
 * Polls the server until the signed-in user no longer needs the email or phone verification chosen
 * through setVerificationType. Each check fetches the user, copies any returned credentials into
 * the session user and saves it. It then either calls the view's onValidationSuccess or posts
 * pollRunnable on pollHandler to check again after POLL_INTERVAL_MS. Every failure also schedules
 * another check, and an unauthorized response first asks ChangesExecutor_ to refresh credentials.
 */
package com.alvafen.app.validation;

import android.content.Context;
import android.os.Handler;

import com.alvafen.app.changes.ChangesExecutor_;
import com.alvafen.app.common.ViewModel;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.domain.User;
import com.alvafen.persistence.UserManager;
import com.alvafen.rest.CreateSessionResponse;
import com.alvafen.rest.FetchUserResponse;
import com.alvafen.rest.HttpResponseErrorException;
import com.alvafen.rest.ResponseErrorHandler;
import com.alvafen.rest.RestAPI;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.rest.spring.annotations.RestService;
import org.springframework.http.HttpStatus;
import org.springframework.web.client.ResourceAccessException;

@EBean
public class ValidationViewModel<V extends ValidationView> extends ViewModel {

    @RootContext
    public Context context;

    /**
     * Receives onValidationSuccess, so it must be set before a check can succeed.
     */
    public V view;

    /**
     * Service used to communicate with the server.
     */
    @RestService
    protected RestAPI myRestClient;

    /**
     * new Handler() ties this to the Looper of the thread running afterInject, so that thread must
     * have one, and pollRunnable runs there.
     */
    private Handler pollHandler;
    private static final int POLL_INTERVAL_MS = 10000;

    private static String TAG = "ValidationViewModel";

    public enum VerificationType {
        EMAIL,
        PHONE
    }

    /**
     * While this is null, neither branch of the success test matches, so every check keeps
     * polling.
     */
    private VerificationType verificationType;

    @AfterInject
    protected void afterInject() {
        pollHandler = new Handler();
        myRestClient.getRestTemplate().setErrorHandler(new ResponseErrorHandler());
    }

    /**
     * Query the server for current user status, do we have verification still needed ?
     */
    @Background
    public void checkIfValidated() {
        try {
            // If this returns null, the NullPointerException thrown below is caught by the generic
            // catch and the check is rescheduled like any other failure.
            FetchUserResponse fetchUserResponse = myRestClient.fetchUser();
            if (fetchUserResponse.getCredentials() != null) {
                CreateSessionResponse.Credentials fetchedCredentials = fetchUserResponse.getCredentials();
                User currentUser = getSession().getUser();
                currentUser.updateCredentials(fetchedCredentials);
                User.setCurrentUser(currentUser);
                UserManager.saveCurrentUser();
            }

            // Each type is tested against its own flag only. For example, PHONE with
            // needPhoneVerification false succeeds even while email is still unverified.
            if ((VerificationType.EMAIL.equals(verificationType) && !getSession().getUser().needEmailVerification())
            || (VerificationType.PHONE.equals(verificationType) && !getSession().getUser().needPhoneVerification())) {
                AviOnLogger.i(TAG, verificationType + " verified!");
                view.onValidationSuccess();
            } else {
                continuePolling();
            }
        } catch(HttpResponseErrorException e) {
            // Only a 401 triggers the credential refresh, and every status, 401 included, is
            // retried on the next interval.
            if (e.getStatusCode().equals(HttpStatus.UNAUTHORIZED)) {
                AviOnLogger.e(TAG, "User unauthorized");
                ChangesExecutor_.getInstance_(context).updateCredentials();
            }
            continuePolling();
        } catch (ResourceAccessException e) {
            // Network and other failures are not reported; they only schedule the next check.
            continuePolling();
        } catch (Exception e) {
            continuePolling();
        }
    }

    /**
     *  Continue polling the server to check for validation
     */
    private void continuePolling() {
        pollHandler.postDelayed(pollRunnable, POLL_INTERVAL_MS);
    }

    /**
     * Runs on pollHandler's thread and only calls checkIfValidated, which ValidationViewModel_
     * moves back onto a background thread.
     */
    private Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            checkIfValidated();
        }
    };

    public boolean needPhoneVerification() {
        return getSession().getUser().needPhoneVerification();
    }

    /**
     * The null token drops every pending pollRunnable post, but a check already running in the
     * background can still post a new one when it ends.
     */
    public void pausePolling() {
        pollHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Set enum to know what verification type we need to wait for.
     * @param verificationType
     */
    public void setVerificationType(VerificationType verificationType) {
        this.verificationType = verificationType;
    }

}
