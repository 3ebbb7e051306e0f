/*
 * Holds the server's answer to the rating request in two parts: the prompt thresholds in
 * RatingConfig and the user's saved state in RatingInfo.
 */
package com.alvafen.rest;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of RestAPI.getRatingInfoAndConfiguration: the thresholds of the rating prompt and the
 * user's rating state on the server.
 */
public class RatingResponse
{
	/**
	 * Starts as an empty config with every threshold at 0, so a new response has a non-null config
	 * until deserialization sets the field.
	 */
	@SerializedName("rating_config") private RatingConfig ratingConfig = new RatingConfig();

	@SerializedName("rating_info") private RatingInfo ratingInfo = new RatingInfo();

	public RatingConfig getRatingConfig()
	{
		return ratingConfig;
	}

	public RatingInfo getRatingInfo()
	{
		return ratingInfo;
	}

	public static class RatingConfig
	{
		@SerializedName("max_avg_time") private int maxAvgTime;

		@SerializedName("min_success_connections") private int minSuccessConnections;

		@SerializedName("min_days_app_use") private int minDaysAppUse;

		public int getMaxAvgTime()
		{
			return maxAvgTime;
		}

		public int getMinSuccessConnections()
		{
			return minSuccessConnections;
		}

		public int getMinDaysAppUse()
		{
			return minDaysAppUse;
		}
	}
}
