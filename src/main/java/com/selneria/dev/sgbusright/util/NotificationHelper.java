/*
 * Registers two notification channels when constructed on Android O and later, and lazily fetches
 * the system NotificationManager. That same manager is used for creating the channels and for
 * cancelling notifications.
 */
package com.selneria.dev.sgbusright.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;

import com.selneria.dev.sgbusright.R;

/**
 * Helper class to manage notification channels.
 */
public class NotificationHelper extends ContextWrapper {

    /**
     * Null until the first getNotificationManager call, then reused.
     */
    private NotificationManager notificationManager;

    /**
     * Registers notification channels, which can be used later by individual notifications.
     *
     * @param ctx The context.
     */
    public NotificationHelper(Context ctx) {
        super(ctx);

        // Channels exist only from API 26, so on older versions the constructor registers nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getString(R.string.noti_channel_bustime_name);
            String channelDesc = getString(R.string.noti_channel_bustime_desc);
            // This id must stay equal to the value returned by getChannelId.
            NotificationChannel channel = new NotificationChannel("bustime",
                    channelName, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(channelDesc);
            getNotificationManager().createNotificationChannel(channel);
            // Push messages (MyFirebaseMessagingService) are posted on "firebase_notification".
            getNotificationManager().createNotificationChannel(new NotificationChannel("firebase_notification",
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    public NotificationManager getNotificationManager() {
        // Fetched on first use. The constructor calls this method, so the field is filled during
        // construction on API 26 and above.
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        }

        return notificationManager;
    }

    public String getChannelId() {
        return "bustime";
    }

    public void cancelAllNotifications() {
        // cancelAll clears every notification this app has shown, whatever its channel.
        getNotificationManager().cancelAll();
    }
}
