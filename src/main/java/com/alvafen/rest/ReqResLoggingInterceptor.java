/*
 * Spring interceptor that writes one debug line before a request runs and one after it answers, or
 * an error line when it throws; the singleton's injected application and request factory are used
 * only to tag those lines.
 */
package com.alvafen.rest;

import com.alvafen.app.AviOnApplication;
import com.alvafen.app.logger.AviOnLogger;

import java.io.IOException;

import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;

/**
 * Logs each request (method, URL, body size) and the status and time of its response. The body
 * of the response is not read, so the caller still gets it whole.
 */
@EBean(scope = EBean.Scope.Singleton)
public class ReqResLoggingInterceptor implements ClientHttpRequestInterceptor
{
	private static final String TAG = "REST";

	@App
	protected AviOnApplication application;

	@Bean
	protected AviOnRequestFactory requestFactory;

	@Override
	public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution)
			throws IOException
	{
		// Taken before execute, so the logged time spans everything execute does, including any
		// later interceptors and the exchange itself.
		long start = System.currentTimeMillis();
		// The null checks keep logging working when injection left a field unset; a null body is
		// logged as 0 bytes.
		AviOnLogger.d(TAG, "--> " + request.getMethod() + " " + request.getURI() + " (" + (body != null ? body.length : 0) + " bytes)"
				+ (application != null && application.isLoggingIn() ? " [login]" : ""));
		try
		{
			ClientHttpResponse response = execution.execute(request, body);
			AviOnLogger.d(TAG, "<-- " + response.getRawStatusCode() + " " + request.getURI() + " in "
					+ (System.currentTimeMillis() - start) + " ms"
					+ (requestFactory != null && requestFactory.ANDROID_ID != null ? " device " + requestFactory.ANDROID_ID : ""));
			return response;
		}
		catch (IOException e)
		{
			// A failure is logged without the elapsed time, then rethrown unchanged so callers
			// still see it.
			AviOnLogger.e(TAG, "<-- failed " + request.getURI() + ": " + e);
			throw e;
		}
	}
}
