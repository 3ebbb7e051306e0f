package com.alvafen.rest;

import com.google.gson.annotations.SerializedName;

/**
 * Body of an error answer of the server, e.g. {"error": "email already taken", "code": 422}.
 */
public class ServerErrorResponse
{
	@SerializedName("error") private String error;

	@SerializedName("code") private int code;

	public ServerErrorResponse()
	{
	}

	public String getError()
	{
		return error;
	}

	public int getCode()
	{
		return code;
	}
}
