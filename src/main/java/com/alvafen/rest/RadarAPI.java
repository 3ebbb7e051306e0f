package com.alvafen.rest;

import com.alvafen.app.Environment;
import com.alvafen.app.logger.LogData;
import com.alvafen.radar.RadarEvent;

import java.util.List;

import org.androidannotations.rest.spring.annotations.Body;
import org.androidannotations.rest.spring.annotations.Path;
import org.androidannotations.rest.spring.annotations.Post;
import org.androidannotations.rest.spring.annotations.Rest;
import org.androidannotations.rest.spring.api.RestClientRootUrl;
import org.androidannotations.rest.spring.api.RestClientSupport;

/**
 * The radar (diagnostics) server: uploaded log files and tracked events, keyed by the device's
 * Android id. Root URL is Environment.radarURL() (see RadarAPI_).
 */
@Rest(rootUrl = Environment.RADAR_URL,
		converters = { AvionHttpMessageConverter.class },
		interceptors = { ReqResLoggingInterceptor.class },
		requestFactory = AviOnRequestFactory.class)
public interface RadarAPI extends RestClientSupport, RestClientRootUrl
{
	@Post("/devices/{androidId}/logs")
	void sendLog(@Path String androidId, @Body List<LogData> logs);

	@Post("/devices/{androidId}/events")
	void sendEvents(@Path String androidId, @Body List<RadarEvent> events);
}
