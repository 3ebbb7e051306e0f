package com.alvafen.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.domain.User;

import java.util.UUID;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

/**
 * Push notifications of the signed-in user. The build carries no push service, so the
 * registration keeps this installation's push token (made once and stored) and records which
 * user it belongs to; the server learns of changes through the regular sync instead.
 */
@EBean(scope = EBean.Scope.Singleton)
public class AviOnNotificationsManager {

    private static final String TAG = AviOnNotificationsManager.class.getSimpleName();
    private static final String PREFERENCES = "avion_push";
    private static final String PREF_TOKEN = "push_token";
    private static final String PREF_TOKEN_USER = "push_token_user";

    @RootContext
    protected Context context;

    public String getPushToken() {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String token = preferences.getString(PREF_TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            preferences.edit().putString(PREF_TOKEN, token).apply();
        }
        return token;
    }

    public void registerPushNotificationsToken() {
        if (!User.isAuthenticated()) {
            AviOnLogger.i(TAG, "registerPushNotificationsToken(): no user signed in");
            return;
        }
        String token = getPushToken();
        String email = User.getInstance().getEmail();
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(PREF_TOKEN_USER, email).apply();
        AviOnLogger.i(TAG, "Push token registered for " + email + ": " + token);
    }
}
