package com.alvafen.domain;

import com.alvafen.app.AviOnApplication;
import com.alvafen.app.PermissionsManager;
import com.alvafen.app.PermissionsManager_;
import com.alvafen.app.changes.UserChanges;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.event.CapabilitiesUpdatedEvent;
import com.alvafen.event.EventManager;
import com.alvafen.persistence.PersistenceUtils;
import com.alvafen.persistence.UserManager;
import com.alvafen.rest.CreateSessionResponse;
import com.alvafen.util.FabricCustomKeys;
import com.google.common.base.Strings;
import com.google.gson.annotations.Expose;

public class User {

    private static User SINGLETON;
    @Expose
    private Credentials credentials;

    private PermissionsManager permissionsManager;

    @Expose
    private int databaseVersion;
    @Expose
    private long lastUpdate;
    private final String TAG = User.class.getName();
    // changelog of the user
    @Expose
    private UserChanges changes = new UserChanges();
    // E-mail of the user
    @Expose
    private String email;

    // Is reported user network status panel?
    @Expose
    private boolean networkStatusAck = true;

    // Controls if the activity rendered in FullUI mode
    private boolean fullUiMode = false;

    private EventManager eventManager = new EventManager();

    //flag that indicates that the user has finished the app tutorial
    @Expose
    private Boolean seenTour = false;

    /**
     * Lazily restores the user from storage and falls back to a blank user. The permissions
     * manager is not persisted, so it is attached here whenever it is missing.
     */
    public static User getInstance() {
        if (SINGLETON == null) {
            SINGLETON = (new UserManager()).restore();
        }
        if (SINGLETON == null) {
            SINGLETON = new User();
        }
		/* Internal initializations */
        if (SINGLETON.permissionsManager == null) {
            SINGLETON.permissionsManager = PermissionsManager_.getInstance_(AviOnApplication.getInstance());
        }
		
		/* return the single user */
        return SINGLETON;
    }

    /**
     * Creates a user that is not stored as the singleton.
     */
    public static User getNewUser() {
        return new User();
    }

    // check if user is authenticated
    public static boolean isAuthenticated() {
        return (SINGLETON != null) && (SINGLETON.getCredentials() != null);
    }

    /**
     * Replaces the singleton. Its permissions manager is attached on the next getInstance call.
     */
    public static void setCurrentUser(User nonDatabaseUser) {
        SINGLETON = nonDatabaseUser;
    }

    /**
     * Gets the changed of the user
     *
     * @return UserChanges
     */
    public UserChanges getChanges() {
        return changes;
    }

    public Credentials getCredentials() {
        return credentials;
    }

    public int getDatabaseVersion() {
        return databaseVersion;
    }

    public String getEmail() {
        return email;
    }

    public long getLastUpdate() {
        return lastUpdate;
    }

    public boolean hasDBUpdated() {
        return (PersistenceUtils.getDBVersion() == getDatabaseVersion());
    }

    public boolean hasFavoritesAccess() {
        // Authentication is checked on the singleton, not on this user.
        return (isAuthenticated() && permissionsManager.isFavoritesAvailable());
    }

    public boolean hasGroupsAccess() {

        return (isAuthenticated() && permissionsManager.hasGroupAccess());
    }

    public boolean hasScenesAccess() {

        return (isAuthenticated() && permissionsManager.hasScenesAccess());
    }

    public Boolean hasSeenTour() {
        // seenTour is a Boolean, so a stored null reads as not seen.
        return (seenTour != null && seenTour);
    }

    /**
     * Gets the status of FullUI mode.
     *
     * @return {@code true} if FullUI is active {@code false} otherwise
     */
    public boolean isFullUiMode() {
        return fullUiMode;
    }

    /**
     * Gets the status of networkStatusAck
     *
     * @return {@code true} User acknowledge netStatus, {@code false} otherwise
     */
    public boolean isNetworkStatusAck() {
        return networkStatusAck;
    }

    public void markTourSeen() {
        seenTour = true;
    }

    public boolean needEmailVerification() {
        return credentials != null && credentials.needEmailVerification();
    }

    public boolean needPhoneVerification() {
        return credentials != null && credentials.needPhoneVerification();
    }

    public boolean needUpdate() {
        // A zero timestamp means the user has never been synced.
        return (getLastUpdate() == 0);
    }

    /**
     * Sets the version of the user's DB.
     */
    public void setDatabaseVersion(int dbVersion) {
        this.databaseVersion = dbVersion;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setFullUiMode(boolean fullUiMode) {
        this.fullUiMode = fullUiMode;
    }

    public void setLastUpdate(long lastUpdate) {
        // The timestamp only moves forward. Older or equal values are ignored, and the custom
        // crash key is updated only on an actual change.
        if (lastUpdate > this.lastUpdate) {
            this.lastUpdate = lastUpdate;
            FabricCustomKeys.setLastUpdate(lastUpdate);
        }
    }

    /**
     * Set the status of networkStatusAck
     */
    public void setNetworkStatusAck(boolean newNetworkStatusAck) {
        networkStatusAck = newNetworkStatusAck;
    }

    /**
     * A non-empty auth token replaces the credentials wholesale and posts
     * CapabilitiesUpdatedEvent. A null or empty token keeps the stored keys and refreshes only the
     * verification fields, which requires credentials to already exist.
     */
    public void updateCredentials(CreateSessionResponse.Credentials credentials) {
        if (!Strings.isNullOrEmpty(credentials.getAuthToken())) {
            this.credentials = new Credentials(credentials);
            eventManager.post(new CapabilitiesUpdatedEvent());
        } else {
            AviOnLogger.d(TAG, "updateCredentials with null token");
            // keep the stored keys for authentication but update the verification
            // state of the user's email and phone number
            if (credentials.getEmailVerified()) {
                // A verified address needs no pending verification, so the state is reset to NO.
                this.credentials.setEmailVerified(true);
                this.credentials.setEmailVerification(Credentials.Verification.NO);
            } else {
                this.credentials.setEmailVerified(false);
                this.credentials.setEmailVerification(credentials.getEmailVerification());
            }
            if (credentials.isPhoneVerified()) {
                this.credentials.setPhoneVerified(true);
                this.credentials.setPhoneVerification(Credentials.Verification.NO);
            } else {
                this.credentials.setPhoneVerified(false);
                this.credentials.setPhoneVerification(credentials.getPhoneVerification());
            }

        }
    }
}
