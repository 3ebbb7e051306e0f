/*
 * Prepares each HTTP connection the REST client opens: it sets 20 s connect and 60 s read
 * timeouts, a versioned Accept media type and an X-Mobile-App-User-Agent header. The header is
 * built on the first connection from the secure Android ID, OS release, model, app version name
 * and branding suffix. It is then cached and sent unchanged on later connections. The injected
 * context must be set before that first call, because the ID is read through its content resolver.
 */
package com.alvafen.rest;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.alvafen.app.AviOnApplication;
import com.alvafen.app.logger.AviOnLogger;

import java.net.HttpURLConnection;
import java.io.IOException;
import java.net.ProtocolException;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.springframework.http.HttpHeaders;
import org.springframework.http.client.SimpleClientHttpRequestFactory;

@EBean(scope = EBean.Scope.Singleton)
public class AviOnRequestFactory extends SimpleClientHttpRequestFactory
{
	protected  @RootContext Context context;
	private static String TAG = "AviOnRequestFactory";

	public String ANDROID_ID;
	public String ANDROID_VERSION = Build.VERSION.RELEASE;
	public String ANDROID_MODEL = Build.MODEL;
	public String BRANDING = "; avi-on";
	private String DEVICE_DATA_HEADER;

	public AviOnRequestFactory()
	{
		super();
		setConnectTimeout(20000);
		setReadTimeout(60000);
	}

	@Override
	protected void prepareConnection(HttpURLConnection connection, String httpMethod) throws IOException
	{
		super.prepareConnection(connection, httpMethod);

		connection.setRequestProperty(HttpHeaders.ACCEPT, "application/vnd.avi-on.v2+json");
		// A null cache means this is the first use, so these values are never read again after the
		// header is built.
		if (DEVICE_DATA_HEADER == null){
			ANDROID_ID = Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID);

			if (AviOnApplication.isHaloBranding())
			{
				BRANDING = "; halo";
			}

			// X-Mobile-App-User-Agent
			// Android ID; Android/OS version; Model; App version; Branding
			DEVICE_DATA_HEADER = ANDROID_ID + "; Android/" + ANDROID_VERSION + "; "	+ ANDROID_MODEL + "; "
					+ AviOnApplication.getInstance().getVersionName() + BRANDING;
		}
		connection.setRequestProperty("X-Mobile-App-User-Agent", DEVICE_DATA_HEADER);
		AviOnLogger.v(TAG,"X-Mobile-App-User-Agent : "+DEVICE_DATA_HEADER);
	}

}
