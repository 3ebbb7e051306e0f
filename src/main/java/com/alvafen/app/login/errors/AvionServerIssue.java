package com.alvafen.app.login.errors;

import org.springframework.web.client.HttpStatusCodeException;

/**
 * A server error response met while syncing, carrying the HTTP exception it came from.
 */
public class AvionServerIssue extends RuntimeException {

    private final HttpStatusCodeException genericError;

    public AvionServerIssue(HttpStatusCodeException genericError) {
        super(genericError != null ? genericError.getMessage() : null, genericError);
        this.genericError = genericError;
    }

    public HttpStatusCodeException getGenericError() {
        return genericError;
    }
}
