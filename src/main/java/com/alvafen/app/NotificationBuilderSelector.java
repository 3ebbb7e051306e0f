package com.alvafen.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.alvafen.R;

/**
 * Builds the app's notifications on the channel API where the platform has it (API 26 and up)
 * and without it below.
 */
public class NotificationBuilderSelector {

    public static final String MAIN_CHANNEL_ID = "com.alvafen.main";

    private final Context context;

    public NotificationBuilderSelector(Context context) {
        this.context = context;
    }

    /**
     * Creates (or updates) the main notification channel. Only called on API 26 and up.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public void createMainNotificationChannel() {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }
        NotificationChannel channel = new NotificationChannel(MAIN_CHANNEL_ID,
                context.getString(R.string.notification_channel_main),
                NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription(context.getString(R.string.notification_channel_main_description));
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * A notification builder on the main channel.
     */
    public NotificationCompat.Builder getBuilder() {
        return new NotificationCompat.Builder(context, MAIN_CHANNEL_ID);
    }
}
