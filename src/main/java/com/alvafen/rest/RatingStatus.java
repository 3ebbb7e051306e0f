package com.alvafen.rest;

import com.google.gson.annotations.SerializedName;

/**
 * Where the user stands with the app-rating prompt, kept on the server and in AppData.
 */
public enum RatingStatus
{
	@SerializedName("none") NONE("none"),
	@SerializedName("under_review") UNDER_REVIEW("under_review"),
	@SerializedName("filter") FILTER("filter"),
	@SerializedName("rated") RATED("rated"),
	@SerializedName("asked_support") ASKED_SUPPORT("asked_support");

	private final String status;

	RatingStatus(String status) {
		this.status = status;
	}

	/** @return the name the server uses for this status */
	public String getStatus() {
		return status;
	}
}
