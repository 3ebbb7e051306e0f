/*
 * Gson target for the user-creation response. It carries the same last-update, current location,
 * credentials and location list as CreateSessionResponse, plus the created user, and reuses that
 * class's inner types.
 */
package com.alvafen.rest;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CreateUserResponse
{

	@SerializedName(value = "updated_at") private long lastUpdate;

	@SerializedName(value = "current_location") private int currentLocation;

	private CreateSessionResponse.Credentials credentials;

	private List<PushChangesResponse.LocationAction> locations;

	/**
	 * Holds only the new user's numeric id.
	 */
	private CreateSessionResponse.User user;

	public CreateUserResponse()
	{
	}

	public CreateSessionResponse.Credentials getCredentials()
	{
		return credentials;
	}

	public int getCurrentLocation()
	{
		return currentLocation;
	}

	public long getLastUpdate()
	{
		return lastUpdate;
	}

	public List<PushChangesResponse.LocationAction> getLocations()
	{
		return locations;
	}

	public CreateSessionResponse.User getUser()
	{
		return user;
	}

	public void setCredentials(CreateSessionResponse.Credentials credentials)
	{
		this.credentials = credentials;
	}

}
