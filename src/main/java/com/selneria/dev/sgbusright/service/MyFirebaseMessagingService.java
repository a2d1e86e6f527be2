/*
 * Turns incoming Firebase Cloud Messaging messages into system notifications. onMessageReceived
 * logs the sender and drops any message that has no notification part. For the rest,
 * showNotification builds a tap action and posts the message's title and body with the default
 * notification sound on the firebase_notification channel. The tap action opens MainActivity, or
 * the URL in the open_url data field when that field is present.
 */
package com.selneria.dev.sgbusright.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.selneria.dev.sgbusright.MainActivity;
import com.selneria.dev.sgbusright.R;
import com.selneria.dev.sgbusright.util.NotificationHelper;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("FirebaseMsgService", "From: " + remoteMessage.getFrom());

        // A message with a data payload only has no title or text to show.
        if (remoteMessage.getNotification() == null) {
            return;
        }

        Log.d("FirebaseMsgService", "Notification Message Body: " + remoteMessage.getNotification().getBody());

        showNotification(remoteMessage);
    }

    private void showNotification(RemoteMessage remoteMessage) {
        RemoteMessage.Notification notification = remoteMessage.getNotification();

        Intent intent = new Intent(this, MainActivity.class);

        Map<String, String> data = remoteMessage.getData();
        // An open_url entry replaces the MainActivity intent with a generic ACTION_VIEW intent, so
        // the system picks whichever app handles that URI, such as a browser for a web link.
        if (data.containsKey("open_url")) {
            Log.d("FirebaseMsgService", "open_url: " + data.get("open_url"));
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(data.get("open_url")));
        }

        // If the target activity is already in the task, the activities above it are finished
        // instead of a second copy being stacked on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // FLAG_ONE_SHOT lets this pending intent fire only once; after the tap it is cancelled.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        Uri defaultNotificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "firebase_notification")
                .setSmallIcon(R.drawable.ic_notification_logo)
                .setContentTitle(notification.getTitle())
                .setContentText(notification.getBody())
                .setAutoCancel(true)
                .setSound(defaultNotificationSound)
                .setContentIntent(pendingIntent);

        // NotificationHelper creates the "firebase_notification" channel this builder posts on.
        NotificationManager notificationManager = new NotificationHelper(this).getNotificationManager();

        // Every notification is posted with id 0, so a newer message replaces the one still
        // showing rather than adding another.
        notificationManager.notify(0, notificationBuilder.build());
    }
}
