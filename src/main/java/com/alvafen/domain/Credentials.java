/*
 * Holds a user's session credentials taken from a create-session response, along with app settings
 * flags stored beside them. Fields marked @Expose are the ones Gson writes and reads when it
 * honors that annotation, and the SerializedName values map JSON strings to the Role and
 * Verification enums. Verification checks combine a verified flag with the level the server asked
 * for. The expiration date may be set directly or parsed from text with the instance's formatter.
 */
package com.alvafen.domain;

import com.alvafen.app.AviOnApplication;
import com.alvafen.rest.CreateSessionResponse;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Set;

public class Credentials {
	public enum Role {
		/**
		 * Only the test role is checked for, by isTestAccount and isAviOnTestAccount.
		 */
		@SerializedName("test") TEST,
		@SerializedName("user") USER
	}
	/**
	 * NO is the default for both email and phone until a response or setter supplies another
	 * level.
	 */
	public enum Verification{
		@SerializedName("no") NO,
		@SerializedName("optional") OPTIONAL,
		@SerializedName("mandatory") MANDATORY

	}
	@Expose
	private String authenticationToken;
	@Expose
	private String refreshToken;
	@Expose
	private Role role;
	@Expose
	private Set< Capability > capabilities;
	@Expose
	private boolean emailVerified=false;
	@Expose
	private Verification emailVerification=Verification.NO;
	/**
	 * Not read by needEmailVerification; it only records a flag for callers to check.
	 */
	@Expose
	private boolean emailMandatoryVerificationAlreadyShowed = false;
	@Expose
	private boolean phoneVerified=false;
	@Expose
	private Verification phoneVerification=Verification.NO;

	@Expose
	private Date expirationDate;

	@Expose
	private int bridgeLogic;

	@Expose
	private boolean loggingActive=false;
	@Expose
	private boolean bridgeSettingsUpdated = false;
	@Expose
	private boolean fakeRabOnlineActive = false;
	@Expose
	private boolean datetimeSyncAutoUpdate = false;

