/*
 * Decides which HTTP responses count as failures and turns them into exceptions. hasError flags
 * any raw status outside 200 to 299. handleError then parses the JSON body into
 * ServerErrorResponse and throws HttpResponseErrorException carrying the status and the parsed
 * error. An empty body, unparseable JSON or a body without an error field throws a
 * RestClientException with a generic message instead.
 */
package com.alvafen.rest;

import android.util.Log;

import com.alvafen.util.StringUtils;
import com.google.common.io.CharStreams;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.InputStreamReader;

import org.springframework.http.client.ClientHttpResponse;
import org.springframework.web.client.RestClientException;

public class ResponseErrorHandler implements org.springframework.web.client.ResponseErrorHandler
{
	/**
	 * Always throws, so each call site in handleError stops processing there.
	 */
	private void unknownError()
	{
		throw new RestClientException("Unknown error");
	}

	@Override
	public void handleError(ClientHttpResponse response) throws IOException
	{
		String stringBody = CharStreams.toString(new InputStreamReader(response.getBody()));

		if (StringUtils.isNullOrEmpty(stringBody))
		{
			Log.e(ResponseErrorHandler.class.getSimpleName(), "Empty body with status: " + response.getStatusText());

			unknownError();
		}

		Gson gson = new GsonBuilder().create();

		ServerErrorResponse errorResponse = null;

		try
		{
			errorResponse = gson.fromJson(stringBody, ServerErrorResponse.class);
		}
		catch (Exception e)
		{
			unknownError();
		}

		if (errorResponse == null || errorResponse.getError() == null)
		{
			unknownError();
		}

		throw new HttpResponseErrorException(response.getStatusCode(), errorResponse);
	}

	@Override
	public boolean hasError(ClientHttpResponse response) throws IOException
	{
		int httpStatusCode = response.getRawStatusCode();

		// For example, 204 passes, while 199, 304 and 404 are errors.
		return httpStatusCode < 200 || httpStatusCode >= 300;
	}
}
