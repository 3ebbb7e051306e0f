/*
 * Gson target for a page of location changes, with paging hints: more signals that further pages
 * exist, and delay gives a wait in seconds.
 */
package com.alvafen.rest;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class LocationsChangeResponse
{

	/**
	 * Starts at -1, so a body without updated_at makes hasChanges return false.
	 */
	@SerializedName(value = "updated_at") private long lastUpdate = -1;

	@SerializedName(value = "current_location") private int currentLocation;

	@SerializedName(value = "more") private int more = 0;

	@SerializedName(value = "delay") private int delay = 0;

	private List<PushChangesResponse.LocationAction> changes;

	private CreateSessionResponse.Credentials credentials;

	public LocationsChangeResponse()
	{
	}

	public List<PushChangesResponse.LocationAction> getChanges()
	{
		return changes;
	}

	public CreateSessionResponse.Credentials getCredentials()
	{
		return credentials;
	}

	public int getCurrentLocation()
	{
		return currentLocation;
	}

	public int getDelay()
	{
		//delay => Seconds
		return delay * 1000;
	}

	public int getDelayWithValidationInSeconds()
	{
		// Caps the wait at 15 seconds. For example, delay 20 gives 20000 ms, which is above 15000,
		// so the result is 15; delay 7 gives 7.
		int time = getDelay() > 15000 ? 15 : getDelay() / 1000;

		return time;
	}

	public long getLastUpdate()
	{
		return lastUpdate;
	}

	public int getMore()
	{
		return more;
	}

	public boolean hasChanges()
	{
		// True only for a non-empty change list together with an updated_at of zero or more.
		return getChanges() != null && getChanges().size() > 0 && lastUpdate >= 0;
	}

	public boolean hasMore()
	{
		return more > 0;
	}

	public void setMore(int more)
	{
		this.more = more;
	}
}