	/**
	 * Starts at 0 until a setter changes it.
	 */
	@Expose
	private int connectionTimeout;
	/**
	 * Defaults to 2, and the setter stores any int without a range check.
	 */
	@Expose
	private int connectionPower = 2;
	@Expose
	private boolean dockModeEnabled = false;
	@Expose
	private boolean nodeModeEnabled = false;
	@Expose
	private boolean safeModeEnabled = false;
	SimpleDateFormat sdf =  new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);

	/**
	 * Copies the session fields from the response; all settings flags keep their defaults, and the
	 * capability set is stored as given.
	 */
	public Credentials(CreateSessionResponse.Credentials credentials) {
		authenticationToken = credentials.getAuthToken();
		refreshToken = credentials.getRefreshToken();
		setExpirationDate(credentials.getExpirationDate());
		role = credentials.getRole();
		capabilities = credentials.getCapabilities();
		emailVerified = credentials.getEmailVerified();
		emailVerification = credentials.getEmailVerification();
		phoneVerified=credentials.isPhoneVerified();
		phoneVerification = credentials.getPhoneVerification();
	}

	private boolean checkCapability(String capability) {
		return capabilities != null && capabilities.contains(capability);
	}

	public String getAuthenticationToken() {
		return authenticationToken;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public Date getExpirationDate() {
		return expirationDate;
	}

	public Set< Capability > getCapabilities() {
		return capabilities;
	}

	public boolean hasCapability(Capability capability) {
		// Returns false when either the set or the argument is null, so callers need no null
		// checks.
		return capabilities != null && capability != null && capabilities.contains(capability);
	}

	public boolean isTestAccount() {
		return Role.TEST.equals(role);
	}

	public boolean isAviOnTestAccount() {
		// Needs both the test role and the application-wide branding check.
		return Role.TEST.equals(role) && AviOnApplication.isAviOnBranding();
	}

	public boolean isBridgeSettingsUpdated() {
		return bridgeSettingsUpdated;
	}

	public void setBridgeSettingsUpdated(boolean bridgeSettingsUpdated) {
		this.bridgeSettingsUpdated = bridgeSettingsUpdated;
	}

	public int getConnectionTimeout(){ return connectionTimeout; }

	public int getConnectionPower() {
		return connectionPower;
	}

	public void setConnectionPower(int createOverTcp) {
		this.connectionPower = createOverTcp;
	}


	public int getBridgeLogic() {
		return bridgeLogic;
	}

	public void setBridgeLogic(int bridgeLogic) {
		this.bridgeLogic = bridgeLogic;
	}

	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	public boolean isLoggingActive() {
		return loggingActive;
	}

	/**
	 * Flips the flag on each call.
	 */
	public void toggleLoggingActive() {
		loggingActive = !loggingActive;
	}

	public void setLoggingActive(boolean loggingActive) {
		this.loggingActive = loggingActive;
	}

	public boolean isEmailVerified() {
		return emailVerified;
	}

	public void setEmailVerified(boolean emailVerified) {
		this.emailVerified = emailVerified;
	}

	public boolean isPhoneVerified() {
		return phoneVerified;
	}

	public void setPhoneVerified(boolean phoneVerified) {
		this.phoneVerified = phoneVerified;
	}

	public boolean isEmailMandatoryVerificationAlreadyShowed() {
		return emailMandatoryVerificationAlreadyShowed;
	}

	public void setPhoneVerification(Verification phoneVerification) {
		this.phoneVerification = phoneVerification;
	}

	public void setEmailMandatoryVerificationAlreadyShowed(boolean emailMandatoryVerificationAlreadyShowed) {
		this.emailMandatoryVerificationAlreadyShowed = emailMandatoryVerificationAlreadyShowed;
	}

	public void setEmailVerification(Verification emailVerification) {
		this.emailVerification = emailVerification;
	}

	/**
	 * A null level counts as neither mandatory nor optional, because the constant is the receiver
	 * of equals.
	 */
	public boolean isEmailMandatoryVerification() {
			return Verification.MANDATORY.equals(emailVerification);
    }
	public boolean isPhoneMandatoryVerification() {
		return Verification.MANDATORY.equals(phoneVerification);
	}
	public boolean isEmailOptionalVerification(){
		return Verification.OPTIONAL.equals(emailVerification);}

	public boolean isPhoneOptionalVerification(){
		return Verification.OPTIONAL.equals(phoneVerification);}
	public boolean needEmailVerification() {
		// True only when not yet verified and the level is mandatory or optional. Example:
		// unverified with OPTIONAL gives true, and unverified with NO gives false.
		return !isEmailVerified() && (isEmailMandatoryVerification()||isEmailOptionalVerification());
	}public boolean needPhoneVerification() {
		return !isPhoneVerified() && (isPhoneMandatoryVerification()||isPhoneOptionalVerification());
	}

	public boolean isFakeRabOnlineActive() {
		return fakeRabOnlineActive;
	}

	public void setFakeRabOnlineActive(boolean fakeRabOnlineActive) {
		this.fakeRabOnlineActive = fakeRabOnlineActive;
	}

	public boolean isDatetimeSyncAutoUpdate() {
		return datetimeSyncAutoUpdate;
	}

	public void setDatetimeSyncAutoUpdate(boolean datetimeSyncAutoUpdate) {
		this.datetimeSyncAutoUpdate = datetimeSyncAutoUpdate;
	}


	public boolean isDockModeEnabled() {
		return dockModeEnabled;
	}

	public void setDockModeEnabled(boolean dockModeEnabled) {
		this.dockModeEnabled = dockModeEnabled;
	}

	public boolean isNodeModeEnabled() {
		return nodeModeEnabled;
	}

	public void setNodeModeEnabled(boolean nodeModeEnabled) {
		this.nodeModeEnabled = nodeModeEnabled;
	}

	public boolean isSafeModeEnabled() {
		return safeModeEnabled;
	}

	public void setSafeModeEnabled(boolean safeModeEnabled) {
		this.safeModeEnabled = safeModeEnabled;
	}

	public void setExpirationDate(Date expirationDate) {
		this.expirationDate = expirationDate;
	}

	/**
	 * On a parse failure the stack trace is printed and expirationDate keeps its previous value.
	 */
	public void setExpirationDate(String date){
		try {
			expirationDate = sdf.parse(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
}
