package com.alvafen.rest;

import com.google.gson.annotations.SerializedName;

/**
 * Body of the login call (RestAPI.createSession): the account's e-mail and password.
 */
public class CreateSession
{
	@SerializedName("email") private String email;

	@SerializedName("password") private String password;

	public CreateSession()
	{
	}

	public String getEmail()
	{
		return email;
	}

	public void setEmail(String email)
	{
		this.email = email;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}
}
