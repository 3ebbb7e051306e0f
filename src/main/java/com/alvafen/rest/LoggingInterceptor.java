/*
 * Spring interceptor that runs each request, stores the response headers in a field for later
 * reading through getHeaders, and logs the method with the status code. One instance is shared, so
 * the field holds the headers of whichever call passed through most recently.
 */
package com.alvafen.rest;

import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.androidannotations.annotations.EBean;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;

@EBean(scope = EBean.Scope.Singleton)
public class LoggingInterceptor implements ClientHttpRequestInterceptor
{

	private HttpHeaders headers;

	/**
	 * Reads the stream to its end into memory and joins its lines without line breaks. On an
	 * IOException it returns an empty string.
	 */
	private String stringOf(InputStream bodyStream)
	{

		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			int i = -1;
			byte[] bytes = new byte[1024];

			// read returns -1 at the end of the stream, and each chunk of up to 1024 bytes is
			// copied using its real length i.
			while ((i = bodyStream.read(bytes)) > -1)
			{
				baos.write(bytes, 0, i);
			}

			baos.flush();

			InputStream bis = new ByteArrayInputStream(baos.toByteArray());

			bis.mark(Integer.MAX_VALUE);
			BufferedReader in = new BufferedReader(new InputStreamReader(bis));
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = in.readLine()) != null)
			{
				sb.append(line);
			}
			bis.reset();

			return sb.toString();

		}
		catch (IOException e)
		{
			return "";
		}

	}

	public HttpHeaders getHeaders()
	{

		return headers;
	}

	@Override
	public ClientHttpResponse intercept(HttpRequest request, byte[] bytes, ClientHttpRequestExecution execution)
			throws IOException
	{

		ClientHttpResponse response = execution.execute(request, bytes);

		// These headers come from the response handed back.
		headers = response.getHeaders();

		// the body is left unread for the caller, so only the method and status are logged
		Log.d("REST RESPONSE", request.getMethod() + " " + response.getStatusCode());
		return response;

	}
}
