/*
 * Turns an exception thrown during login or registration into a BaseLoginError that holds a
 * localized message and an error code from LoginRegisterErrorCases. Both methods have the same
 * shape: a non-null previousError is returned at once, and otherwise a when on the exception type
 * picks the case. They differ only on HttpResponseErrorException, where registration also looks at
 * the server's error body.
 */
package com.alvafen.app.login.errors

import android.content.Context
import com.alvafen.app.AviOnApplication
import com.alvafen.app.logger.AviOnLogger
import com.alvafen.app.login.BaseLoginError
import com.alvafen.app.login.LoginRegisterErrorCases
import com.alvafen.rest.HttpResponseErrorException
import com.alvafen.rest.ServerErrorResponse
import org.springframework.web.client.ResourceAccessException
import org.springframework.web.client.RestClientException

class LoginRegisterValidator {

    private val TAG = LoginRegisterValidator::class.java.simpleName

    /**
     * Any HttpResponseErrorException is reported as invalid credentials, without reading its body.
     */
    fun getLoginError(exception: Exception, context: Context, previousError: BaseLoginError? = null) : BaseLoginError {

        // A caller-supplied error takes precedence over the exception, so an earlier diagnosis is
        // passed through unchanged.
        if (previousError != null) {
            return previousError
        }

        // Branch order matters: Spring's ResourceAccessException is a subclass of
        // RestClientException, so it has to be tested before the generic RestClientException
        // branch, or it would be reported as an unknown issue.
        return when (exception) {
            is ResourceAccessException -> if (!AviOnApplication.getInstance().isInternetAvailable()) {
                BaseLoginError(
                    context.getString(LoginRegisterErrorCases.NO_INTERNET.errorDescription),
                    LoginRegisterErrorCases.NO_INTERNET.errorCode
                )
            } else {
                BaseLoginError(
                    context.getString(LoginRegisterErrorCases.SERVER_NOT_RESPONDING.errorDescription),
                    LoginRegisterErrorCases.SERVER_NOT_RESPONDING.errorCode
                )
            }
            is HttpResponseErrorException -> {
                BaseLoginError(
                    context.getString(LoginRegisterErrorCases.INVALID_CREDENTIALS.errorDescription),
                    LoginRegisterErrorCases.INVALID_CREDENTIALS.errorCode
                )
            }
            is RestClientException -> {
                // The exception text is logged here because the UNKNOWN_ISSUES case carries no
                // detail about the cause.
                AviOnLogger.i(TAG, exception.message)
                BaseLoginError(
                    context.getString(LoginRegisterErrorCases.UNKNOWN_ISSUES.errorDescription),
                    LoginRegisterErrorCases.UNKNOWN_ISSUES.errorCode
                )
            }
            else -> {
                // Exceptions outside these types fall back to the server-not-responding case.
                BaseLoginError(
                    context.getString(LoginRegisterErrorCases.SERVER_NOT_RESPONDING.errorDescription),
                    LoginRegisterErrorCases.SERVER_NOT_RESPONDING.errorCode
                )
            }
        }
    }

    fun getRegisterError(exception: Exception, context: Context, previousError: BaseLoginError? = null) : BaseLoginError {

        if (previousError != null) {
            return previousError
        }

        return when (exception) {
            is ResourceAccessException -> if (!AviOnApplication.getInstance().isInternetAvailable()) {
                BaseLoginError(
                    context.getString(LoginRegisterErrorCases.NO_INTERNET.errorDescription),
                    LoginRegisterErrorCases.NO_INTERNET.errorCode
                )
            } else {
                BaseLoginError(
                    context.getString(LoginRegisterErrorCases.SERVER_NOT_RESPONDING.errorDescription),
                    LoginRegisterErrorCases.SERVER_NOT_RESPONDING.errorCode
                )
            }
            is HttpResponseErrorException -> {
                val error : ServerErrorResponse = exception.error
                // Any non-null error field in the server response is read as the mail already
                // being registered; the field's content is not checked.
                if (error.error != null) {
                    BaseLoginError(
                        context.getString(LoginRegisterErrorCases.MAIL_IN_USE.errorDescription),
                        LoginRegisterErrorCases.MAIL_IN_USE.errorCode
                    )
                } else {
                    // An error response with no error field is treated as an unknown issue.
                    BaseLoginError(
                        context.getString(LoginRegisterErrorCases.UNKNOWN_ISSUES.errorDescription),
                        LoginRegisterErrorCases.UNKNOWN_ISSUES.errorCode
                    )
                }
            }
            is RestClientException -> {
                AviOnLogger.i(TAG, exception.message)
                BaseLoginError(
                    context.getString(LoginRegisterErrorCases.UNKNOWN_ISSUES.errorDescription),
                    LoginRegisterErrorCases.UNKNOWN_ISSUES.errorCode
                )
            }
            else -> {
                BaseLoginError(
                    context.getString(LoginRegisterErrorCases.SERVER_NOT_RESPONDING.errorDescription),
                    LoginRegisterErrorCases.SERVER_NOT_RESPONDING.errorCode
                )
            }
        }
    }
}
