package com.alvafen.rest;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of RestAPI.fetchUser: the current user's credentials (verification state, role,
 * capabilities). The tokens in it are empty when the server keeps the current ones.
 */
public class FetchUserResponse
{
	@SerializedName("credentials") private CreateSessionResponse.Credentials credentials;

	@SerializedName("email") private String email;

	public FetchUserResponse()
	{
	}

	public CreateSessionResponse.Credentials getCredentials()
	{
		return credentials;
	}

	public String getEmail()
	{
		return email;
	}
}
