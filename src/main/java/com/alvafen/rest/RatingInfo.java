package com.alvafen.rest;

import com.google.gson.annotations.SerializedName;

/**
 * The user's rating state: sent by RestAPI.updateRatingInfo and read back inside
 * {@link RatingResponse}. rating is the average connection time in ms, days the days of use.
 */
public class RatingInfo
{
	@SerializedName("rate_status") private RatingStatus rateStatus;

	@SerializedName("rating") private int rating;

	@SerializedName("days") private int days;

	public RatingInfo()
	{
		this(RatingStatus.NONE, 0, 0);
	}

	public RatingInfo(RatingStatus rateStatus, int rating, int days)
	{
		this.rateStatus = rateStatus;
		this.rating = rating;
		this.days = days;
	}

	public RatingStatus getRateStatus()
	{
		return rateStatus != null ? rateStatus : RatingStatus.NONE;
	}

	public int getRating()
	{
		return rating;
	}

	public int getDays()
	{
		return days;
	}
}
