/*
 * Carries one item picture for upload: the Base64 text, the item's update time as updated_at, and
 * the kind of item, all fixed at construction.
 */
package com.alvafen.rest;

import com.google.gson.annotations.SerializedName;

/**
 * Body of RestAPI.sendImage: a picture of an item, Base64 encoded.
 */
public class ImageChange
{
	/**
	 * Values for the type field, one per kind of item.
	 */
	public static final String DEVICES_TYPE = "devices";
	public static final String GROUPS_TYPE = "groups";
	public static final String SCENES_TYPE = "scenes";

	@SerializedName("updated_at") private long lastUpdate;

	@SerializedName("image") private String base64;

	@SerializedName("type") private String type;

	public ImageChange(long lastUpdate, String base64, String type)
	{
		this.lastUpdate = lastUpdate;
		this.base64 = base64;
		this.type = type;
	}

	public long getLastUpdate()
	{
		return lastUpdate;
	}

	public String getBase64()
	{
		return base64;
	}

	public String getType()
	{
		return type;
	}
}
