/*
 * Attaches credentials from the shared User to each outgoing request. While the stored expiration
 * date lies in the future, the auth token is sent as Token, unless the request already carries an
 * Authorization header. Once the date has passed or is unknown, the refresh token is sent as
 * RefreshToken instead. The headers are then logged and the request proceeds.
 */
package com.alvafen.rest;

import android.util.Log;

import com.alvafen.domain.Credentials;
import com.alvafen.domain.User;

import java.io.IOException;
import java.util.Date;

import org.androidannotations.annotations.EBean;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;

@EBean(scope = EBean.Scope.Singleton )
public class MyAuthInterceptor implements ClientHttpRequestInterceptor
{

	private final static String AUTHORIZATION = "Authorization";

	@Override
	public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution)
			throws IOException
	{

		Credentials creds = User.getInstance().getCredentials();

		// A null expiration date counts as expired and takes the refresh-token path.
		if (creds.getExpirationDate() != null && creds.getExpirationDate().after(new Date()))
		{

			if (!request.getHeaders().containsKey(AUTHORIZATION))
			{
				request.getHeaders().add(AUTHORIZATION, "Token " + creds.getAuthenticationToken());
			}

		}
		else
		{

			// Uses set, so any Authorization value already present is replaced by this one.
			request.getHeaders().set(AUTHORIZATION, "RefreshToken " + creds.getRefreshToken());

		}

		// keep the tokens out of the log
		HttpHeaders loggedHeaders = new HttpHeaders();
		// Copying into a separate HttpHeaders leaves the Authorization header on the real request
		// intact.
		loggedHeaders.putAll(request.getHeaders());
		loggedHeaders.remove(AUTHORIZATION);
		Log.i("HEADER", loggedHeaders.toString());
		Log.i("API", request.getURI().toString());

		return execution.execute(request, body);

	}

}
