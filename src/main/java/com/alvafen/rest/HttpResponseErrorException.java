package com.alvafen.rest;

import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpStatusCodeException;

/**
 * Thrown by {@link ResponseErrorHandler} for an error answer whose body the server filled in.
 * Being an HttpStatusCodeException, callers that only know Spring's exceptions still see its
 * status.
 */
public class HttpResponseErrorException extends HttpStatusCodeException
{
	private final ServerErrorResponse error;

	public HttpResponseErrorException(HttpStatus statusCode, ServerErrorResponse error)
	{
		super(statusCode, error != null ? error.getError() : statusCode.getReasonPhrase());
		this.error = error;
	}

	public ServerErrorResponse getError()
	{
		return error;
	}
}
