package com.alvafen.app.validation;

/**
 * A screen that waits until the account's verification is done.
 */
public interface ValidationView {

    /**
     * The server reports the verification done. Called on a background thread.
     */
    void onValidationSuccess();
}
