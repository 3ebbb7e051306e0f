/*
 * Enumerates login and registration failures, pairing a string resource ID with a numeric error
 * code for each entry. Entries using LOCAL_ERROR all share the code -1, so the code alone cannot
 * tell them apart.
 */
package com.alvafen.app.login

import com.alvafen.R

/**
 * errorDescription is a string resource ID, not text, and must be resolved through Android
 * resources before display.
 */
enum class LoginRegisterErrorCases(var errorDescription: Int, var errorCode: Int) {
     NO_INTERNET(R.string.no_connection_login,40),SERVER_NOT_RESPONDING(R.string.no_connection_login,50),
    INVALID_CREDENTIALS(R.string.invalid_credentials,60),
    EMPTY_LAST_NAME(R.string.last_name_required,LOCAL_ERROR),
    PASSWORD_LENGHT_ERROR(R.string.error_invalid_password,LOCAL_ERROR), SPACES_PASSWORD(R.string.error_invalid_password_space,LOCAL_ERROR),
    UNKNOWN_ISSUES(R.string.server_issues,99),INVALID_MAIL(R.string.error_invalid_email,LOCAL_ERROR),
    EMPTY_MAIL(R.string.email_required,LOCAL_ERROR),EMPTY_PASSWORD(R.string.password_required,LOCAL_ERROR),
    EMPTY_NAME(R.string.first_name_required,LOCAL_ERROR),
    INVALID_CHANGES(R.string.invalid_account_changes,62),
    INVALID_PRODUCTS(R.string.invalid_account_changes,65),
    UNKNOWN(R.string.unknowkn_server_error,100),
    BLCKED_MANY_REQUEST(R.string.first_name_required,110),
    MAIL_IN_USE(R.string.already_used_mail,112),
    TERMS_NOT_ACCEPTED(R.string.agree_terms_conditions,180);

}

/**
 * As a top-level constant, the enum entries above can use it even though it is declared after
 * them.
 */
const val LOCAL_ERROR: Int = -1
