/*
 * Adds a Connection: Close header to every request it sees and logs the full header set and the
 * target URI. It then lets the request proceed otherwise unchanged.
 */
package com.alvafen.rest;

import android.util.Log;

import java.io.IOException;

import org.androidannotations.annotations.EBean;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;

/**
 * The Class LoginInterceptor.
 */
@EBean(scope = EBean.Scope.Singleton)
public class LoginInterceptor implements ClientHttpRequestInterceptor
{

	@Override
	public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution)
			throws IOException
	{

		// add appends the value, so any existing Connection value stays alongside this one.
		request.getHeaders().add("Connection", "Close");

		Log.i("HEADER", request.getHeaders().toString());
		Log.i("API", request.getURI().toString());

		return execution.execute(request, body);

	}

}
