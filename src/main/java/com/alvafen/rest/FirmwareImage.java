package com.alvafen.rest;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of RestAPI.getFirmwareImageURL: where the firmware file is downloaded from and its MD5.
 */
public class FirmwareImage
{
	@SerializedName("id") private int id;

	@SerializedName("url") private String url;

	@SerializedName("md5") private String md5;

	public FirmwareImage()
	{
	}

	public int getId()
	{
		return id;
	}

	public String getUrl()
	{
		return url;
	}

	public String getMd5()
	{
		return md5;
	}
}
