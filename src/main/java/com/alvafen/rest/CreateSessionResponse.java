/*
 * Gson fills this object from the JSON body returned when a session is created: a last-update
 * value, the current location, a list of location entries and a nested Credentials object.
 * SerializedName maps snake_case JSON keys onto the Java fields. Fields without it, such as role
 * and credentials, use their own names as keys. The other response types in this package reuse the
 * inner User and Credentials classes.
 */
package com.alvafen.rest;

import com.alvafen.domain.Capability;
import com.alvafen.domain.Credentials.Role;
import com.alvafen.domain.Credentials.Verification;
import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Set;

public class CreateSessionResponse
{

	/**
	 * If updated_at is missing from the JSON, this stays 0, the Java default.
	 */
	@SerializedName(value = "updated_at") private long lastUpdate;

	@SerializedName(value = "current_location") private int currentLocation;

	/**
	 * Only the numeric id is read from the user object. CreateUserResponse reuses this class.
	 */
	public class User
	{
		private int id;

		public int getId()
		{
			return id;
		}
	}

	/**
	 * Null when the body has no credentials key.
	 */
	private Credentials credentials;

	private List<PushChangesResponse.LocationAction> locations;

	public CreateSessionResponse()
	{
	}

	public Credentials getCredentials()
	{
		return credentials;
	}

	public int getCurrentLocation()
	{
		return currentLocation;
	}

	public long getLastUpdate()
	{
		return lastUpdate;
	}

	public List<PushChangesResponse.LocationAction> getLocations()
	{
		return locations;
	}

	public void setCredentials(Credentials credentials)
	{
		this.credentials = credentials;
	}

	public void setLocations(List<PushChangesResponse.LocationAction> locations)
	{
		this.locations = locations;
	}

	/**
	 * The Class Credentials.
	 */
	public class Credentials
	{
		@SerializedName(value = "auth_token") private String authToken;

		/**
		 * The expiration arrives as a raw string, and this class does not parse it.
		 */
		@SerializedName(value = "expiration_date") private String expirationDate;

		/**
		 * There is no SerializedName here, so the JSON key is role.
		 */
		private Role role;

		/**
		 * Primitive booleans read as false when their key is absent.
		 */
		@SerializedName(value = "email_verified") private boolean emailVerified;
		@SerializedName(value = "email_verification") private Verification emailVerification;

		@SerializedName(value = "phone_verified") private boolean phoneVerified;
		@SerializedName(value = "phone_verification") private Verification phoneVerification;

		@SerializedName(value = "refresh_token") private String refreshToken;
		/**
		 * Capability values go through EnumUnderscoreToCamelAdapter when the Gson comes from
		 * AvionHttpMessageConverter.
		 */
		@SerializedName(value = "capabilities") private Set<Capability> capabilities;

		/**
		 * Instantiates a new credentials.
		 */
		public Credentials()
		{
		}

		public String getAuthToken()
		{
			return authToken;
		}

		public Set<Capability> getCapabilities()
		{
			return capabilities;
		}

		public Verification getEmailVerification()
		{
			return emailVerification;
		}

		public boolean getEmailVerified()
		{
			return emailVerified;
		}

		public String getExpirationDate()
		{
			return expirationDate;
		}

		public Verification getPhoneVerification()
		{
			return phoneVerification;
		}

		public String getRefreshToken()
		{
			return refreshToken;
		}

		public Role getRole()
		{
			return role;
		}

		public boolean isPhoneVerified()
		{
			return phoneVerified;
		}

		public void setAuthToken(String authToken)
		{

			this.authToken = authToken;
		}

		public void setCapabilities(Set<Capability> capabilities)
		{
			this.capabilities = capabilities;
		}

		public void setEmailVerification(Verification emailVerification)
		{
			this.emailVerification = emailVerification;
		}

		/**
		 * The boxed Boolean is unboxed into a primitive field, so passing null throws
		 * NullPointerException.
		 */
		public void setEmailVerified(Boolean emailVerified)
		{

			this.emailVerified = emailVerified;
		}

		public void setExpirationDate(String expirationDate)
		{
			this.expirationDate = expirationDate;
		}

		public void setPhoneVerification(Verification phoneVerification)
		{
			this.phoneVerification = phoneVerification;
		}

		public void setPhoneVerified(Boolean phoneVerified)
		{
			// Unboxes the same way as setEmailVerified, so null is not accepted.
			this.phoneVerified = phoneVerified;
		}

		public void setRefreshToken(String refreshToken)
		{
			this.refreshToken = refreshToken;
		}

		public void setRole(Role role)
		{
			this.role = role;
		}
	}

}
