package com.alvafen.app.login;

/**
 * The login/register screen as its view model sees it.
 */
public interface LoginRegisterView {

    /** The credentials passed the local checks; the login request starts. */
    void onLoginStart();

    /** The credentials failed the local checks (the errors are on the fields). */
    void onLoginValidationError();

    /** The register fields passed the local checks; the account creation starts. */
    void onRegisterStart();
}
