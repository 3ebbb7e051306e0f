/*
 * Holds the sign-up data for a new account under the JSON names the server reads: e-mail,
 * password, first and last name, and the marketing choice. Callers fill it through the setters;
 * the no-argument constructor leaves every field null.
 */
package com.alvafen.rest;

import com.google.gson.annotations.SerializedName;

/**
 * Body of the registration call (RestAPI.createUser).
 */
public class CreateUser
{
	@SerializedName("email") private String email;

	@SerializedName("password") private String password;

	@SerializedName("first_name") private String firstName;

	@SerializedName("last_name") private String lastName;

	/**
	 * A Boolean rather than a boolean, so the choice stays null when no setter was called.
	 */
	@SerializedName("marketing_opt_in") private Boolean marketingOptIn;

	public CreateUser()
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

	public String getFirstName()
	{
		return firstName;
	}

	public void setFirstName(String firstName)
	{
		this.firstName = firstName;
	}

	public String getLastName()
	{
		return lastName;
	}

	public void setLastName(String lastName)
	{
		this.lastName = lastName;
	}

	public Boolean getMarketingOptIn()
	{
		return marketingOptIn;
	}

	/**
	 * Spelled as its callers spell it.
	 */
	public void setMartketingOptIn(Boolean marketingOptIn)
	{
		this.marketingOptIn = marketingOptIn;
	}
}
