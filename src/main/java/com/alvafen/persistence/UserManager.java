package com.alvafen.persistence;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alvafen.app.AviOnApplication;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.domain.User;
import com.alvafen.util.SharedPreferencesUtils;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Keeps the signed-in user in storage, and a few facts about the users of the phone (who has seen
 * the tour, whether the storage permission was asked for).
 */
public class UserManager extends Manager<User> {

    /**
     * Local broadcast sent each time the current user has been saved.
     */
    public static final String USER_SAVED = "com.alvafen.persistence.USER_SAVED";

    private static final String TAG = "UserManager";
    private static final String STORAGE_PERMISSION_REQUESTED = "storage_permission_requested";
    private static final String MIGRATED_USERS_EMAILS = "migrated_users_emails";
    private static final String SEEN_TOUR_USERS_EMAILS = "seen_tour_users_emails";
    private static final String SEPARATOR = "\n";

    public UserManager() {
        super(User.class);
    }

    /**
     * The stored user, or null when there is none (or it cannot be read).
     */
    public User restore() {
        try {
            return load();
        } catch (Exception e) {
            AviOnLogger.e(TAG, "Error restoring the user: " + e.getMessage());
            return null;
        }
    }

    /**
     * Stores the current user, then sends {@link #USER_SAVED} through the main thread.
     */
    public static void saveCurrentUser() {
        try {
            new UserManager().save(User.getInstance());
        } catch (Exception e) {
            AviOnLogger.e(TAG, "Error saving the user: " + e.getMessage());
            return;
        }
        final AviOnApplication application = AviOnApplication.getInstance();
        if (application != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    LocalBroadcastManager.getInstance(application).sendBroadcast(new Intent(USER_SAVED));
                }
            });
        }
    }

    /**
     * Removes the stored user and forgets the current one.
     */
    public static void forgetCurrentUser() {
        try {
            new UserManager().remove();
        } catch (Exception e) {
            AviOnLogger.e(TAG, "Error removing the user: " + e.getMessage());
        }
        User.setCurrentUser(null);
    }

    public static boolean wasStoragePermissionRequested() {
        return Boolean.parseBoolean(SharedPreferencesUtils.loadPreference(STORAGE_PERMISSION_REQUESTED, "false"));
    }

    /**
     * Records that the storage permission was asked for, so it is not asked again.
     */
    public static void setStoragePermissionRequested() {
        SharedPreferencesUtils.savePreference(STORAGE_PERMISSION_REQUESTED, "true");
    }

    public static boolean isMigratedUser(String email) {
        return email != null && emails(MIGRATED_USERS_EMAILS).contains(email.toLowerCase());
    }

    public static void addMigratedUserEmail(String email) {
        addEmail(MIGRATED_USERS_EMAILS, email);
    }

    public static void clearMigratedUsersEmails() {
        SharedPreferencesUtils.removePreference(MIGRATED_USERS_EMAILS);
    }

    public static boolean hasSeenTourUser(String email) {
        return email != null && emails(SEEN_TOUR_USERS_EMAILS).contains(email.toLowerCase());
    }

    public static void addHasSeenTourUserEmail(String email) {
        addEmail(SEEN_TOUR_USERS_EMAILS, email);
    }

    private static Set<String> emails(String key) {
        Set<String> emails = new LinkedHashSet<>();
        String stored = SharedPreferencesUtils.loadPreference(key);
        if (stored != null && !stored.isEmpty()) {
            for (String email : stored.split(SEPARATOR)) {
                if (!email.isEmpty()) {
                    emails.add(email);
                }
            }
        }
        return emails;
    }

    private static void addEmail(String key, String email) {
        if (email == null || email.isEmpty()) {
            return;
        }
        Set<String> emails = emails(key);
        if (emails.add(email.toLowerCase())) {
            StringBuilder builder = new StringBuilder();
            for (String stored : emails) {
                if (builder.length() > 0) {
                    builder.append(SEPARATOR);
                }
                builder.append(stored);
            }
            SharedPreferencesUtils.savePreference(key, builder.toString());
        }
    }
}
