package com.alvafen.rest;

import com.alvafen.app.Environment;

import org.androidannotations.rest.spring.annotations.Body;
import org.androidannotations.rest.spring.annotations.Get;
import org.androidannotations.rest.spring.annotations.Path;
import org.androidannotations.rest.spring.annotations.Post;
import org.androidannotations.rest.spring.annotations.Put;
import org.androidannotations.rest.spring.annotations.Rest;
import org.androidannotations.rest.spring.api.RestClientRootUrl;
import org.androidannotations.rest.spring.api.RestClientSupport;

/**
 * The app's server API. Every call but createSession/createUser is authorized by
 * MyAuthInterceptor (token, or refresh token once the token expired). The root URL is
 * Environment.serverURL() (see RestAPI_).
 */
@Rest(rootUrl = Environment.API_URL,
		converters = { AvionHttpMessageConverter.class },
		interceptors = { MyAuthInterceptor.class, ReqResLoggingInterceptor.class },
		requestFactory = AviOnRequestFactory.class)
public interface RestAPI extends RestClientSupport, RestClientRootUrl
{
	/** Log in with e-mail and password. */
	@Post("/sessions")
	CreateSessionResponse createSession(@Body CreateSession session);

	/** New tokens for the refresh token sent in the Authorization header. */
	@Put("/sessions")
	CreateSessionResponse updateSession();

	/** Register a new account. */
	@Post("/users")
	CreateUserResponse createUser(@Body CreateUser user);

	/** The current user, with its verification state. */
	@Get("/user")
	FetchUserResponse fetchUser();

	@Get("/products")
	Products getAllProducts();

	@Get("/firmwares/{firmwareId}/image")
	FirmwareImage getFirmwareImageURL(@Path int firmwareId);

	/** Changes after lastUpdate (0: everything), page {@code more} when the server paged them. */
	@Get("/changes?last_update={lastUpdate}&more={more}")
	LocationsChangeResponse getChanges(@Path long lastUpdate, @Path int more);

	/** The whole account again, as CREATE changes. */
	@Post("/changes/regenerate")
	LocationsChangeResponse regenerateChanges();

	@Post("/changes")
	PushChangesResponse pushChanges(@Body PushChanges changes);

	/** Picture of an item; type is one of the ImageChange *_TYPE values. */
	@Post("/locations/{locationAviId}/{type}/{itemAviId}/image")
	PushChangesResponse sendImage(@Path long locationAviId, @Path String type, @Path long itemAviId, @Body ImageChange image);

	@Get("/rating")
	RatingResponse getRatingInfoAndConfiguration();

	@Put("/rating")
	void updateRatingInfo(@Body RatingInfo ratingInfo);
}
